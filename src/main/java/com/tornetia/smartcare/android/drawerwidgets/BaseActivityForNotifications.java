/*
 * Builds a notifications screen: a header bar with a drawer toggle, a title and a notification
 * icon, wrapped around a slide-out drawer that holds the subclass's list content. Tapping a drawer
 * entry looks up its action in the touch map, may record a history entry in shared preferences,
 * and finishes the activity with an ActionResult for the caller. drawSuperLayout must run before
 * onCreateDrawer, because it creates menuHelper, and onCreateDrawer must run before any menu
 * click, because it loads touchMap. The inProgress flag is shared by both click handlers and
 * completeActivity to drop repeated taps while one is being handled.
 */
package com.tornetia.smartcare.android.drawerwidgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetia.smartcare.android.t3.SmartCareAppBase;
import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.ObjectSerializer;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;
import com.tornetia.smartcare.android.t3.models.Action;
import com.tornetia.smartcare.android.t3.models.ActionResult;
import com.tornetia.smartcare.android.t3.models.History;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.QueryResult;
import com.tornetia.smartcare.android.t3.models.ServiceItem;
import com.tornetia.smartcare.android.t3.models.TouchMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses supply the list content and populateNotifications, and receive the drawer, header and
 * action dispatch from this class.
 */
public abstract class BaseActivityForNotifications extends ListActivity {
	/**
	 * History cap: addHistory trims the stored list so it holds at most this many entries after
	 * the newest is inserted.
	 */
	private static final int MAX_HISTORY_SIZE = 50;
	
	public static final int ACTIVITY_ID_SEED = 7101001;
	/**
	 * Passed to setResult as the result code when a drawer action ends the activity, so the caller
	 * can tell this outcome apart from others.
	 */
	public static final int DRAWER_RESULT_CODE = 1234;
	
	private IntentData settings;
	private PixelConverter converter;

	private RelativeLayout headerLayout;
	private ImageView menuButton;
	private TextView title;
	/**
	 * Static, so it can be reached without an instance; each drawSuperLayout call replaces it with
	 * the newest activity's button.
	 */
	public static ImageView notificationButton;

	private TouchMap touchMap;
	private DrawerMenuHelper menuHelper;
	/**
	 * Set while a menu click or completeActivity runs, so a second tap during that time returns
	 * without doing anything.
	 */
	private boolean inProgress;
	WidgetHelper helper;
	private UUID clientKey;
	
	/**
	 * Read only once, while drawSuperLayout builds the header, so a subclass must set it before
	 * that call for the icon to match.
	 */
	protected int notificationCountInList;
	
	/**
	 * Builds the whole view tree and returns it for the subclass to install; it also sets
	 * settings, converter, helper and menuHelper, which later methods rely on.
	 */
	protected View drawSuperLayout(View content) {
		final IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED); 

		settings = SettingsHelper.get(this);
		converter = new PixelConverter(this);
		helper = new WidgetHelper(this.getIntent());

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams mainParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layout.setLayoutParams(mainParams);
		
		headerLayout = new RelativeLayout(this);
		// The header is a fixed 40 units high, converted through PixelConverter, and spans the
		// full width.
		LinearLayout.LayoutParams controlBarLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, converter.toUnscaled(40));
		headerLayout.setLayoutParams(controlBarLayout);
		headerLayout.setPadding(5, 5, 5, 5);
		headerLayout.setBackgroundColor(settings.getBackgroundColor());

    	menuButton = new ImageView(this);
    	RelativeLayout.LayoutParams menuButtonLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		menuButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		menuButtonLayout.setMargins(10, 15, 0, 0);
		menuButton.setLayoutParams(menuButtonLayout);
		menuButton.setImageResource(settings.getSlideoutMenuOpenIcon());
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menuHelper.toggleDrawer();
			}
		});
    	
		headerLayout.addView(menuButton);
		
		title = new TextView(this);
		title.setTextColor(settings.getPrimaryTextColor());
    	title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    	title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
    	title.setText("Notifications");
    	RelativeLayout.LayoutParams titleLabelLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLabelLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Equal left and right margins keep the centred, single-line title clear of the menu and
		// notification buttons, and it is cut with an ellipsis when too long.
		titleLabelLayout.setMargins(converter.toUnscaled(65) + 6, 0, converter.toUnscaled(65) + 6, 0);
    	title.setLayoutParams(titleLabelLayout);
    	title.setSingleLine(true);
    	title.setEllipsize(TextUtils.TruncateAt.END);
    	headerLayout.addView(title);
	
    	// Each build makes a new button and chooses its icon from notificationCountInList at this
    	// moment; a later change in the count does not update it.
    	notificationButton= new ImageView(this);
    	
    	// Show the active icon when there are notifications in the list
    	if (notificationCountInList == 0) 
			notificationButton.setImageResource(settings.getNotificationIcon()); 
		else
			notificationButton.setImageResource(settings.getActiveNotificationIcon());
		
		RelativeLayout.LayoutParams notificationButtonLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		notificationButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		notificationButtonLayout.setMargins(0, 15, 10, 0);
		notificationButton.setLayoutParams(notificationButtonLayout);
		
		notificationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes true to the subclass's populateNotifications; what that flag changes is
				// up to the subclass.
				populateNotifications(true);
			}
		});		
		headerLayout.addView(notificationButton);
		
		
		layout.addView(headerLayout);
		
		// The drawer's two click callbacks, one by list position and one by ServiceItem, are
		// routed to the matching onMenuClicked overloads below.
		menuHelper = new DrawerMenuHelper(this, (SmartCareAppBase)getApplicationContext(), settings, menuButton, new DrawerMenuHelper.MenuClicks(){
			@Override
			public void menuClick(int position){
				onMenuClicked(position);
			}
			@Override
			public void menuClick(ServiceItem serviceItem){
				onMenuClicked(serviceItem);	
			}
		});
		
		// The drawer wraps the subclass content, and ids for the views it creates come from an
		// IdGenerator seeded with ACTIVITY_ID_SEED.
		layout.addView(menuHelper.drawDrawer(content, new DrawerMenuHelper.IdGenerator() {
			@Override
			public int nextId() {
				return generator.getId();
			}	
		}));
	
		return layout;
	}

	/**
	 * Requires drawSuperLayout to have run first, since it uses menuHelper; touch map load errors
	 * are shown through displayFatal.
	 */
	protected void onCreateDrawer(Bundle savedInstanceState){
		
		DrawerTouchMapHelper helper = new DrawerTouchMapHelper(this, new DrawerTouchMapHelper.ErrorHandlers(){
			@Override
			public void displayFatal(String message){
				BaseActivityForNotifications.this.displayFatal(message);
			}	
		});
		
		touchMap =  helper.getTouchmap();
		
		menuHelper.declareLayouts();
		menuHelper.setItemsInDrawer(helper.getItems());
 	}
 
	 private void displayWarning(String message) {
	 AlertDialog alert = new AlertDialog.Builder(this).create();
	 alert.setMessage(message);
	 alert.setIcon(android.R.drawable.ic_dialog_alert);
	 alert.setButton("OK", new DialogInterface.OnClickListener() {
	 public void onClick(DialogInterface dialog, int which) {
	 }
	});
	alert.show();
	}

	/**
	 * The only button closes the activity with no transition animation.
	 */
	private void displayFatal(String message) {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setMessage(message);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setButton("Return", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
		alert.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/*-------------------------------------------------MENU ON CLICKED------------------------------------------------*/

	
	private void onMenuClicked(ServiceItem serviceItem){
		// Taps that arrive while another selection is being handled are ignored; the finally block
		// clears the flag on every path, including the early returns.
		if (inProgress)
			return;
		
		try{
			inProgress = true;
			
			if (serviceItem == null || serviceItem.Action == null || serviceItem.Action.trim().length() == 0)
				return;
			
			// An item with no question starts its action only when no touch map item names it as
			// Parent; an item with children does nothing here.
			if (serviceItem.Question == null ||  serviceItem.Question.trim().length() <= 0){
				ServiceItem firstChild = null;
				for (ServiceItem item : touchMap.ServiceItems) {
					if (item.Parent != null && item.Parent.equals(serviceItem.Action)){
						firstChild = item;
						break;
					}
				}
				
				if (firstChild == null)
					completeActivity(getActionFromName(serviceItem.Action), new QueryResult[0], false, serviceItem.SearchGuid);
				
				return;
			}
			
			// An item with a question is recorded in history first, then its action starts with
			// the item's query or an empty one.
			addHistory(new History(serviceItem.Question, serviceItem.Action, serviceItem.Text));
			completeActivity(getActionFromName(serviceItem.Action), serviceItem.Query != null ? serviceItem.Query : new QueryResult[0], false, serviceItem.SearchGuid);
		} finally{
			inProgress = false;
		}
	}
	
	/**
	 * Same flow as the ServiceItem overload, except that the item is taken from the drawer list by
	 * position.
	 */
	private void onMenuClicked(int position){
		if (inProgress)
			return;
		
		try{
			inProgress = true;
			ServiceItem serviceItem = menuHelper.getNavDrawerItems().get(position).getServiceItem();
			
			if (serviceItem == null || serviceItem.Action == null || serviceItem.Action.trim().length() == 0)
				return;
			
			if (serviceItem.Question == null ||  serviceItem.Question.trim().length() <= 0){
				ServiceItem firstChild = null;
				for (ServiceItem item : touchMap.ServiceItems) {
					if (item.Parent != null && item.Parent.equals(serviceItem.Action)){
						firstChild = item;
						break;
					}
				}
				
				if (firstChild == null)
					completeActivity(getActionFromName(serviceItem.Action), new QueryResult[0], false, serviceItem.SearchGuid);
				
				return;
			}
			
			addHistory(new History(serviceItem.Question, serviceItem.Action, serviceItem.Text));
			completeActivity(getActionFromName(serviceItem.Action), serviceItem.Query != null ? serviceItem.Query : new QueryResult[0], false, serviceItem.SearchGuid);
		} finally{
			inProgress = false;
		}
	}
	
	/**
	 * Matches names case-insensitively and returns the first match; a blank name, no actions list
	 * or no match gives null, which completeActivity reports as a warning.
	 */
	private Action getActionFromName(String actionName){
		if (actionName == null || actionName.trim().length() == 0)
			return null;
		
		if (touchMap.Actions != null)
	    	for (Action action : touchMap.Actions)
	    		if (action.Name != null && action.Name.equalsIgnoreCase(actionName))
	    			return action;
	    	
		return null;
	}
	
	/*-------------------------------------------------POPULATE NOTIFICATIONS------------------------------------------------*/

	public abstract void populateNotifications(boolean showAll);

	/*-------------------------------------------------WRITE HISTORY------------------------------------------------*/

    private void addHistory(History history){
    	// Entries lacking a question or an action are not stored.
    	if (history == null || history.getQuestion() == null || history.getQuestion().trim().length() == 0 ||
    			history.getAction() == null || history.getAction().trim().length() == 0)
    		return;
    	
    	final SharedPreferences prefs = getSharedPreferences("t3history", Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		
		String serializedHistory = prefs.getString("com.tornetia.smartcare.android.t3.history_record", null);
		ArrayList<History> historyList = null;
		
		if (serializedHistory == null || serializedHistory.trim().length() == 0)
			historyList = new ArrayList<History>();
		else{
		    try {
		    	// If the stored text cannot be read back as a list, history starts over empty
		    	// instead of failing.
		    	historyList = (ArrayList<History>)ObjectSerializer.deserialize(serializedHistory);
		    } catch (Exception e) {
		    	historyList = new ArrayList<History>();
		    }
		    
	    	// Example: with 50 stored entries the loop runs once, for i equal to 50, and removes
	    	// the last (oldest) entry, leaving 49; adding the new entry brings it back to 50.
	    	int count = historyList.size();
	    	
	    	// Drop the oldest entries so the list stays within MAX_HISTORY_SIZE after adding the new one
	    	if (count >= MAX_HISTORY_SIZE)
		    	for (int i = MAX_HISTORY_SIZE; i <= count; i++)
		    		historyList.remove(historyList.size() - 1);
		}
		
		// The newest entry goes to index 0, so the entries removed from the end are always the
		// oldest.
		historyList.add(0, history);
		
		try {
			editor.putString("com.tornetia.smartcare.android.t3.history_record", ObjectSerializer.serialize(historyList));
		} catch (IOException e) {
			displayWarning(e.getMessage());
		}
		
		// If serialization threw, nothing was put in the editor, so this commit leaves the stored
		// history unchanged.
		editor.commit();
    }
	
	/*-------------------------------------------------FINISH THE ACTIVITY------------------------------------------------*/

    private void completeActivity(Action action, QueryResult[] query, boolean returnToNotifications, UUID searchGuid){
    	// A missing or unnamed action shows a warning and leaves the activity open.
    	if (action == null || action.Name == null || action.Name.trim().length() == 0){
    		displayWarning("The action could not be launched.");
    		return;
    	}
    		
    	inProgress = true;
    	
    	try{
    		ArrayList<ActionResult> actionsToReturn = new ArrayList<ActionResult>();
    		String actionText = getActionConfirmationText(action.Name);
    		HashMap<String, String> actionQueryAttributes = new HashMap<String, String>();
    		List<String> allowedAttribs = Arrays.asList(getActionQueryAttributes(action.Name));
    		
    		// Only query keys listed in the action's QueryTerms are returned. Example: with
    		// QueryTerms {"id"} and results id=7 and name=x, only id=7 is kept; if a key repeats,
    		// the later value replaces the earlier one.
    		for (QueryResult qr : query){    			
    			if (qr.Key != null && allowedAttribs.contains(qr.Key))
    				actionQueryAttributes.put(qr.Key, qr.Value);
    		}
    		
    		ActionResult result = new ActionResult(action, actionText, actionQueryAttributes, searchGuid);
    		actionsToReturn.add(result);
    		
    		Intent resultIntent = new Intent();
        	
	        if (resultIntent.hasExtra("com.tornetia.smartcare.android.t3.RESULTS"))
	        	resultIntent.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
	        
	        resultIntent.putParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS", actionsToReturn);
	    	// The caller receives a list holding exactly one ActionResult under the RESULTS extra.
	    	setResult(DRAWER_RESULT_CODE, resultIntent);
	        finish();
	        overridePendingTransition(0,0);
    	}
    	finally{
    		inProgress = false; 	
    		// Runs after finish() as well, so the drawer is closed and the flag cleared whether or
    		// not building the result threw.
    		menuHelper.closeDrawer();
    	}
    }
    
    /**
     * Falls back to the action id when no service item gives a non-blank text for it.
     */
    private String getActionConfirmationText(String actionId){
    	String actionText = getActionText(actionId);
		
    	if (actionText == null || actionText.trim().length() == 0)
    		actionText = actionId;
    		
    	return actionText;
    }
    
    /**
     * Unlike getActionFromName, this match is exact and case-sensitive; the first service item
     * whose Action equals the id wins.
     */
    private String getActionText(String actionId){
    	for(ServiceItem item : touchMap.ServiceItems)
    		if (actionId != null && actionId.equals(item.Action))
    			return item.Text;
    	
    	return null;
    }
    
    /**
     * Returns an empty array, never null, when the item has no QueryTerms or no item matches, so
     * completeActivity then returns no query attributes.
     */
    private String[] getActionQueryAttributes(String actionId){
    	for(ServiceItem item : touchMap.ServiceItems)
    		if (actionId != null && actionId.equals(item.Action))
    			return item.QueryTerms != null ? item.QueryTerms : new String[0];
    	
    	return new String[0];
    }
}
