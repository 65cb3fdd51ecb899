/*
 * Builds the common frame for drawer-based screens: a header bar with a drawer toggle, a centred
 * title and a hidden "List" button, placed above the drawer that wraps a subclass's content view.
 * A subclass must call drawSuperLayout before onCreateDrawer, because onCreateDrawer uses the
 * menuHelper that drawSuperLayout creates. onCreateDrawer loads the touch map and fills the
 * drawer. A drawer choice is matched against the touch map to find an Action. It is recorded in
 * persisted history when it carries a question, then handed back to the calling activity as an
 * ActionResult and this activity finishes. A child result with the drawer result code is passed up
 * the same way.
 */
package com.tornetia.smartcare.android.drawerwidgets;

import android.app.AlertDialog;
import android.content.Context;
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
import com.tornetia.smartcare.android.widgets.ConnectivityMonitorFragmentActivity;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class BaseActivityFragment extends ConnectivityMonitorFragmentActivity {
	
	/**
	 * Caps the stored history. addHistory trims the list to 49 before adding, so it holds 50 at
	 * most. For example, 53 stored records lose the last 4, and the new entry makes 50.
	 */
	private static final int MAX_HISTORY_SIZE = 50;
	/**
	 * First view ID handed out to drawer views through the IdGenerator in drawSuperLayout.
	 */
	public static final int ACTIVITY_ID_SEED = 7101001;
	private static final String TOUCHMAP_OUTPUT = "com.tornetia.smartcare.android.t3.touchmap_output";
    private static final String TOUCHMAP_ERROR = "com.tornetia.smartcare.android.t3.touchmap_error";
    /**
     * Result code that displayFatal's Return button hands back before finishing.
     */
    private static final int RESULT_FINISHED = 999;
	
	private RelativeLayout headerLayout;
	private ImageView menuButton;
	public TextView title;
	public TextView listButton;
	
	private DrawerMenuHelper menuHelper;
	
	/**
	 * Set in onCreateDrawer; the menu handlers and the action lookups iterate it, so it must be
	 * loaded before any drawer click.
	 */
	private TouchMap touchMap;
	/**
	 * Re-entry guard so a second drawer click is ignored while one is being handled; each handler
	 * clears it in a finally block.
	 */
	private boolean inProgress;
	private UUID clientKey;
	
	private IntentData settings;
	private PixelConverter converter;
	private WidgetHelper helper;
	
	public DrawerMenuHelper getDrawerMenuHelper() {
		return menuHelper;
	}

	/**
	 * Must run before onCreateDrawer and before any click, since it assigns settings, converter,
	 * helper and menuHelper. Returns a vertical layout that holds the header and then the drawer
	 * layout wrapping contentView.
	 */
	protected View drawSuperLayout (View contentView) {
		
		// Hands out view IDs starting from the seed.
		final IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED);

		settings = SettingsHelper.get(this);
		converter = new PixelConverter(this);
		helper = new WidgetHelper(getIntent());
		
		LinearLayout superLayout = new LinearLayout(this);
		superLayout.setOrientation(LinearLayout.VERTICAL);
		superLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		headerLayout = new RelativeLayout(this);
		headerLayout.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, converter.toUnscaled(40)));
		headerLayout.setPadding(5, 5, 5, 5);
		headerLayout.setBackgroundColor(settings.getBackgroundColor());
		
		menuButton = new ImageView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(10, 15, 0, 0);
        menuButton.setLayoutParams(lp);
        menuButton.setImageResource(settings.getSlideoutMenuOpenIcon());
        menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseActivityFragment.this.menuHelper.toggleDrawer();
			}
		});
        headerLayout.addView(menuButton);
        
		title = new TextView(this);
		title.setTextColor(settings.getPrimaryTextColor());
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		String titleString = helper.getTitleString();
		// The title is set here only when the settings do not ask for an HTML title and the string
		// has non-blank text; otherwise it stays empty.
		if (!settings.getBrowserUseHtmlTitle() && (titleString != null) && (titleString.trim().length() > 0))
			title.setText(titleString);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Equal converted side margins of 65 plus 6 keep the centred, single-line, end-ellipsized
        // title clear of the menu button and the list button.
        titleParams.setMargins(converter.toUnscaled(65) + 6, 0, converter.toUnscaled(65) + 6, 0);
		title.setLayoutParams(titleParams);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		headerLayout.addView(title);
		
		// "List" header button, hidden until a subclass shows it
		listButton = new TextView(this);
		listButton.setTextColor(settings.getTopBarButtonColor());
		listButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		listButton.setText("List");
		listButton.setVisibility(View.GONE);
		RelativeLayout.LayoutParams listButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        listButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        listButtonParams.setMargins(0, 15, 10, 0);
		listButton.setLayoutParams(listButtonParams);
		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The subclass decides what the List button does.
				BaseActivityFragment.this.launchList();
			}
		});
		headerLayout.addView(listButton);
		
		superLayout.addView(headerLayout);
		
		// The cast fails with a ClassCastException unless the application object is a
		// SmartCareAppBase. Index clicks go to the public onMenuClicked(int) and item clicks to
		// the private ServiceItem overload.
		menuHelper = new DrawerMenuHelper(this, (SmartCareAppBase)getApplicationContext(), settings, menuButton, new DrawerMenuHelper.MenuClicks() {
			@Override
			public void menuClick(int id) {
				BaseActivityFragment.this.onMenuClicked(id);
			}
			@Override
			public void menuClick(ServiceItem item) {
				BaseActivityFragment.this.onMenuClicked(item);
			}});

		// The generator is final so this adapter can capture it; each nextId call returns the next
		// ID in sequence.
		superLayout.addView(menuHelper.drawDrawer(contentView, 
				new DrawerMenuHelper.IdGenerator() {
					@Override
					public int nextId() {
						return generator.getId();
					}
				}));

		return superLayout;
	}

    /**
     * Loads the touch map through DrawerTouchMapHelper and sends its load errors to displayFatal.
     * declareLayouts runs before setItemsInDrawer. The local helper hides the WidgetHelper field
     * of the same name.
     */
    protected void onCreateDrawer(Bundle savedInstanceState) {
    	
    	final DrawerTouchMapHelper helper = new DrawerTouchMapHelper(this, new DrawerTouchMapHelper.ErrorHandlers() {
			@Override
			public void displayFatal(String message) {
				BaseActivityFragment.this.displayFatal(message);
			}});
    	touchMap = helper.getTouchmap();
    	
    	menuHelper.declareLayouts();
    	menuHelper.setItemsInDrawer(helper.getItems());
    	
    }
    
    /**
     * OK only dismisses the dialog; the activity stays open.
     */
    private void displayWarning(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();
		alert.setMessage(message);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
				return;
			}
		});
		alert.show();
    }
    
    /**
     * Return ends the activity with RESULT_FINISHED and no transition animation.
     */
    private void displayFatal(String failureMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();
		alert.setMessage(failureMessage);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setButton("Return", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_FINISHED);
				finish();
				overridePendingTransition(0, 0);
				return;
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
    
    /**
     * Clicks fall into three cases. An item with no action is ignored. An item with an action but
     * no question is a navigation node: if any service item names its Action as Parent, it is a
     * branch, so progress is turned off and nothing launches. Otherwise it launches with an empty
     * query and no history. An item with a question is added to history and launches with its own
     * Query, or an empty one.
     */
    private void onMenuClicked(ServiceItem serviceItem) {
		if (inProgress) return;
		try {
			inProgress = true;
	    	if ((serviceItem == null) || (serviceItem.Action == null) || (serviceItem.Action.trim().length() == 0))
	    		return;
	    	else if ((serviceItem.Question == null) || (serviceItem.Question.trim().length() <= 0)) {
	    		// This one is just for navigation
	    		boolean hasChildren = false;
	    		// Scans every service item, so a null touchMap (onCreateDrawer not yet run) throws
	    		// here.
	    		for (ServiceItem item : touchMap.ServiceItems) {
		    		if ((item.Parent != null) && item.Parent.equals(serviceItem.Action)) {
		    			hasChildren = true;
		    			break;
		    		}
	    		}
	    		if (hasChildren) {
	    			// This one has kids; don't launch it.
	    			progressOff();
		    		return;
	    		}
	    		progressOn();
	    		// completeActivity sets and clears inProgress itself; the outer finally clears it
	    		// again either way.
	    		BaseActivityFragment.this.completeActivity(
	    				BaseActivityFragment.this.getActionFromName(serviceItem.Action),
	    				new QueryResult[0],
	    				false,
	    				serviceItem.SearchGuid);
	    		return;
	    	}
			addHistory(new History(serviceItem.Question, serviceItem.Action, serviceItem.Text));
			progressOn();
			BaseActivityFragment.this.completeActivity(
					BaseActivityFragment.this.getActionFromName(serviceItem.Action),
	    			serviceItem.Query != null ? serviceItem.Query : new QueryResult[0], 
	    			false,
	    			serviceItem.SearchGuid);
    	} finally {
			inProgress = false;
    	} 
    }
    
    /**
     * Resolves the clicked drawer entry by id through getNavDrawerItems, then applies the same
     * three cases as the ServiceItem overload.
     */
    public void onMenuClicked (int id) {
		if (inProgress) return;
		try {
			inProgress = true;
			DrawerMenuHelper.NavDrawerItem item = menuHelper.getNavDrawerItems().get(id);
			ServiceItem serviceItem = item.getServiceItem();
	    	if ((serviceItem == null) || (serviceItem.Action == null) || (serviceItem.Action.trim().length() == 0))
	    		return;
	    	else if ((serviceItem.Question == null) || (serviceItem.Question.trim().length() <= 0)) {
	    		// This one is just for navigation
	    		boolean hasChildren = false;
	    		for (ServiceItem myItem : touchMap.ServiceItems) {
		    		if ((myItem.Parent != null) && myItem.Parent.equals(serviceItem.Action)) {
		    			hasChildren = true;
		    			break;
		    		}
	    		}
	    		if (hasChildren) {
	    			// This one has kids; don't launch it.
	    			progressOff();
		    		return;
	    		}
	    		progressOn();
	    		BaseActivityFragment.this.completeActivity(
	    				BaseActivityFragment.this.getActionFromName(serviceItem.Action),
	    				new QueryResult[0],
	    				false,
	    				serviceItem.SearchGuid);
	    		return;
	    	}
			addHistory(new History(serviceItem.Question, serviceItem.Action, serviceItem.Text));
			progressOn();
			BaseActivityFragment.this.completeActivity(
					BaseActivityFragment.this.getActionFromName(serviceItem.Action),
	    			serviceItem.Query != null ? serviceItem.Query : new QueryResult[0], 
	    			false,
	    			serviceItem.SearchGuid);
    	} finally {
			inProgress = false;
    	} 
    }
    
    /**
     * Matches Name without regard to case and takes the first hit. A blank name or a null Actions
     * list gives null, which completeActivity turns into a warning.
     */
    private Action getActionFromName(String actionName) {
        Action action = null;
        if ((actionName == null) || (actionName.trim().length() == 0))
        	;
        else if (touchMap.Actions != null)
        	for (Action candidate : touchMap.Actions) {
        		if ((candidate.Name != null) && candidate.Name.equalsIgnoreCase(actionName)) {
        			action = candidate;
        			break;
        		}
        	}
        return action;
    }
	
	/**
	 * Only records with a non-blank question and action are kept. They are stored newest first as
	 * one serialized ArrayList in the private "t3history" preferences.
	 */
	private void addHistory(History history) {
		if ((history == null) || (history.getQuestion() == null) || (history.getQuestion().trim().length() == 0) ||
			(history.getAction() == null) || (history.getAction().trim().length() == 0))
			return;
        SharedPreferences prefs = getSharedPreferences("t3history", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit(); 
        String serializedHistory = prefs.getString("com.tornetia.smartcare.android.t3.history_record", null);
        ArrayList<History> historyRecords = null;
        if (serializedHistory == null || serializedHistory.trim().length() == 0)	// First time through
        	historyRecords = new ArrayList<History>();
        else {
        	try {
				// If the stored text cannot be deserialized, a fresh list replaces it and all
				// earlier records are dropped on the next save.
				historyRecords = (ArrayList<History>) ObjectSerializer.deserialize(serializedHistory);
			} catch (Exception e) {
				historyRecords = new ArrayList<History>();
			}
			int size = historyRecords.size();
			if (size >= MAX_HISTORY_SIZE)
				for (int i = MAX_HISTORY_SIZE; i <= size; i++)
					historyRecords.remove(historyRecords.size() - 1);
        }
        historyRecords.add(0, history);
        try {
			editor.putString("com.tornetia.smartcare.android.t3.history_record", ObjectSerializer.serialize(historyRecords));
		} catch (IOException e) {
			displayWarning(e.getMessage());
		}
        editor.commit();
	}
    
	/**
	 * A missing or unnamed action turns progress off and shows a warning, and the activity stays
	 * open.
	 */
	private void completeActivity(Action action, QueryResult[] query, boolean notificationsSelected, UUID searchGuid) {
		if ((action == null) || (action.Name == null) || (action.Name.trim().length() == 0)) {
			progressOff();
			displayWarning("The action could not be launched.");
		} else {
			// Marks the launch in progress and shows progress while the result intent is built.
			inProgress = true;
			progressOn();
			try {
		        ArrayList<ActionResult> actions = new ArrayList<ActionResult>();
				String text = getActionConfirmationText(action.Name);
				HashMap<String, String> namedQueries = new HashMap<String, String>();
				List<String> possibleQueries = Arrays.asList(getActionQueryAttributes(action.Name));
				// Only query keys listed in the item's QueryTerms are forwarded; a later duplicate
				// key overwrites an earlier one. With QueryTerms {"zip"} and a query of zip=123
				// and city=X, only zip=123 is sent.
				for (QueryResult result : query) {
					if ((result.Key != null) && possibleQueries.contains(result.Key))
						namedQueries.put(result.Key, result.Value);
				}
				ActionResult actionResult = new ActionResult(action, text, namedQueries, searchGuid);
				actions.add(actionResult);
		    	Intent data = new Intent();
		    	if (data.hasExtra("com.tornetia.smartcare.android.t3.RESULTS"))
		    		data.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
		    	data.putParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS", actions);
		        // The caller receives a one-element ActionResult list under RESULTS, and this
		        // activity finishes with no animation.
		        setResult(RESULT_OK, data);
				this.finish();
				overridePendingTransition(0, 0);
			} finally {
				inProgress = false;
				menuHelper.closeDrawer();
			}
		}
	}
	
	/**
	 * Falls back to the action name when no service item supplies non-blank text.
	 */
	private String getActionConfirmationText(String action) {
		String text = getActionText(action);
		if ((text == null) || (text.trim().length() == 0))
			text = action;
		return text;
	}
	
	/**
	 * Unlike getActionFromName, this matches with exact case. An action whose Name differs in case
	 * from the service item's Action therefore gets the fallback text and no query terms.
	 */
	private String getActionText(String action) {
		for (ServiceItem item : touchMap.ServiceItems)
			if ((action != null) && action.equals(item.Action))
				return item.Text;
		return null;
	}
	
	/**
	 * An empty array, returned when nothing matches or QueryTerms is null, makes completeActivity
	 * forward no query values.
	 */
	private String[] getActionQueryAttributes(String action) {
		for (ServiceItem item : touchMap.ServiceItems)
			if ((action != null) && action.equals(item.Action))
				return (item.QueryTerms != null) ? item.QueryTerms : new String[0];
		return new String[0];
	}
    
	/**
	 * Only the drawer result code from BaseActivityForNotifications is handled; other codes only
	 * reach the superclass. The child's RESULTS, a non-blank PARENT_MENU and a true
	 * launch_notifications flag are copied into a new intent and returned with RESULT_OK, and this
	 * activity finishes so the choice travels further back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == BaseActivityForNotifications.DRAWER_RESULT_CODE) {
        	Intent backData = new Intent();
    		Serializable backResults = null;
			if (data != null)
				backResults = data.getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS");
    		if (backResults != null)
    			backData.putExtra("com.tornetia.smartcare.android.t3.RESULTS", backResults);
    		else if (backData.hasExtra("com.tornetia.smartcare.android.t3.RESULTS"))
    			backData.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
    		String parentMenu = null;
    		if (data != null)
    			parentMenu = data.getStringExtra("com.tornetia.smartcare.android.t3.PARENT_MENU");
			if ((parentMenu != null) && (parentMenu.trim().length() > 0))
    			backData.putExtra("com.tornetia.smartcare.android.t3.PARENT_MENU", parentMenu);
    		else if (backData.hasExtra("com.tornetia.smartcare.android.t3.PARENT_MENU"))
    			backData.removeExtra("com.tornetia.smartcare.android.t3.PARENT_MENU");
    		if ((data != null) && data.getBooleanExtra("com.tornetia.smartcare.android.t3.launch_notifications", false))
    			backData.putExtra("com.tornetia.smartcare.android.t3.launch_notifications", true);
    		else if (backData.hasExtra("com.tornetia.smartcare.android.t3.launch_notifications"))
    			backData.removeExtra("com.tornetia.smartcare.android.t3.launch_notifications");
            setResult(RESULT_OK, backData);
        	finish();
		}
	}

	/**
	 * Called by the List header button.
	 */
	public abstract void launchList();

	/**
	 * Called when a branch item is clicked or an action cannot be launched.
	 */
	public abstract void progressOff();

	/**
	 * Called just before a launch begins, including inside completeActivity.
	 */
	public abstract void progressOn();
}
