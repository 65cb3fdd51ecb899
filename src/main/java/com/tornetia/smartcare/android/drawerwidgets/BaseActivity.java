/*
 * Abstract base activity that wraps a subclass's content view in a drawer and puts a header bar
 * above it with a menu button, title and notification button. drawSuperLayout must run first,
 * since it loads settings and creates the drawer helper; onCreateDrawer then loads the touch map
 * that every menu click and action lookup reads. A menu click resolves its service item to a
 * touch-map action, may record a history entry in shared preferences, and returns the chosen
 * action to this activity's caller as an ActionResult before finishing. Notifications are polled
 * on a Timer through an AsyncTask whose results reach notificationHandler, which swaps the header
 * icon and caches the list for getSavedNotificationCount. Results from the notification drawer are
 * merged or forwarded upward in onActivityResult, and subclasses supply the busy indicator through
 * progressOn and progressOff.
 */
package com.tornetia.smartcare.android.drawerwidgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetia.smartcare.android.t3.NotificationDrawerActivity;
import com.tornetia.smartcare.android.t3.SmartCareAppBase;
import com.tornetia.smartcare.android.t3.helpers.ConnectivityHelper;
import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.NotificationRetriever;
import com.tornetia.smartcare.android.t3.helpers.ObjectSerializer;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;
import com.tornetia.smartcare.android.t3.models.Action;
import com.tornetia.smartcare.android.t3.models.ActionResult;
import com.tornetia.smartcare.android.t3.models.Constant;
import com.tornetia.smartcare.android.t3.models.History;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.Notification;
import com.tornetia.smartcare.android.t3.models.QueryResult;
import com.tornetia.smartcare.android.t3.models.ServiceItem;
import com.tornetia.smartcare.android.t3.models.TouchMap;
import com.tornetia.smartcare.android.widgets.ConnectivityMonitorActivity;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

//Parent activity providing the header bar, drawer menu and notifications
public abstract class BaseActivity extends ConnectivityMonitorActivity {
	
	//Drawer development
	public static final int ACTIVITY_ID_SEED = 7101001;
	/**
	 * Request code used when launching the notification drawer activity; onActivityResult matches
	 * on it to tell that activity's result apart from others.
	 */
	private static final int NOTIFICATION_REQUEST_CODE = 3702;
	private DrawerMenuHelper menuHelper;
	protected ImageView menuButton;
	/**
	 * Static, so it is shared by all instances; each drawSuperLayout call replaces it, and the
	 * notification handler updates whichever button was created last.
	 */
	public static ImageView notificationButton;
	private RelativeLayout headerLayout;
	protected TextView title;
	/**
	 * Loaded in drawSuperLayout; colors, icons, the notification URL and the polling interval all
	 * come from here.
	 */
	private IntentData settings;
	private PixelConverter converter;
	private static final String TOUCHMAP_ERROR = "com.tornetia.smartcare.android.t3.touchmap_error";
	private static final String TOUCHMAP_OUTPUT = "com.tornetia.smartcare.android.t3.touchmap_output";
	private WidgetHelper helper;
	/**
	 * Set by onCreateDrawer; every action, text and child lookup reads it, so it must be loaded
	 * before any menu click is handled.
	 */
	private TouchMap touchMap;
	/**
	 * Created once in setUpNotifications and cancelled in onDestroy; null means polling never
	 * started.
	 */
	private Timer notificationTimer;
	private TimerTask notificationTask;
	String titleString;
	String MY_PREFS_NAME = "sharedPreferencesForActive";

	/**
	 * Guards against a second click while a launch is being processed; every path that sets it
	 * clears it again in a finally block.
	 */
	private boolean inProgress;
	private UUID clientKey;

	/**
	 * Upper bound on stored history records; addHistory trims the stored list below this before
	 * inserting the new record.
	 */
	private static final int MAX_HISTORY_SIZE = 50;
	/**
	 * Result code handed back to the caller when the fatal error dialog is dismissed, kept apart
	 * from RESULT_OK.
	 */
	private static final int RESULT_FINISHED = 999;

	private ArrayList<DrawerMenuHelper.NavDrawerItem> navDrawerItems;
	
	/**
	 * Returns null until drawSuperLayout has created the helper.
	 */
	public DrawerMenuHelper getDrawerHelper()
	{
		return menuHelper;
	}

	/**
	 * Builds the whole screen as a vertical stack: a fixed-height header row above the drawer
	 * view, which itself wraps contentView; the subclass sets the returned layout as its content.
	 * It also loads settings and creates menuHelper, so it has to run before onCreateDrawer or any
	 * menu click.
	 */
	protected View drawSuperLayout(View contentView)
	{
        // The seeded generator supplies ids for the drawer's views through the
        // DrawerMenuHelper.IdGenerator adapter passed to drawDrawer below.
        final IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED);
		settings = SettingsHelper.get(this);
		converter = new PixelConverter(this);

        // Reads the title string from the intent that launched this activity.
        helper = new WidgetHelper(getIntent());

        LinearLayout fullLayout = new LinearLayout(this);

        fullLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams fullLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        fullLayout.setLayoutParams(fullLayoutParams);
        headerLayout = new RelativeLayout(this);
        // Set the layout attributes
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                converter.toUnscaled(40)
        );
        headerLayout.setLayoutParams(headerLayoutParams);
        headerLayout.setPadding(5, 5, 5, 5);
        headerLayout.setBackgroundColor(settings.getBackgroundColor());
        // Create the menu button
        menuButton = new ImageView(this);
        RelativeLayout.LayoutParams menuButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        menuButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        menuButtonParams.setMargins(10,15,0,0);
        menuButton.setLayoutParams(menuButtonParams);
        menuButton.setImageResource(settings.getSlideoutMenuOpenIcon());
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // menuHelper is assigned further down in this method, and a click can only fire
                // once the layout is shown, so it is set by then.
                menuHelper.toggleDrawer();
            }
        });
        // Add the menu button
        headerLayout.addView(menuButton);
        // Create the title
        title = new TextView(this);
        title.setTextColor(settings.getPrimaryTextColor());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        // Set the text
        titleString = helper.getTitleString();
        // The intent title is shown only when the settings don't ask for the HTML page title and
        // the string has non-blank text; otherwise the label stays empty here.
        if (settings.getBrowserUseHtmlTitle() || titleString == null || titleString.trim().length() <= 0)
        {
            //nothing
        }
        else
            title.setText(titleString);
        // Set the layout attributes
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Equal side margins of converter.toUnscaled(65) plus 6 keep the centered title clear of
        // the menu button on the left and the notification button on the right; long titles are
        // cut with an ellipsis.
        titleParams.setMargins(
                converter.toUnscaled(65) + 6,
                0,
                converter.toUnscaled(65) + 6,
                0
        );
        title.setLayoutParams(titleParams);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Add the title
        headerLayout.addView(title);
        // Create the notification button
        notificationButton = new ImageView(this);
        if(getSavedNotificationCount() != "No "){
        	notificationButton.setImageResource(settings.getActiveNotificationIcon());
        }else{
        	notificationButton.setImageResource(settings.getNotificationIcon());
        }
        // Set the layout attributes
        RelativeLayout.LayoutParams notificationButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        notificationButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        notificationButtonParams.setMargins(0,15,10,0);
        notificationButton.setLayoutParams(notificationButtonParams);
        // Tapping opens the notification drawer activity; its result comes back through
        // onActivityResult under NOTIFICATION_REQUEST_CODE.
        notificationButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		getNotifications();
        	}
        });
        // Add the notification button
        headerLayout.addView(notificationButton);
        //Keep the notification button clickable if no notifications exist yet
        if(getSavedNotificationCount() == "No "){
        	notificationButton.setClickable(true);
        }
        // Add the header layout
        fullLayout.addView(headerLayout);

        // Setup the menu helper and drawer
        menuHelper = new DrawerMenuHelper(this, (SmartCareAppBase) getApplicationContext(), settings, menuButton, new DrawerMenuHelper.MenuClicks() {
            @Override
            public void menuClick(int menuItem) {
                onMenuClicked(menuItem);
            }

            @Override
            public void menuClick(ServiceItem menuItem) {
                onMenuClicked(menuItem);
            }
        });
        // drawDrawer places contentView inside the drawer and returns the view that fills the
        // space under the header.
        View layout = menuHelper.drawDrawer(contentView, new DrawerMenuHelper.IdGenerator(){
            public int nextId(){
                return generator.getId();
            }
        });
        fullLayout.addView(layout);
        //Notifications
        if(settings.getNotificationUrl() != null && settings.getNotificationUrl().trim().length() > 0 && settings.isNotificationBarVisible()){
            	setUpNotifications();
        	}
        return fullLayout;
	}

    /**
     * Loads the touch map and its menu items, then declares the drawer layouts and fills them; it
     * relies on menuHelper from drawSuperLayout. Load errors show the fatal dialog, which ends the
     * activity.
     */
    protected void onCreateDrawer(Bundle savedInstanceState)
    {
        DrawerTouchMapHelper helper = new DrawerTouchMapHelper(this,
                new DrawerTouchMapHelper.ErrorHandlers() {
            @Override
            public void displayFatal(String error) {
                BaseActivity.this.displayFatal(error);
            }
        });
        touchMap = helper.getTouchmap();
        menuHelper.declareLayouts();
        menuHelper.setItemsInDrawer(helper.getItems());
    }

    /**
     * Informational alert whose OK button only dismisses it; the activity stays open.
     */
    private void displayWarning(String error) {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setMessage(error);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.show();
    }

    /**
     * Blocking error alert; pressing Return hands RESULT_FINISHED back to the caller and closes
     * the activity without a transition animation.
     */
    private void displayFatal(String error) {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setMessage(error);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setButton("Return", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_FINISHED);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        alert.show();
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }
    
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
    }
    
    /**
     * Handles a tap on a service item. An item with a question is recorded in history and launched
     * with its query; an item without one is launched only if no touch-map item names its Action
     * as Parent. A null item or blank Action does nothing.
     */
    public void onMenuClicked(ServiceItem menuItem)
    {
    	// Check for second click, we do not want this to happen while the app is processing
        if (!inProgress)
        {	
	    	// The flag is reset in finally, so the early return for an item with children, or an
	    	// exception, still leaves clicks enabled.
	    	try{
		    	inProgress = true;
			    if (menuItem != null &&  menuItem.Action != null && menuItem.Action.trim().length() != 0)
			    {
			    	//If the menuItem has a question then we want to add it to the History List and launch the activity
			    	if(menuItem.Question != null && menuItem.Question.trim().length() > 0){
			    		addHistory(new History(menuItem.Question, menuItem.Action, menuItem.Text));
			    		progressOn();
			    		// A missing Query becomes an empty array so completeActivity can loop over
			    		// it without a null check.
			    		completeActivity(getActionFromName(menuItem.Action), (menuItem.Query != null ? menuItem.Query : new QueryResult[0]), false, menuItem.SearchGuid);
			    	}else{
			    		//If the menuItem does not have a question then we want to check if there are children
				        ServiceItem next = null;
				        // Linear scan for the first child; a match means the item has children, so
				        // the busy indicator is turned off and nothing is launched.
				        for (ServiceItem menu : touchMap.ServiceItems)
				        {
				            if (menu.Parent != null && menu.Parent.equals(menuItem.Action))
				            {
				                next = menu;
				                break;
				            }
				        }
			            if (next != null)
			            {
			            	progressOff();
			            	return;
			            }
			            progressOn();
			            // An item with no question and no children is launched with no query
			            // parameters and leaves no history entry.
			            completeActivity(getActionFromName(menuItem.Action), new QueryResult[0], false, menuItem.SearchGuid);
			    	}
			    }
		    	}
		        finally
		        {
		            inProgress = false;
		        }
        	}
        }

    /**
     * Same flow as the ServiceItem overload, except that the item is first resolved by its index
     * in the drawer helper's item list.
     */
    public void onMenuClicked(int menuItemID)
    {
        // Check for second click, we do not want this to happen while the app is processing
        if (!inProgress)
        {	
	    	try{
		    	inProgress = true;
		        ServiceItem menuItem = menuHelper.getNavDrawerItems().get(menuItemID).getServiceItem();
		    	if (menuItem != null &&  menuItem.Action != null && menuItem.Action.trim().length() != 0)
		        {
	    		//If the menuItem has a question then we want to add it to the History List and launch the activity
		    	if(menuItem.Question != null && menuItem.Question.trim().length() > 0){
		    		addHistory(new History(menuItem.Question, menuItem.Action, menuItem.Text));
		    		progressOn();
                    completeActivity(getActionFromName(menuItem.Action), (menuItem.Query != null ? menuItem.Query : new QueryResult[0]), false, menuItem.SearchGuid);
		    	}else{
		    		//If the menuItem does not have a question then we want to check if there are children
		            ServiceItem next = null;
		            for (ServiceItem menu : touchMap.ServiceItems)
		            {
		                if (menu.Parent != null && menu.Parent.equals(menuItem.Action))
		                {
		                    next = menu;
		                    break;
		                }
		            }
	   
		            if (next != null)
		            {
		            	progressOff();
		            	return;
		            }
		            progressOn();
                    completeActivity(getActionFromName(menuItem.Action), new QueryResult[0], false, menuItem.SearchGuid);
		    	}
		            }
		        }
		        finally
		        {
		            inProgress = false;
		        }
        	}
        }

    /**
     * Case-insensitive match against the touch map's actions, returning the first hit; a blank
     * name, a null action list or no match gives null.
     */
    private Action getActionFromName(String name)
    {
        if (name == null || name.trim().length() == 0)
        {
            return null;
        }
        if (touchMap.Actions != null)
        {
            for (Action action : touchMap.Actions)
            {
                if (action.Name != null && action.Name.equalsIgnoreCase(name))
                {
                    return action;
                }
            }
        }
        return null;

    }
    
    /**
     * Prepends the record to a serialized list kept in the t3history preferences, so the newest
     * entry comes first; records with a blank question or action are ignored. An unreadable stored
     * list is replaced by an empty one, so old history is dropped rather than the call failing.
     */
    private void addHistory(History history)
    {
        if (history == null || history.getQuestion() == null || history.getQuestion().trim().length() == 0 || history.getAction() == null || history.getAction().trim().length() == 0)
        {
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("t3history", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String rawRecords = sharedPreferences.getString("com.tornetia.smartcare.android.t3.history_record", null);
        ArrayList<History> records;
        if (rawRecords != null && rawRecords.trim().length() != 0)
        {
            try
            {
                records = (ArrayList<History>)ObjectSerializer.deserialize(rawRecords);
            }
            catch(Exception ex)
            {
                records = new ArrayList<History>();
            }
            int recordCount = records.size();
            // For example, 52 stored records run the loop for i = 50, 51 and 52, removing three
            // from the end to leave 49; the oldest entries go, since new ones are inserted at
            // index 0.
            if (recordCount >= MAX_HISTORY_SIZE)
            {
                // Trim so the list holds one less than the maximum before the new record is added
                for (int i = MAX_HISTORY_SIZE; i <= recordCount; i++)
                {
                    records.remove(records.size() - 1);
                }
            }
        }
        else
        {
            records = new ArrayList<History>();
        }
        records.add(0, history);
        try
        {
            // If serialization fails a warning is shown, and the commit below writes nothing new,
            // so the stored history stays as it was.
            editor.putString("com.tornetia.smartcare.android.t3.history_record", ObjectSerializer.serialize(records));
        }
        catch(IOException io)
        {
            displayWarning(io.getMessage());
        }
        editor.commit();
    }
    
    /**
     * Subclasses show or hide their busy indicator here; it is called around each launch attempt.
     */
    public abstract void progressOff();
    
    public abstract void progressOn();
    
    /**
     * Ends this activity by returning one ActionResult to the caller under the RESULTS extra with
     * RESULT_OK. A null or nameless action shows a warning instead and keeps the activity open.
     */
    private void completeActivity(Action action, QueryResult[] params, boolean ignore, UUID searchGuid)
    {
        if (action == null || action.Name == null || action.Name.trim().length() == 0)
        {
            progressOff();
            displayWarning("The action could not be launched.");
            return;
        }
        inProgress = true;
        progressOn();
        try
        {
            ArrayList<ActionResult> results = new ArrayList<ActionResult>();
            String confirmationMessage = getActionConfirmationText(action.Name);
            HashMap<String, String> paramsForBrowser = new HashMap<String, String>();
            // Only query values whose keys are listed in the matching service item's QueryTerms
            // are forwarded; for example, terms {zip} with params zip=123 and city=X forward only
            // zip=123.
            List<String> allowedParams = Arrays.asList(getActionQueryAttributes(action.Name));
            for (QueryResult param : params)
            {
                if (param.Key != null && allowedParams.contains(param.Key))
                {
                    paramsForBrowser.put(param.Key, param.Value);
                }
            }
            ActionResult actionResult = new ActionResult(action, confirmationMessage, paramsForBrowser, searchGuid);
            results.add(actionResult);
            Intent resultsIntent = new Intent();
            if (resultsIntent.hasExtra("com.tornetia.smartcare.android.t3.RESULTS"))
            {
                resultsIntent.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
            }
            resultsIntent.putParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS", results);
            setResult(RESULT_OK, resultsIntent);
            finish();
            this.overridePendingTransition(0, 0);
        }
        finally
        {
            inProgress = false;
            // The flag is cleared and the drawer closed even if building the result throws.
            menuHelper.closeDrawer();
        }
    }
    
    /**
     * Falls back to the action name itself when no service item supplies text for it.
     */
    private String getActionConfirmationText(String action)
    {
        String confirmationText = getActionText(action);
        if (confirmationText == null || confirmationText.trim().length() == 0)
        {
            confirmationText = action;
        }

        return confirmationText;
    }
    
    /**
     * Returns the text of the first service item whose Action equals the name exactly,
     * case-sensitive unlike getActionFromName.
     */
    private String getActionText(String action)
    {
        for (ServiceItem item : touchMap.ServiceItems)
        {
            if (action != null && action.equals(item.Action))
            {
                return item.Text;
            }
        }
        return null;

    }
    
    /**
     * Allowed query keys for the action; an empty array when no item matches or the item lists no
     * terms, which makes completeActivity forward no parameters.
     */
    private String[] getActionQueryAttributes(String action)
    {
        for (ServiceItem item : touchMap.ServiceItems)
        {
            if (action != null && action.equals(item.Action))
            {
                return item.QueryTerms != null ? item.QueryTerms : new String[0];
            }
        }
        return new String[0];

    }
    
    /**
     * Opens the notification drawer for a result under NOTIFICATION_REQUEST_CODE, with the
     * transition animation suppressed.
     */
    private void getNotifications()
    {
        Intent i = new Intent(BaseActivity.this, NotificationDrawerActivity.class);
        startActivityIfNeeded(i, NOTIFICATION_REQUEST_CODE);
        this.overridePendingTransition(0, 0);
    }
    
    /**
     * Reads the cached list the notification handler saves and formats its size: 3 entries give
     * "(3)  " with two trailing spaces, while an empty, missing or unreadable list gives "No ".
     * Any deserialization error is swallowed and leaves the count at zero.
     */
    private String getSavedNotificationCount(){
    	String notificationCount = "";
    	int savedCount = 0;
    	
    	//get saved count if any
        SharedPreferences sharednotifications = getSharedPreferences("t3notifications", MODE_PRIVATE);
        ArrayList<Notification> notifications;
        try{
        notifications = (ArrayList<Notification>) ObjectSerializer.deserialize(
        		sharednotifications.getString("com.tornetia.smartcare.android.t3.notification_data", ""));
        savedCount = notifications.size();
        }catch(Exception ex){
        	
        }

        //set formatted string
    	if(savedCount > 0){
    		notificationCount = "(" + savedCount + ")  ";
    	}else{
    		notificationCount = "No ";
    	}
    	return notificationCount;
    }
    
    /**
     * Handles results from the notification drawer only. RESULT_OK carrying an Action is matched
     * to the local touch map, merged and returned to this activity's own caller;
     * DRAWER_RESULT_CODE forwards the drawer's results, parent menu and launch flag upward. In
     * both cases this activity then finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NOTIFICATION_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                Serializable rawResults = data.getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS");
                if (rawResults != null && rawResults instanceof Action)
                {
                    Action action = (Action)rawResults;
                    Action localAction = getActionFromName(action.Name);
                    if (localAction == null)
                    {
                        displayWarning("The action could not be launched.");
                        return;
                    }
                    // The notification's constants come first and take precedence; a local
                    // constant is appended only when none with the same Name is present. For
                    // example, incoming {a=1} and local {a=2, b=3} give {a=1, b=3}.
                    ArrayList<Constant> constants = new ArrayList<Constant>();
                    if (action.Constants != null)
                    {
                        for (Constant constant : action.Constants)
                        {
                            constants.add(constant);
                        }
                    }
                    if (localAction.Constants != null)
                    {
                        for (Constant constant : localAction.Constants)
                        {
                            boolean contained = false;
                            for (Constant c : constants)
                            {
                                if (c.Name.equals(constant.Name))
                                {
                                    contained = true;
                                    break;
                                }
                            }
                            if (!contained)
                            {
                                constants.add(constant);
                            }
                        }
                    }
                    // This overwrites the constants of the touch-map action itself, so the merged
                    // list stays on that object for later lookups in this activity.
                    localAction.Constants = constants.toArray(new Constant[0]);
                    ArrayList<ActionResult> results = new ArrayList<ActionResult>();
                    // Actions triggered from notifications carry no query parameters and no search
                    // id.
                    results.add(new ActionResult(localAction, getActionConfirmationText(action.Name), new HashMap<String, String>(), null));
                    Intent i = new Intent();
                    i.putParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS", results);
                    setResult(RESULT_OK, i);
                    finish();
                    this.overridePendingTransition(0, 0);
                }
            }else if (resultCode== BaseActivityForNotifications.DRAWER_RESULT_CODE){
            	Intent i = new Intent();
            	//Bring in actions if applicable
        		Serializable actionsToPass = data != null ? data.getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS") : null;
            	if(actionsToPass != null)
        		{
            		i.putExtra("com.tornetia.smartcare.android.t3.RESULTS", actionsToPass);
        		}else if(i.hasExtra("com.tornetia.smartcare.android.t3.RESULTS")) //Remove extras to avoid persisting actions if necessary
        		{
        			i.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
        		}
        		//Bring in parent if applicable
        		String parentToPass = data != null ? data.getStringExtra("com.tornetia.smartcare.android.t3.PARENT_MENU") : null;
            	if(parentToPass != null && parentToPass.trim().length() > 0 )
        		{
            		i.putExtra("com.tornetia.smartcare.android.t3.PARENT_MENU", parentToPass);
        		}else if(i.hasExtra("com.tornetia.smartcare.android.t3.PARENT_MENU")) //Remove extras to avoid persisting menus if necessary
        		{
        			i.removeExtra("com.tornetia.smartcare.android.t3.PARENT_MENU");
        		}
            	//Set flag to launch notifications screen
         	   	if(data != null && data.getBooleanExtra("com.tornetia.smartcare.android.t3.launch_notifications", false)){
         		   i.putExtra("com.tornetia.smartcare.android.t3.launch_notifications", true);
         		   
         	   	}else if(i.hasExtra("com.tornetia.smartcare.android.t3.launch_notifications"))
         	   	{
         	   		i.removeExtra("com.tornetia.smartcare.android.t3.launch_notifications");
         	   	}
            	setResult(RESULT_OK, i);
            	finish();
            }
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The notification timer's thread would otherwise keep polling and hold this activity.
        if (notificationTimer != null)
        {
            notificationTimer.cancel();
        }
    }
    
    //Notification code
    private void setUpNotifications(){
    	// The null check stops a second timer from being created; if the device is offline at this
    	// point, no timer is created at all.
    	if(ConnectivityHelper.isOnline(this) && notificationTimer == null){
    		notificationTimer = new Timer();
    		notificationTask = new TimerTask(){
    			public void run(){
    				// Each tick launches a new AsyncTask that fetches notifications and posts them
    				// to notificationHandler.
    				new NotificationHandlerTask().execute();
    			}
    		};
    		// Interval between notification checks, used as the timer period in milliseconds.
        	int interval = settings.getNotificationInterval();
        	// For example, an interval of 60000 gives a first check after one second and then one
        	// every 60 seconds; zero or a negative value schedules nothing, leaving the timer
        	// created but idle.
        	if(interval > 0){
        		notificationTimer.schedule(notificationTask, 1000, interval);
        	}
    	}
    }
    
    /**
     * Fetches notifications live when online, or from the offline source otherwise, then posts
     * them in a Bundle to notificationHandler; a null list posts nothing, so the icon and the
     * cache stay as they were.
     */
    private class NotificationHandlerTask extends AsyncTask<Void, Void, Void> {
		
	 	protected Void doInBackground(Void... params){
	 		ArrayList<Notification> notifications;
	 		final Bundle b = new Bundle();
	 		if(ConnectivityHelper.isOnline(BaseActivity.this)){
	 			notifications = NotificationRetriever.getNotifications(BaseActivity.this, true);
	 		}else{
	 			notifications = NotificationRetriever.getOfflineNotifications(BaseActivity.this);
	 		}
	 		
	 		//pass to bundle
	 		if(notifications != null){
	 			b.putSerializable("com.tornetia.smartcare.android.t3.notification_data", notifications);
	 			Message msg = new Message();
	 			msg.setData(b);
	 			notificationHandler.sendMessage(msg);
	 		}
	 		return null;
	 	}
	}

    //Processes the last updated notifications and displays the appropriate notification icon
    final Handler notificationHandler = new Handler(){
        @SuppressWarnings("unchecked")
		@Override
        public void handleMessage(Message msg) {
           ArrayList<Notification> notifications;

           try{
        	   // A missing or non-list payload falls back to an empty list, which shows the idle
        	   // icon and caches an empty list.
        	   notifications = (ArrayList<Notification>) msg.getData().getSerializable("com.tornetia.smartcare.android.t3.notification_data");
        	   if(notifications == null){
        		   notifications = new ArrayList<Notification>();
        	   }
           }catch(Exception ex){
        	   notifications = new ArrayList<Notification>();
           }

           int notificationCount = notifications.size();
           // The button stays clickable in both branches; only the icon changes with the count.
           if(notificationCount > 0){
        		   notificationButton.setImageResource(settings.getActiveNotificationIcon());
        	   notificationButton.setClickable(true);
           }else{
               notificationButton.setImageResource(settings.getNotificationIcon());
        	   notificationButton.setClickable(true);
           }
           //save notifications
       		SharedPreferences shared = getSharedPreferences("t3notifications", MODE_PRIVATE);
       		SharedPreferences.Editor editor = shared.edit();
       		try {
       			// Saved under the key getSavedNotificationCount reads, so the next header built
       			// starts from this list; a serialization error skips saving silently.
       			editor.putString("com.tornetia.smartcare.android.t3.notification_data", ObjectSerializer.serialize(notifications));
       			editor.commit();
       		} catch (IOException e) {
       		}
       	}
    };

}
