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
import com.tornetia.smartcare.android.t3.models.Constant;
import com.tornetia.smartcare.android.t3.models.History;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.QueryResult;
import com.tornetia.smartcare.android.t3.models.ServiceItem;
import com.tornetia.smartcare.android.t3.models.TouchMap;
import com.tornetia.smartcare.android.widgets.ConnectivityMonitorListActivity;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class BaseActivityForLocationList extends ConnectivityMonitorListActivity {

	private static final int NOTIFICATION_REQUEST_CODE = 3702;

	private static final int RESULT_FINISHED = 999;

	private static final int MAX_HISTORY_SIZE = 50;

	public static final int ACTIVITY_ID_SEED = 7101001;

	private TouchMap touchMap;

	private DrawerMenuHelper menuHelper;

	private RelativeLayout headerLayout;

	private ImageView menuButton;

	public TextView title;

	public PixelConverter converter;

	private IntentData settings;

	private WidgetHelper helper;

	private boolean inProgress;

	private UUID clientKey;

	public DrawerMenuHelper getDrawerMenuHelper() {
		return menuHelper;
	}

	/**
	 * Creates a linear layout that includes the header and the defined layout that will be drawn in the center
	 * 
	 * @param layout
	 *            : the contents of the layout
	 */
	protected View drawSuperLayout(View layout) {
		// create an id generator
		final IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED);

		// These fields, and menuHelper below, are first set here, so drawSuperLayout must run
		// before onCreateDrawer and before any menu click.
		settings = SettingsHelper.get(this);
		converter = new PixelConverter(this);
		helper = new WidgetHelper(getIntent());

		LinearLayout newLayout = new LinearLayout(this);
		newLayout.setOrientation(LinearLayout.VERTICAL);
		newLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		// add the header to the new linear layout
		headerLayout = new RelativeLayout(this);
		headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, converter
				.toUnscaled(40)));
		headerLayout.setPadding(5, 5, 5, 5);
		headerLayout.setBackgroundColor(settings.getBackgroundColor());

		menuButton = new ImageView(this);

		// add the button for the menu drawer
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.setMargins(10, 15, 0, 0);
		menuButton.setLayoutParams(params);
		menuButton.setImageResource(settings.getSlideoutMenuOpenIcon());
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuHelper.toggleDrawer();
			}
		});
		headerLayout.addView(menuButton);

		// create the title
		title = new TextView(this);
		title.setTextColor(settings.getPrimaryTextColor());
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);

		String titleText = getIntent().getStringExtra("com.tornetia.smartcare.android.t3.notification_list.title");
		title.setText(titleText);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// leave room for the images on either side of the title bar
		params.setMargins(converter.toUnscaled(65) + 6, 0, converter.toUnscaled(65) + 6, 0);
		title.setLayoutParams(params);
		// truncate the title at the end if it runs over
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		headerLayout.addView(title);

		// add the TextView for the Map
		TextView mapButton = new TextView(this);
		mapButton.setTextColor(settings.getTopBarButtonColor());
		mapButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mapButton.setText("Map");
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(0, 15, 10, 0);
		mapButton.setLayoutParams(params);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Map button returns RESULT_OK with no data, which tells the caller to show
				// the map rather than run an action.
				BaseActivityForLocationList.this.setResult(RESULT_OK);
				BaseActivityForLocationList.this.finish();
				// Suppresses the exit animation; the same call follows every finish in this class.
				BaseActivityForLocationList.this.overridePendingTransition(0, 0);
			}
		});
		headerLayout.addView(mapButton);

		// add the header to the new linear layout
		newLayout.addView(headerLayout);

		// intantiate the Menu Helper
		menuHelper = new DrawerMenuHelper(this, (SmartCareAppBase) getApplicationContext(), settings, menuButton,
				new DrawerMenuHelper.MenuClicks() {

					@Override
					public void menuClick(ServiceItem item) {
						onMenuClicked(item);
					}

					@Override
					public void menuClick(int position) {
						onMenuClicked(position);
					}
				});

		// Ids for the drawer views come from a generator seeded with ACTIVITY_ID_SEED, so they
		// increase from that value.
		newLayout.addView(menuHelper.drawDrawer(layout, new DrawerMenuHelper.IdGenerator() {
			@Override
			public int nextId() {
				return generator.getId();
			}
		}));

		return newLayout;
	}

	protected void onCreateDrawer(Bundle savedInstanceState) {
		// load the touchmap from the action records
		DrawerTouchMapHelper helper = new DrawerTouchMapHelper(this, new DrawerTouchMapHelper.ErrorHandlers() {
			@Override
			public void displayFatal(String message) {
				BaseActivityForLocationList.this.displayFatal(message);
			}
		});
		touchMap = helper.getTouchmap();

		// The drawer layouts are declared before the items are set on them.
		menuHelper.declareLayouts();

		// set the menus on the Drawer
		menuHelper.setItemsInDrawer(helper.getItems());
	}

	private void displayWarning(String message) {
		AlertDialog alert = new AlertDialog.Builder(BaseActivityForLocationList.this).create();
		alert.setMessage(message);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		// The button has no action of its own; pressing it only closes the dialog.
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show();
	}

	private void displayFatal(String message) {
		AlertDialog alert = new AlertDialog.Builder(BaseActivityForLocationList.this).create();
		alert.setMessage(message);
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

	public abstract void progressOn();

	public abstract void progressOff();

	private void onMenuClicked(ServiceItem item) {
		// inProgress drops repeated menu clicks while one is being handled. It is reset in
		// finally, so an exception cannot leave the menu blocked.
		if (!inProgress) {
			try {
				inProgress = true;
				if (item != null && item.Action != null && item.Action.trim().length() != 0) {
					// check to see if the end result should be to simply go back to the list
					if (item.Question != null && item.Question.trim().length() > 0) {
						// save the query to the history
						addHistory(new History(item.Question, item.Action, item.Text));

						progressOn();

						// A null Query becomes an empty array, because completeActivity iterates
						// it without a null check.
						completeActivity(getActionFromName(item.Action), item.Query != null ? item.Query
								: new QueryResult[] {}, false, item.SearchGuid);
					}
					else {
						ServiceItem nextLevel = null;

						// With no question, the item only leads somewhere if some ServiceItem
						// names this action as its Parent. The first such child ends the search.
						for (ServiceItem currentItem : touchMap.ServiceItems) {
							if (currentItem.Parent != null && currentItem.Parent.equals(item.Action)) {
								nextLevel = currentItem;
								break;
							}
						}

						// if this is NOT an empty level
						if (nextLevel != null) {
							// A child level exists, so the activity stays open and only the
							// progress indicator is turned off.
							progressOff();
						}
						else {
							progressOn();

							// return to the list with NO query so it can load ALL
							completeActivity(getActionFromName(item.Action), new QueryResult[] {}, false, item.SearchGuid);
						}
					}
				}
			}
			finally {
				inProgress = false;
			}
		}
	}

	private void onMenuClicked(int position) {
		if (!inProgress) {
			try {
				inProgress = true;
				// The position indexes the drawer's current item list and must be in its range.
				ServiceItem item = menuHelper.getNavDrawerItems().get(position).getServiceItem();

				if (item != null && item.Action != null && item.Action.trim().length() != 0) {
					// check to see if the end result should be to simply go back to the list
					if (item.Question != null && item.Question.trim().length() > 0) {
						// save the query to the history
						addHistory(new History(item.Question, item.Action, item.Text));

						progressOn();

						completeActivity(getActionFromName(item.Action), item.Query != null ? item.Query
								: new QueryResult[] {}, false, item.SearchGuid);
					}
					else {
						ServiceItem nextLevel = null;

						for (ServiceItem currentItem : touchMap.ServiceItems) {
							if (currentItem.Parent != null && currentItem.Parent.equals(item.Action)) {
								nextLevel = currentItem;
								break;
							}
						}

						// if this is NOT an empty level
						if (nextLevel != null) {
							progressOff();
						}
						else {
							progressOn();

							// return to the list with NO query so it can load ALL
							completeActivity(getActionFromName(item.Action), new QueryResult[] {}, false, item.SearchGuid);
						}
					}
				}
			}
			finally {
				inProgress = false;
			}
		}
	}

	/**
	 * Gets the action that matches the given action name in the touchmap
	 * 
	 * @param action
	 *            : the value of the corresponding Name for the Action in the touchmap
	 * @return returns the corresponding Action in the touchmap if found, null otherwise
	 */
	private Action getActionFromName(String action) {
		Action result = null;

		// The Name match here ignores case. The ServiceItem lookups in getActionText and
		// getActionQueryAttributes match case-sensitively, so the same name can resolve here but
		// not there.
		if (action != null && action.trim().length() != 0) {
			if (touchMap.Actions != null) {
				for (Action currentAction : touchMap.Actions) {
					if (currentAction.Name != null && currentAction.Name.equalsIgnoreCase(action)) {
						result = currentAction;
						break;
					}
				}
			}
		}

		return result;
	}

	private void addHistory(History history) {
		// Entries with a blank question or action are never stored.
		if (history != null && history.getQuestion() != null && history.getQuestion().trim().length() != 0
				&& history.getAction() != null && history.getAction().trim().length() != 0) {
			SharedPreferences prefs = getSharedPreferences("t3history", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ArrayList<History> temporaryHistory;
			String value = prefs.getString("com.tornetia.smartcare.android.t3.history_record", null);
			if (value != null && value.trim().length() != 0) {
				try {
					// If the stored value cannot be read back, history starts over from an empty
					// list, and the old value is overwritten on commit.
					temporaryHistory = (ArrayList<History>) ObjectSerializer.deserialize(value);
				}
				catch (Exception ex) {
					temporaryHistory = new ArrayList<History>();
				}

				int currentSize = temporaryHistory.size();
				if (currentSize >= MAX_HISTORY_SIZE) {
					// When 50 or more entries are stored, this removes currentSize - 49 entries
					// from the end, leaving 49 before the new entry goes in front. For example, 50
					// stored gives 1 removed, then 50 after the add; 55 stored gives 6 removed,
					// then again 50. The stored list therefore never grows past MAX_HISTORY_SIZE,
					// newest first.
					for (int i = MAX_HISTORY_SIZE; i <= currentSize; i++) {
						// remove the last item
						temporaryHistory.remove(temporaryHistory.size() - 1);
					}
				}
			}
			else {
				temporaryHistory = new ArrayList<History>();
			}

			// add this to the beginning of the list
			temporaryHistory.add(0, history);

			// On a serialization failure the put never happens, so the previously stored history
			// stays as it was.
			try {
				ed.putString("com.tornetia.smartcare.android.t3.history_record",
						ObjectSerializer.serialize(temporaryHistory));
			}
			catch (IOException ex) {
				displayWarning(ex.getMessage());
			}

			ed.commit();
		}
	}

	/**
	 * Sends the parameters back to the calling activity, which will resolve the execution of the Action
	 * 
	 * @param action
	 *            - the action that will be launched
	 * @param query
	 *            - the query parameters that are available on return
	 */
	private void completeActivity(Action action, QueryResult[] query, boolean isDevice, UUID searchGuid) {
		if (action != null && action.Name != null && action.Name.trim().length() != 0) {
			inProgress = true;

			progressOn();

			try {
				ArrayList<ActionResult> actions = new ArrayList<ActionResult>();

				String confirmationText = getActionConfirmationText(action.Name);

				// get the querydata that is relevant for that action
				HashMap<String, String> actionQuery = new HashMap<String, String>();
				// Only the keys listed in the QueryTerms of the first ServiceItem for this action
				// are passed on. Other query keys are dropped, and a repeated key keeps its last
				// value.
				List<String> validnames = Arrays.asList(getActionQueryAttributes(action.Name));
				for (QueryResult qr : query) {
					if (qr.Key != null && validnames.contains(qr.Key)) {
						actionQuery.put(qr.Key, qr.Value);
					}
				}

				ActionResult result = new ActionResult(action, confirmationText, actionQuery, searchGuid);
				actions.add(result);

				// Create intent to deliver some kind of result data
				Intent resultData = new Intent();

				// see if it already has results and remove that item
				if (resultData.hasExtra("com.tornetia.smartcare.android.t3.RESULTS")) {
					resultData.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
				}

				resultData.putParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS", actions);
				// 1234 is the code that onActivityResult in a caller of the same kind treats as
				// "bubble up". It is distinct from RESULT_OK, which carries a single launched
				// notification action.
				setResult(BaseActivityForNotifications.DRAWER_RESULT_CODE, resultData);

				finish();
				overridePendingTransition(0, 0);
			}
			finally {
				inProgress = false;
				// close down the menu drawer
				menuHelper.closeDrawer();
			}

		}
		else {
			// Reached when the name did not match any touchmap Action, since getActionFromName
			// returns null then.
			progressOff();
			displayWarning("The action could not be launched.");
		}
	}

	private String getActionConfirmationText(String action) {
		String result = getActionText(action);

		// revert back to the action name if no text exists
		if (result == null || result.trim().length() == 0) {
			// The action name itself becomes the confirmation text when the matching ServiceItem
			// has no Text.
			result = action;
		}

		return result;
	}

	private String getActionText(String action) {
		String result = null;

		for (ServiceItem item : touchMap.ServiceItems) {
			if (action != null && action.equals(item.Action)) {
				result = item.Text;
				break;
			}
		}

		return result;
	}

	private String[] getActionQueryAttributes(String action) {
		String[] result = null;

		for (ServiceItem item : touchMap.ServiceItems) {
			if (action != null && action.equals(item.Action)) {
				result = item.QueryTerms != null ? item.QueryTerms : new String[] {};
				break;
			}
		}

		// Never returns null, so callers can pass the result straight to Arrays.asList.
		if (result == null) {
			result = new String[] {};
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == NOTIFICATION_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Object actionObject = data.getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS");
				if (actionObject != null && actionObject instanceof Action) {
					Action action = (Action) actionObject;

					// The returned Action is looked up by name to recover its full touchmap
					// definition.
					Action fullAction = getActionFromName(action.Name);
					if (fullAction == null) {
						displayWarning("The action could not be launched.");
					}
					else {
						ArrayList<Constant> constants = new ArrayList<Constant>();
						if (action.Constants != null) {
							for (Constant con : action.Constants) {
								constants.add(con);
							}
						}

						// add any constants that come from the base definition
						if (fullAction.Constants != null) {
							// Constants returned by the notification screen take precedence. A
							// base constant is added only when no constant of the same Name is
							// present yet.
							for (Constant con : fullAction.Constants) {
								boolean found = false;
								for (Constant current : constants) {
									// match is found
									if (current.Name.equals(con.Name)) {
										found = true;
										break;
									}
								}

								// only add if not found
								if (!found) {
									constants.add(con);
								}
							}
						}

						// update constants in fullAction with full list
						fullAction.Constants = constants.toArray(new Constant[0]);

						ArrayList<ActionResult> results = new ArrayList<ActionResult>();
						results.add(new ActionResult(fullAction, getActionConfirmationText(action.Name),
								new HashMap<String, String>(), null));

						// bubble up the results
						Intent resultData = new Intent();
						resultData.putParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS",
								results);
						// Here the result goes up as RESULT_OK with an empty query map and no
						// search id.
						setResult(RESULT_OK, resultData);

						finish();
						overridePendingTransition(0, 0);
					}
				}
			}
			else if (resultCode == BaseActivityForNotifications.DRAWER_RESULT_CODE) {
				// bubble up the information that was returned
				Intent resultData = new Intent();

				// do this because the result data could be passed back in as null
				Object obj = data != null ? data.getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS")
						: null;
				if (obj != null) {
					resultData.putExtra("com.tornetia.smartcare.android.t3.RESULTS", (Serializable) obj);
				}
				else if (resultData.hasExtra("com.tornetia.smartcare.android.t3.RESULTS")) {
					// remove if not setting other values
					resultData.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
				}

				String parentMenu = data != null ? data.getStringExtra("com.tornetia.smartcare.android.t3.PARENT_MENU")
						: null;

				// check for a null key here
				if (parentMenu != null && parentMenu.trim().length() > 0) {
					resultData.putExtra("com.tornetia.smartcare.android.t3.PARENT_MENU", parentMenu);
				}
				else if (resultData.hasExtra("com.tornetia.smartcare.android.t3.PARENT_MENU")) {
					// remove if not setting other values
					resultData.removeExtra("com.tornetia.smartcare.android.t3.PARENT_MENU");
				}

				boolean launchNotifications = data != null ? data.getBooleanExtra(
						"com.tornetia.smartcare.android.t3.launch_notifications", false) : false;
				if (launchNotifications) {
					resultData.putExtra("com.tornetia.smartcare.android.t3.launch_notifications", launchNotifications);
				}
				else if (resultData.hasExtra("com.tornetia.smartcare.android.t3.launch_notifications")) {
					// remove if not setting other values
					resultData.removeExtra("com.tornetia.smartcare.android.t3.launch_notifications");
				}

				// The nested result is passed upward as RESULT_OK, not as 1234.
				setResult(RESULT_OK, resultData);
				finish();
			}
		}
	}
}
