/*
 * Base activity that wraps a location-detail screen in a header bar and a slide-out drawer menu,
 * and hands the user's menu choice back to the activity that launched it. A subclass passes its
 * content view to drawSuperLayout, then calls onCreateDrawer, which loads the touch map that every
 * menu lookup reads. Choosing a drawer item either opens a submenu or packs the matching Action,
 * its confirmation text and filtered query attributes into an ActionResult list and finishes.
 * onActivityResult relays results that arrive under request code 3702 back to this activity's own
 * caller. The inProgress flag keeps menu clicks from overlapping.
 */
package com.tornetia.smartcare.android.drawerwidgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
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
import com.tornetia.smartcare.android.t3.helpers.ConnectionToast;
import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.ObjectSerializer;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;
import com.tornetia.smartcare.android.t3.models.Action;
import com.tornetia.smartcare.android.t3.models.ActionResult;
import com.tornetia.smartcare.android.t3.models.Constant;
import com.tornetia.smartcare.android.t3.models.History;
import com.tornetia.smartcare.android.t3.models.IntentData;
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
import java.util.UUID;

public abstract class BaseActivityForLocationDetail extends ConnectivityMonitorActivity {
  /**
   * Only results carrying this request code are handled in onActivityResult; every other request
   * code is ignored there.
   */
  private static final int NOTIFICATION_REQUEST_CODE = 3702;
	/**
	 * Upper bound on the number of History records kept in shared preferences by addHistory.
	 */
	private static final int MAX_HISTORY_SIZE = 50;
	/**
	 * Result code set by displayFatal when the user dismisses a fatal error and the activity
	 * closes.
	 */
	private static final int RESULT_FINISHED = 999;
	/**
	 * Seed for the IdGenerator that hands view ids to the drawer layout built in drawSuperLayout.
	 */
	public static final int ACTIVITY_ID_SEED = 7101001;
	
	ActionBarDrawerToggle mDrawerToggle; 
  /**
   * Loaded in onCreateDrawer; its ServiceItems and Actions back every menu, action-name and text
   * lookup below, so it must be set before the drawer accepts clicks.
   */
  private TouchMap touchMap;
	private UUID clientKey;
	/**
	 * Set while a menu click or completion is being handled, so a second click arriving during
	 * that work is dropped.
	 */
	private boolean inProgress;
	private IntentData settings;
	private PixelConverter converter;
	private WidgetHelper helper;
	private ConnectionToast connectionBox;
	private ImageView menuButton;
	private TextView title;
	private LinearLayout waitLayout;
  private DrawerMenuHelper menuHelper;
  
  public DrawerMenuHelper getDrawerMenuHelper()
  {
    return menuHelper;
  }
	private RelativeLayout headerLayout;
	
	  private CharSequence mTitle;
	  private CharSequence mDrawerTitle = "Choose";

	  /**
	   * Builds the whole screen: a vertical layout with a 40-unit header (menu toggle on the left,
	   * title centred, back button on the right), followed by the drawer, which wraps the
	   * subclass's content. It also creates menuHelper, so it has to run before onCreateDrawer.
	   */
	  protected View drawSuperLayout(View content) {
	    
	    final IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED);
    settings = SettingsHelper.get(this);
    converter = new PixelConverter(this);
    helper = new WidgetHelper(this.getIntent());
    
    
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    headerLayout = new RelativeLayout(this);
    headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, converter.toUnscaled(40)));
    headerLayout.setPadding(5,5,5,5);
    headerLayout.setBackgroundColor(settings.getBackgroundColor());

    ImageView topBarButton = new ImageView(this);
    menuButton = topBarButton;
    RelativeLayout.LayoutParams topBarButtonParameters = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    topBarButtonParameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    topBarButtonParameters.setMargins(10, 15, 0, 0);
    topBarButton.setLayoutParams(topBarButtonParameters);
    // The icon and the colours come from the settings loaded above, so the header follows the
    // configured theme.
    topBarButton.setImageResource(settings.getSlideoutMenuOpenIcon());
    topBarButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        menuHelper.toggleDrawer();
      }});
    headerLayout.addView(topBarButton);
    

    title = new TextView(this);
    title.setTextColor(settings.getPrimaryTextColor());
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
    // The title comes only from the launching intent; if that extra is missing, the header text is
    // null.
    String incomingTitle = this.getIntent().getStringExtra("com.tornetia.smartcare.android.t3.notification_list.title");
    title.setText(incomingTitle);

    
    RelativeLayout.LayoutParams titleParameters = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    titleParameters.addRule(RelativeLayout.CENTER_IN_PARENT);
    // The same margin on both sides keeps the text centred, and together with single-line end
    // ellipsis it keeps a long title clear of the side buttons.
    titleParameters.setMargins(converter.toUnscaled(65) + 6, 0, converter.toUnscaled(65) + 6, 0);
    title.setLayoutParams(titleParameters);
    title.setSingleLine();
    title.setEllipsize(TextUtils.TruncateAt.END);

    headerLayout.addView(title);

    // Chooses the back button's label: "List" when the launcher set this flag, otherwise "Map".
    // Its behaviour is the same either way.
    boolean fromList = this.getIntent().getBooleanExtra("com.tornetia.smartcare.android.t3.notification_list.launched_from_list", false); 
    
    
    TextView mapButton = new TextView(this);
    mapButton.setText(fromList ? "List" : "Map");
    mapButton.setBackgroundColor(settings.getBackgroundColor());
    mapButton.setTextColor(settings.getTopBarButtonColor());
    mapButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
   
    RelativeLayout.LayoutParams mapButtonParameters = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    
    
    mapButtonParameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    mapButtonParameters.setMargins(0, 15, 10, 0);
    mapButton.setLayoutParams(mapButtonParameters);
    mapButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // RESULT_OK with no data intent. The caller gets no ActionResult, which tells this return
        // apart from a menu choice.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(0,0);
      }
    });

    headerLayout.addView(mapButton);

    layout.addView(headerLayout);
    menuHelper = new DrawerMenuHelper(this, (SmartCareAppBase)getApplicationContext(), settings, topBarButton,
        new DrawerMenuHelper.MenuClicks(){

      @Override
      public void menuClick(int position) {
          onMenuClicked(position);
      }

      @Override
      public void menuClick(ServiceItem item) {
        onMenuClicked(item);
      }});

    // Each view id the drawer needs is drawn from the seeded generator, so the ids are distinct
    // within this layout.
    layout.addView(menuHelper.drawDrawer(content, new DrawerMenuHelper.IdGenerator(){
      @Override
      public int nextId() {
        return generator.getId();
      }}));
    
		return layout;
	  
	  }
  /**
   * Loads the touch map through DrawerTouchMapHelper, with load errors shown by displayFatal, then
   * fills the drawer with the helper's items. declareLayouts is called before setItemsInDrawer.
   */
  protected void onCreateDrawer(final Bundle savedInstanceState)
  {
    DrawerTouchMapHelper helper = new DrawerTouchMapHelper(this, new DrawerTouchMapHelper.ErrorHandlers(){

      @Override
      public void displayFatal(String message) {
        BaseActivityForLocationDetail.this.displayFatal(message);
      }});
    
    touchMap = helper.getTouchmap();
    menuHelper.declareLayouts();
    menuHelper.setItemsInDrawer(helper.getItems());

  }

 private void displayWarning(String warning) {
    AlertDialog alert = new AlertDialog.Builder(this).create();
    alert.setMessage(warning); 
    alert.setIcon(android.R.drawable.ic_dialog_alert);
    alert.setButton("OK", new DialogInterface.OnClickListener() { 
      public void onClick(DialogInterface dialog, int which) { return; } }); 
    alert.show();
  }

  /**
   * Unlike displayWarning, dismissing this dialog ends the activity with RESULT_FINISHED and no
   * animation.
   */
  private void displayFatal(String message) {
    AlertDialog alert = new AlertDialog.Builder(this).create();
    alert.setMessage(message);
    alert.setIcon(android.R.drawable.ic_dialog_alert);
    alert.setButton("Return", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        setResult(RESULT_FINISHED);
        finish();
        overridePendingTransition(0, 0);
      } });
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
  private boolean launchNotifications = false;

  /**
   * The subclass supplies the busy indicator. progressOn is called before an activity completes,
   * and progressOff when a click stays on this screen.
   */
  public abstract void progressOn();

  public abstract void progressOff();

  /**
   * An item with a non-blank Question is recorded in history and completed with its Query results.
   * An item without one completes with no query results, unless some ServiceItem names its Action
   * as Parent; in that case it is a submenu, and the activity stays open with progress off. A null
   * item or a blank Action does nothing.
   */
  private void onMenuClicked(ServiceItem item) {
    if (!inProgress) {
      try {
        inProgress = true;

        if (item != null && item.Action != null && item.Action.trim().length() != 0) {
          if (item.Question != null && item.Question.trim().length() > 0) {
            addHistory(new History(item.Question, item.Action, item.Text));

            progressOn();

            completeActivity(getActionFromName(item.Action), item.Query != null ? item.Query : new QueryResult[0], false, item.SearchGuid);

            return;
          }
          else {
            // Items that open a submenu do not complete the activity
            boolean hasChildren = false;
            // Scans every service item for a child. For example, an item with Action "X" counts as
            // a submenu if any item has Parent "X".
            for (ServiceItem si : touchMap.ServiceItems) {
              if (si.Parent != null && si.Parent.equals(item.Action)) {
                hasChildren = true;
                break;
              }
            }

            if (!hasChildren) {
              progressOn();

              completeActivity(getActionFromName(item.Action), new QueryResult[0], false, item.SearchGuid);

              return;
            }

            progressOff();

            return;
          }
        }
      }
      finally {
        inProgress = false;
      }
    }
  }
  /**
   * Same decision as the ServiceItem overload, but the item is taken from the drawer's list by its
   * position.
   */
  private void onMenuClicked(int position) {
    if (!inProgress) {
      try {
        inProgress = true;

        ServiceItem item = menuHelper.getNavDrawerItems().get(position).getServiceItem();

        if (item != null && item.Action != null && item.Action.trim().length() != 0) {
          if (item.Question != null && item.Question.trim().length() > 0) {
            addHistory(new History(item.Question, item.Action, item.Text));

            progressOn();

            completeActivity(getActionFromName(item.Action), item.Query != null ? item.Query : new QueryResult[0], false, item.SearchGuid);

            return;
          }
          else {
            // Items that open a submenu do not complete the activity
            boolean hasChildren = false;
            for (ServiceItem si : touchMap.ServiceItems) {
              if (si.Parent != null && si.Parent.equals(item.Action)) {
                hasChildren = true;
                break;
              }
            }

            if (!hasChildren) {
              progressOn();

              completeActivity(getActionFromName(item.Action), new QueryResult[0], false, item.SearchGuid);

              return;
            }

            progressOff();

            return;
          }
        }
      }
      finally {
        inProgress = false;
      }
    }
  }
 
  /**
   * Matches names case-insensitively and returns the first hit. It returns null for a blank name,
   * a missing Actions array or no match, and completeActivity turns that null into a warning.
   */
  private Action getActionFromName(String name) {
    Action result = null;

    if (name != null && name.trim().length() != 0) {
      if (touchMap.Actions != null) {
        for (Action action : touchMap.Actions) {
          if (action.Name != null && action.Name.equalsIgnoreCase(name)) {
            result = action;

            break;
          }
        }
      }
    }

    return result;
  }
  
	/**
	 * Records that lack a non-blank question or action are ignored. The list is stored serialized
	 * under one preferences key, newest first.
	 */
	private void addHistory(History record) { 
		if (record != null && 
			record.getQuestion() != null && 
			   record.getQuestion().trim().length() != 0 &&
			   record.getAction() != null &&
			   record.getAction().trim().length() != 0) {
			SharedPreferences prefs = getSharedPreferences("t3history", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			String records = prefs.getString("com.tornetia.smartcare.android.t3.history_record", null);
			ArrayList<History> historyList;
			if (records != null && records.trim().length() != 0) {
				try {
					// If the stored data can't be read back, the history restarts as an empty list
					// instead of failing the click.
					historyList = (ArrayList<History>)ObjectSerializer.deserialize(records);
				} catch (Exception e) {
					historyList = new ArrayList<History>();
				}
			} else { 
				historyList = new ArrayList<History>();
			}
			// Drop the oldest entries so the new record keeps the list within its limit
			int current = historyList.size();
			if (current >= MAX_HISTORY_SIZE) {
				// Removes current - 49 entries from the tail, so the list holds 49 before the
				// insert and 50 after it. For example, with current = 53 the loop runs for i =
				// 50..53, removing 4 and leaving 49.
				for (int i = MAX_HISTORY_SIZE; i <= current; i++) {
					historyList.remove(historyList.size() - 1);
				}
			}
			historyList.add(0, record); 
			try {
				editor.putString("com.tornetia.smartcare.android.t3.history_record", ObjectSerializer.serialize(historyList));
			} catch (IOException e) { 
				displayWarning(e.getMessage());
			}
			editor.commit();
		}
	}
  
  /**
   * Closes with result code 1234, which onActivityResult treats as a result to relay to its own
   * caller. A null or unnamed action turns progress off, shows a warning and leaves the activity
   * open.
   */
  private void completeActivity(Action action, QueryResult[] queryResults, boolean fromVoiceRecognition, UUID searchGuid) {
    if (action != null && action.Name != null && action.Name.trim().length() != 0) {
      inProgress = true;

      progressOn();

      try {
        ArrayList<ActionResult> results = new ArrayList<ActionResult>();
        // Falls back to the action's own name when no service item gives a non-blank text for it.
        String confirmationText = getActionConfirmationText(action.Name);
        HashMap<String, String> attributes = new HashMap<String, String>();
        // Only query results whose Key is among the action's QueryTerms are kept. For example,
        // terms {"room"} with results room=12 and bed=3 give attributes {room=12}.
        List<String> argList = Arrays.asList(getActionQueryAttributes(action.Name));
        for (QueryResult qr : queryResults) {
          if (qr.Key != null && argList.contains(qr.Key)) {
            attributes.put(qr.Key, qr.Value);
          }
        }
        ActionResult result = new ActionResult(action, confirmationText, attributes, searchGuid);
        results.add(result);

        Intent listIntent = new Intent();
        if (listIntent.hasExtra("com.tornetia.smartcare.android.t3.RESULTS")) {
          listIntent.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
        }
        listIntent.putParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS", results);

        setResult(BaseActivityForNotifications.DRAWER_RESULT_CODE, listIntent);
        finish();
        overridePendingTransition(0,0);
      }
      finally {
        // Runs even if building the result throws, so the click guard is released and the drawer
        // is closed.
        inProgress = false;
        menuHelper.closeDrawer();
      }
    }
    else {
      progressOff();
      displayWarning("The action could not be launched.");
    }
  }
  private String getActionConfirmationText(String action) {
    String result = getActionText(action);

    if (result == null || result.trim().length() == 0) {
      result = action;
    }

    return result;
  }

  private String getActionText(String action) {
    String result = null;

    // The first service item whose Action equals the name exactly (case-sensitive) supplies the
    // text; otherwise the result is null.
    for (ServiceItem si : touchMap.ServiceItems) {
      if (action != null && action.equals(si.Action)) {
        result = si.Text;

        break;
      }
    }

    return result;
  }

  private String[] getActionQueryAttributes(String action) {
    String[] result = new String[0];

    for (ServiceItem si : touchMap.ServiceItems) {
      if (action != null && action.equals(si.Action)) {
        // A matching item with no QueryTerms yields an empty array, and then completeActivity
        // keeps no attributes.
        result = si.QueryTerms != null ? si.QueryTerms : new String[0];

        break;
      }
    }

    return result;
  }
  
	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == NOTIFICATION_REQUEST_CODE) {
      if (resultCode == RESULT_OK) { 
        Action action = null;
        Serializable object = data != null ? data.getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS") : null;
        // Only an Action payload is handled; any other type, or missing data, leaves this activity
        // open without feedback.
        if (object != null && object instanceof Action) {
          action = (Action)object;

          // The returned action is resolved against the touch map by name, and the stored action,
          // not the returned copy, is what gets passed on.
          Action realAction = getActionFromName(action.Name);
          if (realAction == null) {
            displayWarning("The action could not be launched.");
          }
          else {
            // Merge the returned constants with the defaults of the known action
            ArrayList<Constant> constants = new ArrayList<Constant>();
            if (action.Constants != null) {
              for (Constant c : action.Constants) {
                constants.add(c);
              }
            }
            if (realAction.Constants != null) {
              for (Constant c : realAction.Constants) {
                boolean found = false;

                // Returned constants win. A default is added only when no constant with the same
                // Name is already present, so returned {A} and defaults {A, B} give {A (returned),
                // B}.
                for (Constant existing : constants) {
                  if (existing.Name.equals(c.Name)) {
                    found = true;

                    break;
                  }
                }

                if (!found) {
                  constants.add(c);
                }
              }
            }

            // This writes the merged array onto the Action object held in touchMap itself.
            realAction.Constants = constants.toArray(new Constant[constants.size()]);

            ArrayList<ActionResult> results = new ArrayList<ActionResult>();
            // Attributes are empty and the search GUID is null here, unlike the ActionResults
            // built by completeActivity.
            results.add(new ActionResult(realAction, getActionConfirmationText(action.Name), new HashMap<String, String>(), null));

            Intent listIntent = new Intent();
            listIntent.putParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS", results);

            setResult(RESULT_OK, listIntent);

            finish();
            overridePendingTransition(0,0);
          }
        }
      } 
      else if (resultCode == BaseActivityForNotifications.DRAWER_RESULT_CODE) {
        // A drawer choice made in the child is passed up unchanged: the RESULTS payload, a
        // non-blank parent menu and a true launch-notifications flag are copied into a new intent
        // returned with RESULT_OK.
        Intent homeIntent = new Intent();
        
        Object action = null;
        if (data != null) {
          action = data.getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS");
        }

        if (action != null) {
          homeIntent.putExtra("com.tornetia.smartcare.android.t3.RESULTS", (Serializable)action);
        }
        else if (homeIntent.hasExtra("com.tornetia.smartcare.android.t3.RESULTS")) {
          homeIntent.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
        }
        
        String parentMenu = null;
        if (data != null) {
          parentMenu = data.getStringExtra("com.tornetia.smartcare.android.t3.PARENT_MENU");
        }

        if (parentMenu != null && parentMenu.trim().length() > 0) {
          homeIntent.putExtra("com.tornetia.smartcare.android.t3.PARENT_MENU", parentMenu);
        }
        else if (homeIntent.hasExtra("com.tornetia.smartcare.android.t3.PARENT_MENU")) {
          homeIntent.removeExtra("com.tornetia.smartcare.android.t3.PARENT_MENU");
        }

        if (data != null && data.getBooleanExtra("com.tornetia.smartcare.android.t3.launch_notifications", false)) {
            homeIntent.putExtra("com.tornetia.smartcare.android.t3.launch_notifications", true);
        }
        else if (homeIntent.hasExtra("com.tornetia.smartcare.android.t3.launch_notifications")) {
          homeIntent.removeExtra("com.tornetia.smartcare.android.t3.launch_notifications");
        }

        setResult(RESULT_OK, homeIntent);
        finish();
      }
    }
  }
 }
