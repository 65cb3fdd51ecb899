/*
 * Resolves a touch map of service items and actions, picks an action from it, and finishes with
 * that action as an ActionResult list under the RESULTS extra, while a loading screen is shown.
 * onCreate draws the wait screen, then initializeOperationMode and initializeTouchMap take the map
 * from intent extras, a one-day preferences cache, an offline map built from settings, or a
 * background fetch. The choice then goes through gotoParentMenuIfNecessary,
 * launchStartupActionIfNecessary or onMenuClicked into completeActivity. Background AsyncTasks for
 * the map, classification, notifications and connectivity hand results to main-thread Handlers in
 * Message bundles. They share touchMap, hasConnectivity, inProgress, the notification timer and
 * the static connectivity poller fields.
 */
package com.tornetia.smartcare.android.t3;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornetia.smartcare.android.progressindicator.AVLoadingIndicatorView;
import com.tornetia.smartcare.android.t3.helpers.CacheHelper;
import com.tornetia.smartcare.android.t3.helpers.ClientKeyHelper;
import com.tornetia.smartcare.android.t3.helpers.ConnectivityHelper;
import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.JavaScriptSerializer;
import com.tornetia.smartcare.android.t3.helpers.LoggingUtility;
import com.tornetia.smartcare.android.t3.helpers.NotificationRetriever;
import com.tornetia.smartcare.android.t3.helpers.ObjectSerializer;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.ServiceProxy;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.TouchMapHelper;
import com.tornetia.smartcare.android.t3.helpers.Utilities;
import com.tornetia.smartcare.android.t3.models.Action;
import com.tornetia.smartcare.android.t3.models.ActionResult;
import com.tornetia.smartcare.android.t3.models.Constant;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.Notification;
import com.tornetia.smartcare.android.t3.models.QueryResult;
import com.tornetia.smartcare.android.t3.models.SearchOutput;
import com.tornetia.smartcare.android.t3.models.ServiceItem;
import com.tornetia.smartcare.android.t3.models.TouchMap;
import com.tornetia.smartcare.android.t3.models.UserToken;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class MenuActivityClone extends Activity{
    /**
     * Seed handed to IdGenerator in the constructor. Every view id in the final int fields below
     * is drawn from it, in declaration order.
     */
    public static final int ACTIVITY_ID_SEED = 7100001;
    private static final long MENUBAR_ANIMATION_DURATION = 100;
    private static final String BANNER_URL_KEY = "url";
    private static final String BANNER_BITMAP_KEY = "bitmap";
    private static final int BANNER_LOAD_TIMEOUT = 5000;
    /**
     * Result code set when the user presses Return on a fatal dialog from displayFatal.
     */
    private static final int RESULT_FINISHED = 999;
    /**
     * Request codes that onActivityResult uses to tell voice recognition and notification drawer
     * results apart.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    private static final int HISTORY_REQUEST_CODE = 2468;
    private static final int MAX_HISTORY_SIZE = 50;
    /**
     * Bundle keys used between background tasks and their Handlers. The classification and touch
     * map keys are only read inside this class.
     */
    private static final String CLASSIFICATION_OUTPUT = "com.tornetia.smartcare.android.t3.classification_output";
    private static final String TOUCHMAP_OUTPUT = "com.tornetia.smartcare.android.t3.touchmap_output";
    private final String TAG = LoggingUtility.getTagFromObject(this);
    private static final String TOUCHMAP_ERROR = "com.tornetia.smartcare.android.t3.touchmap_error";
    private static final int NOTIFICATION_REQUEST_CODE = 3702;
    /**
     * Only ever cleared, by populateMenu when there is no touch map to build a menu from.
     */
    private final Stack<ServiceItem> parentMenuItems = new Stack<ServiceItem>();
    private LoggingUtility logger = new LoggingUtility(TAG);
    private View separator1;
    /**
     * Transition codes that ConnectivityTask puts in its bundle. A bundle without the key is read
     * as CONNECTIVITY_UNCHANGED by connectivityHandler.
     */
    private static final int CONNECTIVITY_LOST = -1;
    private static final int CONNECTIVITY_GAINED = 1;
    private static final int CONNECTIVITY_UNCHANGED = 0;
    private static final String CONNECTIVITY_OUTPUT = "com.tornetia.smartcare.android.t3.connectivity_output";

    /**
     * Static, so the poller and its posted flag are shared by every instance of this activity in
     * the process, not owned by one instance.
     */
    private static Handler connectivityPollerHandler;
    private static boolean connectivityPollerSet = false;
    private static Runnable connectivityPoller;
    /**
     * Written on the main thread by initializeOperationMode and on background threads by
     * ConnectivityTask. ConnectivityTask compares it with the live state to detect a transition.
     */
    private boolean hasConnectivity;

    /**
     * Created on the main thread, so its messages from NotificationHandlerTask are handled there.
     * It stores the received list in the t3notifications preferences.
     */
    final Handler notificationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle resultBundle = msg.getData();
            ArrayList<Notification> notifications;
            try{
                // A missing key gives null and a failed cast throws. Both end in an empty list, so
                // the stored notifications are then overwritten with an empty list.
                notifications = (ArrayList)resultBundle.getSerializable("com.tornetia.smartcare.android.t3.notification_data");
                if(notifications == null)
                    notifications = new ArrayList<Notification>();
            } catch( Exception e ){
                notifications = new ArrayList<Notification>();
            }

            // Write notifications that were retrieved to local storage.
            android.content.SharedPreferences preferences = getSharedPreferences("t3notifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            try {
                // If serialization throws IOException the commit is never reached, so the
                // previously stored list stays. commit writes synchronously on the main thread.
                editor.putString("com.tornetia.smartcare.android.t3.notification_data", ObjectSerializer.serialize(notifications));
                editor.commit();
            } catch (IOException e) {
            }
        }
    };
    /**
     * Receives the bundle that ConnectivityTask always sends. An empty bundle falls back to
     * CONNECTIVITY_UNCHANGED, so nothing is done for it.
     */
    final Handler connectivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle resultBundle = msg.getData();
            int connected = resultBundle.getInt(CONNECTIVITY_OUTPUT,CONNECTIVITY_UNCHANGED);
            // setUpNotifications starts a timer only when hasConnectivity is true and no timer
            // exists. ConnectivityTask has already set hasConnectivity to true before this message
            // arrives.
            if(connected == CONNECTIVITY_GAINED){
                setUpNotifications();
            } else if( connected == CONNECTIVITY_LOST ){
                // Going offline stops periodic notification retrieval. Both fields are nulled so
                // that a later gain or resume creates a fresh timer.
                if(notificationTask != null){
                    notificationTask.cancel();
                    notificationTask = null;
                }
                if(notificationTimer != null){
                    notificationTimer.cancel();
                    notificationTimer = null;
                }
            }

            // Any transition, up or down, reruns initializeOperationMode. That reloads touchMap
            // from intent extras, the cache, the network or the offline map, depending on the new
            // state.
            if(connected != CONNECTIVITY_UNCHANGED)
                initializeOperationMode();
        }};

    private LinearLayout menuLayout;
    /** The layout used for the wait state. */
    private LinearLayout waitLayout;
    private View bannerSeparator;

    private Timer notificationTimer;
    private TimerTask notificationTask;
    /**
     * Read from SettingsHelper in onCreate. It supplies the service URL, colors, timeouts and
     * notification options used throughout.
     */
    private IntentData settings;

    public final int LAYOUT_ID;
    public final int TITLE_ID;
    public final int SEPARATOR1_ID;
    public final int BANNER_SEPARATOR_ID;
    public final int SEPARATOR2_ID;
    public final int SEPARATOR3_ID;
    public final int SEARCHBAR_ID;
    public final int TALK_ID;
    public final int TYPE_ID;
    public final int MENUBAR_ID;
    public final int NOTIFICATION_LAYOUT_ID;
    public final int BANNER_ID;
    public final int OFFLINE_BAR_ID;
    public final int OFFLINE_BAR_ICON;
    /**
     * Set by the constructor, onPause and onResume. onResume compares it with the current time to
     * enforce the two-hour limit.
     */
    protected long last_login_time;
    public final int PROGRESS_ID;
    private UUID clientKey;
    private Drawable hintDrawable;
    private TouchMap touchMap;
    private ImageButton banner;
    private EditText typeControl;
    private TextView menuBarText;
    private PixelConverter converter;
    private ImageButton menuButton;
    private Button homeButton;
    private ImageButton talkControl;
    private ImageView closeMenuControl;
    private ImageView parentMenuControl;
    private TextView offlineBar;
    private ImageView offlineBarIcon;
    /**
     * True while a classification or a selection is running. processQuestion skips new questions
     * while it is set.
     */
    private boolean inProgress;
    /**
     * Set to the trimmed question when a classification arrives and cleared by populateMenu.
     * completeActivity adds it to the result intent only when non-blank.
     */
    private String searchPhrase;
    private ConnectionListener listener;

    /**
     * Setting last_login_time here means the onResume that follows onCreate sees a gap of near
     * zero and does not finish the activity.
     */
    public MenuActivityClone() {
        // All view ids come from one generator so they are distinct
        IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED);
        this.LAYOUT_ID = generator.getId();
        this.TITLE_ID = generator.getId();
        this.SEPARATOR1_ID = generator.getId();
        this.BANNER_SEPARATOR_ID = generator.getId();
        this.SEPARATOR2_ID = generator.getId();
        this.SEPARATOR3_ID = generator.getId();
        this.SEARCHBAR_ID = generator.getId();
        this.TALK_ID = generator.getId();
        this.TYPE_ID = generator.getId();
        this.MENUBAR_ID = generator.getId();
        this.NOTIFICATION_LAYOUT_ID = generator.getId();
        this.BANNER_ID = generator.getId();
        this.OFFLINE_BAR_ID = generator.getId();
        this.OFFLINE_BAR_ICON = generator.getId();
        this.last_login_time = System.currentTimeMillis();
        this.PROGRESS_ID = generator.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // settings and converter must be set before drawContent, which reads colors and sizes from
        // them. initializeOperationMode sets touchMap before gotoParentMenuIfNecessary reads it,
        // unless the map is still being fetched.
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy. Every CONNECTIVITY_ACTION broadcast
        // starts a ConnectivityTask that waits the offline timeout before checking.
        this.listener = new ConnectionListener();
        this.registerReceiver(this.listener,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Sent with every ServiceProxy request made by this activity.
        this.clientKey = ClientKeyHelper.getOrGenerateKey(this);
        this.converter = new PixelConverter(this);
        this.settings = SettingsHelper.get(this);

        this.setContentView(this.drawContent());
        this.initializeOperationMode();

        // When a parent menu is shown, everything below is skipped: notifications, the
        // connectivity poller and the initial selection.
        if (!this.gotoParentMenuIfNecessary()) {
            // The same three-part condition guards setUpNotifications in onResume. A null, blank
            // or hidden notification setting turns notifications off entirely.
            if (this.settings.getNotificationUrl() != null
                    && this.settings.getNotificationUrl().trim().length() > 0
                    && this.settings.isNotificationBarVisible()) {
                this.setUpNotifications();
                // The drawer opens only when launch_notifications is true and no Serializable
                // RESULTS extra was passed. An Action picked there comes back through
                // onActivityResult with NOTIFICATION_REQUEST_CODE.
                if (this
                        .getIntent()
                        .getBooleanExtra(
                                "com.tornetia.smartcare.android.t3.launch_notifications",
                                false)
                        && this.getIntent().getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS") == null) {
                    Intent notificationIntent = new Intent(this,
                            NotificationDrawerActivity.class);
                    this.startActivityIfNeeded(notificationIntent,
                            NOTIFICATION_REQUEST_CODE);
                    // Zero resources for both enter and exit turn off the transition animation, as
                    // on every finish in this class.
                    this.overridePendingTransition(0, 0);
                }
            }

            // Checks connectivity every 30 seconds while the app is in the foreground
            connectivityPollerHandler = new Handler();
            // The 30-second chain stops when a run finds the app is not in the foreground, or when
            // the activity is destroyed. The static connectivityPollerSet stays true after the
            // first foreground run until then, so a later onCreate does not post a new poller.
            connectivityPoller = new Runnable() {
                @Override
                public void run() {
                    boolean foreground = true;
                    try {
                        // get() blocks this thread until the foreground check finishes. The check
                        // runs on the thread pool, so it does not wait behind a connectivity check
                        // sleeping on the serial executor. If the check fails, foreground stays
                        // true, so polling continues.
                        foreground =  new ForegroundCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext()).get();
                    } catch (InterruptedException e) {
                        logger.logError(String.format(
                                "Could not load bitmap. Exception: %s",
                                Log.getStackTraceString(e)));

                    } catch (ExecutionException e) {
                        logger.logError(String.format(
                                "Could not load bitmap. Exception: %s",
                                Log.getStackTraceString(e)));
                    }
                    if(foreground) {
                        // A true flag skips the offline-timeout sleep and makes the task repost
                        // this runnable after 30000 ms, which keeps the chain going.
                        new ConnectivityTask(true).execute();
                        connectivityPollerSet = true;
                    }
                }
            };
            // The first run is posted 30 seconds after creation, and only if no poller run has set
            // the flag since the last onDestroy.
            if (!connectivityPollerSet)
                connectivityPollerHandler.postDelayed(connectivityPoller,30000);

            // Populate initial menu
            if (this.touchMap != null) {
                ArrayList<ServiceItem> topMenuItems = new ArrayList<ServiceItem>();
                for (ServiceItem item : this.touchMap.ServiceItems) {
                    // Top-level entries are those with an action and no parent. Each one with
                    // children is flagged IsGroup through hasChildItems.
                    if (item != null && item.Action != null && item.Parent == null) {
                        if (this.hasChildItems(item))
                            item.IsGroup = true;
                        topMenuItems.add(item);
                    }
                }

                // Three exclusive outcomes. A parcelable ActionResult list in RESULTS is passed
                // straight back. A Serializable RESULTS is treated as a startup Action. Otherwise
                // the first top-level item is chosen.
                if (getIntent()
                        .<ActionResult>getParcelableArrayListExtra(
                                "com.tornetia.smartcare.android.t3.RESULTS") != null) {
                    ArrayList<ActionResult> returnedResults = getIntent()
                            .<ActionResult>getParcelableArrayListExtra(
                                    "com.tornetia.smartcare.android.t3.RESULTS");
                    Intent returnedIntent = new Intent();
                    returnedIntent
                            .putParcelableArrayListExtra(
                                    "com.tornetia.smartcare.android.t3.RESULTS",
                                    returnedResults);
                    // The caller gets the same ActionResult list it sent, and no menu interaction
                    // takes place.
                    this.setResult(Activity.RESULT_OK, returnedIntent);
                    this.finish();
                    this.overridePendingTransition(0, 0);

                } else if (this.getIntent().getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS") != null){
                    this.launchStartupActionIfNecessary();
                } else
                    this.onMenuClicked(0, topMenuItems);
            }
        }

    }

    /**
     * Builds only the wait screen. It is a vertical layout with a two-color splash gradient, a
     * spinner and a Loading text, and it is returned as the whole content view.
     */
    private View drawContent(){
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contentLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
        contentLayout.setLayoutParams(contentLayoutParams);

        // Add wait layout.
        this.waitLayout = new LinearLayout(this);
        this.waitLayout.setOrientation(LinearLayout.VERTICAL);
        this.waitLayout.setGravity(Gravity.CENTER);
        // Takes the first two entries of getBackgroundSplashColor, so that array needs at least
        // two colors or this throws.
        GradientDrawable waitBackground =
                new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {
                                this.settings.getBackgroundSplashColor()[0],
                                this.settings.getBackgroundSplashColor()[1] });
        this.waitLayout.setBackgroundDrawable(waitBackground);
        LinearLayout.LayoutParams waitLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);
        this.waitLayout.setLayoutParams(waitLayoutParams);
        // The empty click listener, and the long-click and touch listeners that return true,
        // consume input that lands on the wait layout.
        this.waitLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
        this.waitLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        this.waitLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // When focus leaves the layout, a runnable posted to the content layout requests it back
        // on a later pass of the main loop rather than inside the focus callback.
        this.waitLayout.setOnFocusChangeListener(new OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( !hasFocus )
                    contentLayout.post(new Runnable(){
                        @Override
                        public void run() {
                            MenuActivityClone.this.waitLayout.requestFocus();
                        }});
            }});
        AVLoadingIndicatorView progressBar =
                Utilities.getAVLoadingIndicatorView(this, this.settings.getPrimaryTextColor());
        // PROGRESS_ID lets stopProgressBar find this spinner inside waitLayout later.
        progressBar.setId(this.PROGRESS_ID);
        progressBar.setEnabled(true);
        // 75 units tall with a 25-unit bottom margin, both converted by PixelConverter.toUnscaled.
        // The text below gets 25-unit side padding the same way.
        LinearLayout.LayoutParams waitProgressParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        this.converter.toUnscaled(75));
        waitProgressParams.bottomMargin = this.converter.toUnscaled(25);
        this.waitLayout.addView(progressBar, waitProgressParams);
        TextView waitText = new TextView(this);
        waitText.setGravity(Gravity.CENTER_HORIZONTAL);
        waitText.setTextColor(this.settings.getPrimaryTextColor());
        waitText.setTextSize(14);
        waitText.setLineSpacing(0, 1.2f);
        waitText.setPadding(this.converter.toUnscaled(25), 0,
                this.converter.toUnscaled(25), 0);
        waitText.setText("Loading...");
        LinearLayout.LayoutParams waitTextParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        this.waitLayout.addView(waitText, waitTextParams);

        contentLayout.addView(this.waitLayout);
        return contentLayout;
    };

    /**
     * Called when an activity is launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it. The resultCode will be
     * RESULT_CANCELED if the activity explicitly returned that, didn't return any result, or
     * crashed during its operation.
     * @param requestCode The integer request code originally supplied to startActivityForResult().
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent passed by the child activity through its setResult() method.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Speech input: only the first recognition result is used. A blank answer is ignored, and
        // a non-OK result does nothing.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> thingsYouSaid = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (thingsYouSaid.size() > 0) {
                    // Return the first item
                    final String answer = thingsYouSaid.get(0);

                    if (answer != null && answer.trim().length() > 0) {
                        // The spoken text is shown in the type field and then classified with
                        // inputtype=speech.
                        this.typeControl.setText(answer);
                        this.processQuestion(answer, true);
                    }
                }
            }
        } else if (requestCode == NOTIFICATION_REQUEST_CODE) {
            // An Action picked in the notification drawer is turned into a single ActionResult,
            // and this activity finishes with it.
            if (resultCode == Activity.RESULT_OK) {
                Serializable returnedActionSerialized = data
                        .getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS");
                if (returnedActionSerialized != null
                        && returnedActionSerialized instanceof Action) {
                    Action returnedAction = (Action) returnedActionSerialized;

                    // The lookup is by name and case-insensitive, against the touch map's Actions.
                    // Without a match only a warning is shown and the activity stays open.
                    Action actionToReturn = this
                            .getActionFromName(returnedAction.Name);
                    if (actionToReturn == null) {
                        this.displayWarning("The action could not be launched.");
                    } else {

                        // Constants are merged: all returned constants first, then the touch map
                        // action's constants whose names are not yet present. For example,
                        // returned {a=1} and map {a=0, b=2} give {a=1, b=2}.
                        ArrayList<Constant> returnedConstants = new ArrayList<Constant>();
                        if (returnedAction.Constants != null) {
                            for (Constant returnedConstant : returnedAction.Constants) {
                                returnedConstants.add(returnedConstant);
                            }
                        }
                        if (actionToReturn.Constants != null) {
                            for (Constant constant : actionToReturn.Constants) {
                                boolean constantFound = false;
                                for (Constant returnedConstant : returnedConstants) {
                                    if (returnedConstant.Name
                                            .equals(constant.Name)) {
                                        constantFound = true;
                                        break;
                                    }
                                }
                                if (!constantFound)
                                    returnedConstants.add(constant);
                            }
                        }

                        // The merged array replaces the Constants of the Action object held inside
                        // touchMap, so later lookups of this action in the same map see the merged
                        // set.
                        actionToReturn.Constants = returnedConstants
                                .toArray(new Constant[0]);

                        ArrayList<ActionResult> results = new ArrayList<ActionResult>();
                        // The confirmation text is the item's Text, or the action name when there
                        // is none. There are no query attributes and no search id.
                        results.add(new ActionResult(actionToReturn,
                                this.getActionConfirmationText(returnedAction.Name), new HashMap<String,String>(), null));
                        Intent returnedIntent = new Intent();
                        returnedIntent
                                .putParcelableArrayListExtra(
                                        "com.tornetia.smartcare.android.t3.RESULTS",
                                        results);
                        this.setResult(Activity.RESULT_OK, returnedIntent);
                        this.finish();
                        this.overridePendingTransition(0, 0);
                    }
                }
            }
        } else if (requestCode == T3Intent.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent returnedIntent = new Intent();
                returnedIntent
                        .putParcelableArrayListExtra(
                                "com.tornetia.smartcare.android.t3.RESULTS",
                                data.getParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS"));
                setResult(RESULT_OK, returnedIntent);
                finish();
                overridePendingTransition(0, 0);
            } else {
                this.setResult(resultCode);
                this.finish();
                this.overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registerReceiver in onCreate. Calling it without a prior registration would
        // throw IllegalArgumentException.
        this.unregisterReceiver(listener);
        // Undoes the forced offline mode that a failed touch map fetch turns on through
        // ConnectivityHelper.forceOfflineMode.
        ConnectivityHelper.stopForcingOfflineMode();
        // A connectivity change after onPause may have started a new notification timer.
        if(this.notificationTimer != null)
            this.notificationTimer.cancel();
        // Stops the connectivity poller, which holds this activity; the next onCreate posts it
        // again.
        if (connectivityPollerHandler != null) {
            connectivityPollerHandler.removeCallbacks(connectivityPoller);
            connectivityPollerSet = false;
        }
        super.onDestroy();
    };

    @Override
    public void onStop(){
        super.onStop();
        // Hides the spinner whenever the activity leaves the screen. The Loading text stays.
        this.stopProgressBar();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Records when the activity was left. onResume measures the two-hour limit from this time.
        this.last_login_time = System.currentTimeMillis();
        if(this.notificationTimer != null){
            // Timer.cancel drops scheduled runs, though a run already executing finishes. Nulling
            // the field lets setUpNotifications create a new timer on resume.
            this.notificationTimer.cancel();
            this.notificationTimer = null;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // 7200000 ms is two hours. Resuming more than two hours after onPause, for example 2 h 0
        // min 1 s later, finishes with RESULT_FIRST_USER.
        if(System.currentTimeMillis() - this.last_login_time > 7200000){
            UserToken userToken = new UserToken();
            userToken.setUserName(null);
            this.setResult(RESULT_FIRST_USER);
            this.finish();
            this.overridePendingTransition(0, 0);
        }

        if (this.settings.getNotificationUrl() != null
                && this.settings.getNotificationUrl().trim().length() > 0
                && this.settings.isNotificationBarVisible())
            this.setUpNotifications();

        // Resets the reference point, so the limit counts from the latest resume until the next
        // onPause overwrites it.
        this.last_login_time = System.currentTimeMillis();
        this.stopProgressBar();
    }

    private void stopProgressBar(){
        // Relies on drawContent having added the spinner with PROGRESS_ID. It is hidden with GONE,
        // so it takes no layout space.
        AVLoadingIndicatorView progressBar = (AVLoadingIndicatorView) this.waitLayout.findViewById(this.PROGRESS_ID);
        progressBar.setVisibility(View.GONE);
    }

    private void initializeOperationMode(){
        // Decides where touchMap comes from. Online, it is the touchmap extra of the launching
        // intent. Offline, it is TouchMapHelper's map built from settings.
        if(ConnectivityHelper.isOnline(this)){
            /* Loading cached data */
            hasConnectivity = true;
            try {
                // getExtras returns null when the intent has no extras, and the resulting
                // exception, like a failed cast, leaves touchMap null.
                this.touchMap = (TouchMap) this.getIntent().getExtras().getSerializable("com.tornetia.smartcare.android.t3.touchmap");
            } catch (Exception e) {
                this.touchMap = null;
            }
            // With no user id in the settings context, the cache is cleared and the activity
            // finishes with RESULT_FIRST_USER. initializeTouchMap below still runs, because finish
            // does not return early.
            if(this.settings.getContext().getUserId() == null) {
                CacheHelper.clearCache(this.getApplicationContext());
                this.setResult(RESULT_FIRST_USER);
                this.finish();
                this.overridePendingTransition(0, 0);
            }
        } else{
            hasConnectivity = false;
            this.touchMap = TouchMapHelper.getOfflineTouchMap(this.settings);
        }
        // force false allows the one-day cache, and drawMenu true asks for a selection once a map
        // is available.
        this.initializeTouchMap(false, true);
    }

    /**
     * Creates at most one timer. A second call while a timer exists, or while offline, does
     * nothing.
     */
    private void setUpNotifications(){
        if (this.hasConnectivity && (this.notificationTimer == null)) {
            this.notificationTimer = new Timer();
            this.notificationTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread. Each tick starts a NotificationHandlerTask
                    // that does the retrieval in the background.
                    new NotificationHandlerTask().execute();
                }
            };
            int notificationInterval = this.settings.getNotificationInterval();
            // First run after 1000 ms, then every notificationInterval ms. With an interval of
            // zero or less the timer exists but never runs, and later calls still see a non-null
            // timer.
            if (notificationInterval > 0)
                this.notificationTimer.schedule(this.notificationTask, 1000,
                        notificationInterval);
        }
    }

    private void initializeTouchMap(boolean force, boolean drawMenu){
        // Offline it uses whatever touchMap already holds and never fetches. drawMenu then
        // triggers an immediate selection through populateMenu(null).
        if(!ConnectivityHelper.isOnline(this)){
            if(drawMenu)
                this.populateMenu(null);
        } else{
            //Load touchmap if possible, otherwise display error.
            final SharedPreferences preferences = this.getSharedPreferences("t3touchmap",
                    Context.MODE_PRIVATE);
            // The cache is four preference entries: the JSON, the URL and environment it came
            // from, and the UTC save time in milliseconds.
            String cachedJson = preferences.getString(
                    "com.tornetia.smartcare.android.t3.touchmap", null);
            String cachedUrl = preferences.getString(
                    "com.tornetia.smartcare.android.t3.touchmap.url", null);
            String touchmapEnv = preferences.getString(
                    "com.tornetia.smartcare.android.t3.touchmap.environment", "");
            long updated = preferences.getLong(
                    "com.tornetia.smartcare.android.t3.touchmap.updated", 0);
            final TimeZone timezone = TimeZone.getTimeZone("UTC");
            // The cache is used only when not forced and when its URL and environment match the
            // current settings, so changing either forces a refetch.
            if (!force && cachedJson != null && cachedUrl != null
                    && cachedUrl.equals(this.settings.getUrl())
                    && touchmapEnv.equals(this.settings.getContext().getEnvironment()) && updated > 0) {
                Calendar calendar = Calendar.getInstance(timezone);
                // The cutoff is exactly one day before now. An entry saved 23 hours ago is used,
                // while one saved 25 hours ago is fetched again.
                calendar.add(Calendar.DATE, -1);
                Date date = new Date(updated);
                if (date.after(calendar.getTime())) {
                    try {
                        this.touchMap = this.deserializeTouchMap(cachedJson);

                        // A cache hit returns without drawing a menu even when drawMenu is true.
                        // The caller's own touchMap check handles selection in that case.
                        return;
                    } catch (Exception e) {
                        this.displayFatal("An unexpected response was received from the SmartCare services. Make sure you are on a network with public internet access.");
                        return;
                    }
                }
            }

            // Created on the main thread, so the fetch result is handled there and it may show
            // dialogs and update touchMap.
            Handler touchMapHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        Bundle resultBundle = msg.getData();
                        String serializedTouchmap = resultBundle.getString(TOUCHMAP_OUTPUT);
                        String touchMapError = resultBundle.getString(TOUCHMAP_ERROR);
                        // Success needs output and no error message. An exception whose getMessage
                        // is null leaves both null, so it falls to the offline branch.
                        if (touchMapError == null && serializedTouchmap != null) {
                            TouchMap result;
                            try {
                                result = deserializeTouchMap(serializedTouchmap);
                            } catch (Exception e) {
                                displayFatal("An unexpected response was received from the SmartCare services. Make sure you are on a network with public internet access.");
                                return;
                            }

                            // Only a map that deserialized is cached, together with the settings
                            // URL, environment and current UTC time that the freshness check
                            // compares against.
                            SharedPreferences.Editor editor = preferences
                                    .edit();
                            editor.putString(
                                    "com.tornetia.smartcare.android.t3.touchmap",
                                    serializedTouchmap);
                            editor.putString(
                                    "com.tornetia.smartcare.android.t3.touchmap.environment",
                                    settings.getContext().getEnvironment());
                            editor.putString(
                                    "com.tornetia.smartcare.android.t3.touchmap.url",
                                    settings.getUrl());
                            editor.putLong(
                                    "com.tornetia.smartcare.android.t3.touchmap.updated",
                                    Calendar.getInstance(timezone).getTimeInMillis());
                            editor.commit();
                            touchMap = result;

                            // Display the menu if requested and neither a parent menu nor the
                            // startup Action has been set
                            if (drawMenu && !gotoParentMenuIfNecessary() && !launchStartupActionIfNecessary())
                                populateMenu(null);
                        } else{
                            // Forces offline mode, reloads through initializeOperationMode with
                            // the offline map, and shows a connection warning.
                            ConnectivityHelper.forceOfflineMode();
                            initializeOperationMode();
                           displayWarning("There was a problem connecting to the SmartCare services. Make sure you are connected to the internet.");
                        }

                    } catch (Throwable e) {
                        throw e;
                    }
                }
            };

            class TouchmapTask extends AsyncTask<Void, Void, Void> {

                @Override
                protected Void doInBackground(Void... params) {
                    String touchMapError = null;
                    String serializedTouchmap = null;

                    ServiceProxy service = new ServiceProxy(MenuActivityClone.this, settings.getContext(), clientKey, settings.getConnectionTimeout(), settings.getSoTimeout());
                    try {
                        // The map is read from the configured service URL followed by /touch-map,
                        // using the connection and socket timeouts from settings.
                        serializedTouchmap = service.webGet(settings.getUrl()
                                + "/touch-map");
                    } catch (Exception e) {
                        touchMapError = e.getMessage();
                        // The finally block still runs after this return, so the handler always
                        // gets a message, with the error text in this case.
                        return null;
                    } finally {
                        // The proxy is closed and the message is sent in finally. That covers
                        // success and failure alike.
                        service.close();

                        Bundle resultBundle = new Bundle();
                        resultBundle.putString(TOUCHMAP_OUTPUT, serializedTouchmap);
                        resultBundle.putString(TOUCHMAP_ERROR, touchMapError);
                        Message message = new Message();
                        message.setData(resultBundle);
                        touchMapHandler.sendMessage(message);
                    }
                    return null;
                }
            }


            // The default serial executor queues this behind other execute() tasks, including a
            // ConnectivityTask that may be sleeping.
            new TouchmapTask().execute();

        }
    }

    private void populateMenu(ServiceItem parent) {
        // Clearing searchPhrase keeps a phrase from an earlier classification out of a result
        // chosen from the menu.
        this.searchPhrase = null;

        if (this.touchMap != null && this.touchMap.ServiceItems != null) {
            ArrayList<ServiceItem> bottomMenuItems = new ArrayList<ServiceItem>();

            for (ServiceItem item : this.touchMap.ServiceItems) {
                // With a null parent, items without a parent are chosen. Otherwise items whose
                // Parent exactly equals the parent's Action are chosen, compared case-sensitively.
                if (item != null
                        && item.Action != null
                        && ((item.Parent == null && parent == null) || (parent != null
                        && item.Parent != null && item.Parent.equals(parent.Action)))) {
                    if (this.hasChildItems(item))
                        item.IsGroup = true;
                    bottomMenuItems.add(item);
                }
            }

            // Always selects the first matching item, so showing a parent completes its first
            // child straight away.
            this.onMenuClicked(0, bottomMenuItems);

        } else {
            this.parentMenuItems.clear();
        }
    }

    /**
     * Completes the item at the given position. inProgress is held true for the duration and reset
     * in finally, even when completion throws.
     */
    private void onMenuClicked(int position, ArrayList<ServiceItem> menuItems) {
        try {
            this.inProgress = true;

            ServiceItem item = menuItems.get(position);
            if (item == null || item.Action == null
                    || item.Action.trim().length() == 0) {
                return;
            }

            // Items without a Query are completed with an empty QueryResult array, so no
            // attributes are returned.
            if (item.Query != null)
                this.completeActivity(this.getActionFromName(item.Action),
                        item.Query, false, item.SearchGuid);
            else
                this.completeActivity(this.getActionFromName(item.Action),
                        new QueryResult[0], false, item.SearchGuid);
        } finally {
            this.inProgress = false;
        }

    }

    /**
     * A linear scan over all service items, so flagging every item of a menu costs the square of
     * the item count. It expects touchMap to be non-null.
     */
    private boolean hasChildItems(ServiceItem item) {
        boolean hasChildren = false;
        if (item != null && item.Action != null) {

            // Check if any service has the current item marked as its parent
            for (ServiceItem childItem : this.touchMap.ServiceItems) {
                // An item counts as a group when any item names its Action as Parent, compared
                // case-sensitively. A null Action is never a group.
                if (childItem != null
                        && childItem.Parent != null
                        && childItem.Parent.equals(item.Action)) {
                    hasChildren = true;
                    break;
                }
            }
        }

        return hasChildren;
    }

    private void displayWarning(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // The only button just dismisses, and the activity stays where it was.
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}});
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void displayFatal(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Return ends the activity with RESULT_FINISHED (999). It is used when the touch map
        // response cannot be parsed.
        builder.setNegativeButton("Return",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MenuActivityClone.this.setResult(RESULT_FINISHED);
                MenuActivityClone.this.finish();
                MenuActivityClone.this.overridePendingTransition(0, 0);
            }});
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Any parse failure surfaces as an exception. Callers catch it and show the fatal dialog.
     */
    private TouchMap deserializeTouchMap(String data) {
        JavaScriptSerializer serializer = new JavaScriptSerializer();
        return serializer.deserialize(TouchMap.class, data);
    }

    /**
     * Finds an Action by name in the touch map's Actions. The match ignores case, the first match
     * wins, and a blank or null name gives null.
     */
    private Action getActionFromName(String actionName){
        Action action = null;
        if (actionName != null && actionName.trim().length() != 0) {
            // Reload the touchmap if it is not available
            if (this.touchMap == null || this.touchMap.ServiceItems == null) {
                // This does not set touchMap before returning: offline it does nothing, and online
                // it starts a background fetch. So the check below returns null here, and the
                // handler fills touchMap later.
                this.initializeTouchMap(true, false);
                if (this.touchMap == null || this.touchMap.ServiceItems == null)
                    return null;
            }
            if (this.touchMap.Actions != null) {
                for (Action menuAction : this.touchMap.Actions) {
                    if (menuAction.Name != null
                            && menuAction.Name.equalsIgnoreCase(actionName)) {
                        action = menuAction;
                        break;
                    }
                }
            }
        }
        return action;
    }

    /**
     * Shows the matching item's Text, or the name itself when there is no item or the text is
     * blank. For name X and text of one space, the result is X.
     */
    private String getActionConfirmationText(String actionName) {
        String confirmationText = actionName;
        if (this.touchMap == null || this.touchMap.ServiceItems == null) {
            this.initializeTouchMap(true, false);
            if (this.touchMap == null || this.touchMap.ServiceItems == null)
                return confirmationText;
        }

        String text = this.getActionText(actionName);
        if (text != null && text.trim().length() != 0)
            confirmationText = text;

        return confirmationText;
    }

    /**
     * Gives the QueryTerms of the first item whose Action exactly equals the name. With no match
     * or no terms it gives an empty array.
     */
    private String[] getActionQueryAttributes(String actionName) {
        String[] queryTerms = new String[0];
        if (this.touchMap == null || this.touchMap.ServiceItems == null) {
            this.initializeTouchMap(true, false);
            if (this.touchMap == null || this.touchMap.ServiceItems == null)
                return queryTerms;
        }

        for (ServiceItem item : this.touchMap.ServiceItems) {
            if (actionName != null && actionName.equals(item.Action)) {
                queryTerms = item.QueryTerms != null ? item.QueryTerms
                        : new String[0];
                break;
            }
        }

        return queryTerms;
    }

    /**
     * Expects touchMap and ServiceItems to be non-null, which its only caller checks first. The
     * match is case-sensitive, unlike getActionFromName.
     */
    private String getActionText(String actionName) {
        String text = null;

        for (ServiceItem item : this.touchMap.ServiceItems) {
            if (actionName != null && actionName.equals(item.Action)) {
                text = item.Text;
                break;
            }
        }

        return text;
    }

    /**
     * Called on a background thread by ClassifyQuestionTask. It makes a blocking GET and gives
     * null on any failure.
     */
    private SearchOutput classifyQuestion(String question, boolean isVoiceQuestion) {
        ServiceProxy service = new ServiceProxy(this, this.settings.getContext(), this.clientKey, this.settings.getConnectionTimeout(), this.settings.getSoTimeout());
        try {
            JavaScriptSerializer serializer = new JavaScriptSerializer();
            try {
                // The text is URL-encoded as UTF-8. For example, blood pressure becomes
                // blood+pressure, followed by inputtype=speech or inputtype=text.
                String serviceUrl = this.settings.getUrl() + "/simple?text="
                        + URLEncoder.encode(question, "UTF-8") + "&inputtype="
                        + (isVoiceQuestion ? "speech" : "text");
                Log.d("T3 Search URL", serviceUrl);

                String returnData = service.webGet(serviceUrl);
                return serializer.deserialize(SearchOutput.class, returnData);
            } catch (Exception e) {
                if (e.getMessage() != null)
                    Log.e("Classifier error", e.getMessage());
                // Returning from inside try still runs the outer finally, so the proxy is closed
                // on success and failure.
                return null;
            }

        } finally {
            service.close();
        }
    }

    /**
     * Classifies the question in the background and stores the phrase. Overlapping calls are
     * refused through inProgress.
     */
    private void processQuestion(final String typedText, final boolean isVoiceRequest) {
        // If an operation is currently executing or no text was given,
        // skip the search
        if (this.inProgress || typedText == null
                || typedText.trim().length() == 0)
            return;

        Handler dynamicMenuHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    Bundle resultBundle = msg.getData();
                    Serializable classificationObject = resultBundle
                            .getSerializable(CLASSIFICATION_OUTPUT);

                    // A null entry means classifyQuestion failed, because the task leaves the key
                    // out of the bundle in that case.
                    if(classificationObject == null) {
                        MenuActivityClone.this
                                .displayWarning("There was a problem connecting to the SmartCare services. Make sure you are connected to the internet.");
                        MenuActivityClone.this.inProgress = false;
                    } else if (!(classificationObject instanceof SearchOutput)) {
                        MenuActivityClone.this
                                .displayWarning("An unexpected response was received from the SmartCare services. Make sure you are on a network with public internet access.");
                        MenuActivityClone.this.inProgress = false;
                    } else {
                        SearchOutput classification = (SearchOutput) classificationObject;
                        MenuActivityClone.this.searchPhrase = typedText
                                .trim();

                        // Results is read only for its length. With zero matches or more,
                        // inProgress is reset and nothing is selected.
                        int matchCount = classification.Results.length;
                        if (matchCount == 0) {
                            MenuActivityClone.this.inProgress = false;
                            return;
                        }
                        MenuActivityClone.this.inProgress = false;
                    }
                } catch (Throwable e) {
                    MenuActivityClone.this.inProgress = false;
                    throw e;
                }

            }
        };

        // Set before the task starts, so a second question arriving before the handler runs is
        // skipped.
        this.inProgress = true;

        // Local classes capture typedText, isVoiceRequest and the handler, which is why those are
        // final.
        class ClassifyQuestionTask extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... params) {
                SearchOutput classification = MenuActivityClone.this
                        .classifyQuestion(typedText, isVoiceRequest);

                Bundle resultBundle = new Bundle();
                if (classification != null)
                    resultBundle.putSerializable(CLASSIFICATION_OUTPUT,
                            classification);

                Message message = new Message();
                message.setData(resultBundle);

                dynamicMenuHandler.sendMessage(message);
                return null;
            }
        }

        new ClassifyQuestionTask().execute();
    }

    /**
     * Completes the activity.
     *
     * @param actionToReturn
     *            The action that has been selected(or null if none have been
     *            chosen)
     * @param queryResults
     *            The query values to return with the action
     * @param returnToNotifications
     *            Whether the notifications should be launched afterwards
     * @param actionGuid
     *            The search id of the selected action
     */
    private void completeActivity(Action actionToReturn, QueryResult[] queryResults,
                                  boolean returnToNotifications, UUID actionGuid) {
        // A null action or a blank name only shows a warning, and the activity stays open.
        if (actionToReturn != null && actionToReturn.Name != null
                && actionToReturn.Name.trim().length() != 0) {
            this.inProgress = true;
            try {
                ArrayList<ActionResult> actionsToReturn = new ArrayList<ActionResult>();
                String actionText = this
                        .getActionConfirmationText(actionToReturn.Name);
                HashMap<String, String> actionAttributes = new HashMap<String, String>();

                // Only query results whose key is among the action's QueryTerms are returned. For
                // terms [date] and results {date=today, foo=bar}, the attributes are {date=today}.
                // A repeated key keeps its last value.
                List<String> definedQueryAttributes = Arrays
                        .asList(this.getActionQueryAttributes(actionToReturn.Name));

                // Add completed query Attributes
                for (QueryResult queryAttr : queryResults) {
                    if (queryAttr.Key != null
                            && definedQueryAttributes.contains(queryAttr.Key))
                        actionAttributes.put(queryAttr.Key, queryAttr.Value);
                }
                ActionResult result = new ActionResult(actionToReturn,
                        actionText, actionAttributes, actionGuid);
                actionsToReturn.add(result);

                Intent returnedIntent = new Intent();
                returnedIntent.putParcelableArrayListExtra(
                        "com.tornetia.smartcare.android.t3.RESULTS",
                        actionsToReturn);

                // The search phrase goes with the result only when a classification set it and no
                // populateMenu has cleared it since.
                if (this.searchPhrase != null
                        && this.searchPhrase.trim().length() > 0)
                    returnedIntent
                            .putExtra(
                                    "com.tornetia.smartcare.android.t3.search_phrase",
                                    this.searchPhrase);
                if (returnToNotifications)
                    returnedIntent
                            .putExtra(
                                    "com.tornetia.smartcare.android.t3.launch_notifications",
                                    true);

                // The single ActionResult, with its optional phrase and notification flag, goes
                // back to the caller, and the activity finishes without animation.
                this.setResult(RESULT_OK, returnedIntent);
                this.finish();
                this.overridePendingTransition(0, 0);
            } finally {
                this.inProgress = false;
            }
        } else {
            this.displayWarning("The action could not be launched.");
        }
    }

    private boolean launchStartupActionIfNecessary() {
        boolean handled = false;
        // Check the passed Action result
        Serializable serializedAction = this.getIntent()
                .getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS");
        if (serializedAction != null) {
            // The Serializable RESULTS extra is cast to Action. Its name is looked up in the touch
            // map, and when no action matches, false is returned and nothing launches.
            Action action = (Action) serializedAction;
            if (action != null && action.Name != null
                    && action.Name.length() > 0) {
                Action actionToLaunch = this.getActionFromName(action.Name);
                if (actionToLaunch == null)
                    return handled;

                // Constants from the intent come first. The touch map action's constants are then
                // added only when their names are not yet listed.
                ArrayList<String> constantNames = new ArrayList<String>();
                if (action.Constants != null) {
                    ArrayList<Constant> constants = new ArrayList<Constant>();
                    for (Constant constant : action.Constants) {
                        constantNames.add(constant.Name);
                        constants.add(constant);
                    }

                    if (actionToLaunch.Constants != null)
                        for (Constant constant : actionToLaunch.Constants)
                            if (!constantNames.contains(constant.Name))
                                constants.add(constant);

                    actionToLaunch.Constants = new Constant[constants.size()];
                    actionToLaunch.Constants = constants
                            .toArray(actionToLaunch.Constants);
                }
                // When the intent action has Variables, the map action keeps only the variables
                // not already given as constants. For intent constants {id} and map variables [id,
                // date], that leaves [date].
                if (action.Variables != null) {
                    ArrayList<String> variables = new ArrayList<String>();
                    if (actionToLaunch.Variables != null)
                        for (String variable : actionToLaunch.Variables)
                            if (!constantNames.contains(variable))
                                variables.add(variable);

                    actionToLaunch.Variables = new String[variables.size()];
                    actionToLaunch.Variables = variables
                            .toArray(actionToLaunch.Variables);
                }

                if (actionToLaunch != null) {
                    // true tells the caller that the activity has been completed, so it must not
                    // fall back to the default selection.
                    handled = true;
                    this.completeActivity(
                            actionToLaunch,
                            new QueryResult[0],
                            this.getIntent()
                                    .getBooleanExtra(
                                            "com.tornetia.smartcare.android.t3.launch_notifications",
                                            false), null);
                }
            }
        }

        return handled;
    }

    /**
     * Returns false while touchMap is still being fetched; the touch-map handler calls it again
     * once the map has loaded. The parent is matched case-insensitively, unlike populateMenu's
     * child match.
     */
    private boolean gotoParentMenuIfNecessary() {
        boolean handled = false;
        String parentAction = this.getIntent().getStringExtra(
                "com.tornetia.smartcare.android.t3.PARENT_MENU");

        // Without the PARENT_MENU extra or a loaded map, or when no item matches, this returns
        // false and the caller goes on with its default choice.
        if (parentAction != null && this.touchMap != null) {
            ServiceItem parent = null;
            for (ServiceItem item : this.touchMap.ServiceItems) {
                if (item != null && item.Action != null
                        && item.Action.equalsIgnoreCase(parentAction)) {
                    parent = item;
                    break;
                }
            }

            if (parent != null) {
                handled = true;
                this.populateMenu(parent);
            }
        }

        return handled;

    }

    /**
     * Receives connectivity broadcasts while registered. Each one starts a check that runs after
     * the offline timeout.
     */
    private class ConnectionListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            new ConnectivityTask(false).execute();
        }
    }

    private class NotificationHandlerTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<Notification> notifications;
            Bundle resultBundle = new Bundle();
            // Online it fetches from the service through NotificationRetriever. Offline it reads
            // the offline notifications instead.
            if(ConnectivityHelper.isOnline(MenuActivityClone.this))
                notifications = NotificationRetriever.getNotifications(MenuActivityClone.this,true);
            else
                notifications = NotificationRetriever.getOfflineNotifications(MenuActivityClone.this);
            // A null result sends no message, so the stored notifications stay as they were.
            if (notifications != null){
                resultBundle.putSerializable("com.tornetia.smartcare.android.t3.notification_data",
                        notifications);
                Message message = new Message();
                message.setData(resultBundle);
                notificationHandler.sendMessage(message);
            }
            return null;
        }
    }

    /**
     * Runs on the thread pool, called from the poller, which blocks on get() for the answer.
     */
    class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        private boolean isAppOnForeground(Context context) {
            boolean foreground = false;
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                    .getRunningAppProcesses();
            // With no process list the app counts as not in the foreground, and the poller chain
            // stops.
            if (appProcesses == null) {
                return foreground;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Foreground means a running process named exactly like the package with
                // IMPORTANCE_FOREGROUND.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    foreground = true;
                    break;
                }
            }
            return foreground;
        }
    }

    /**
     * Detects connectivity transitions against hasConnectivity and reports them to
     * connectivityHandler. With polling set, it also reposts the next poll.
     */
    class ConnectivityTask extends AsyncTask<Void,Void,Void>{
        boolean setupPolling = false;

        protected ConnectivityTask(boolean setupPolling){
            this.setupPolling = setupPolling;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Bundle resultBundle = new Bundle();
            // Broadcast-triggered checks wait settings.getOfflineTimeout() ms first. While one
            // sleeps, other execute() tasks queue behind it on the serial executor.
            if(!setupPolling){
                try {
                    Thread.sleep(settings.getOfflineTimeout());
                } catch (InterruptedException e) {}
            }

            // Only transitions are reported. For example, previously online and now offline gives
            // CONNECTIVITY_LOST, and an unchanged state sends an empty bundle.
            if(hasConnectivity) {
                if (!ConnectivityHelper.isOnline(MenuActivityClone.this)) {
                    hasConnectivity = false;
                    resultBundle.putInt(CONNECTIVITY_OUTPUT, CONNECTIVITY_LOST);
                }
            } else if (ConnectivityHelper.isOnline(MenuActivityClone.this)) {
                hasConnectivity = true;
                resultBundle.putInt(CONNECTIVITY_OUTPUT, CONNECTIVITY_GAINED);
            }

            Message message = new Message();
            message.setData(resultBundle);
            // A message is sent on every run. connectivityHandler treats an empty bundle as
            // unchanged and does nothing.
            connectivityHandler.sendMessage(message);

            // Posting to the main-thread handler from this background thread schedules the next
            // poll in 30000 ms, which keeps the chain going until a foreground check fails or
            // onDestroy removes it.
            if(setupPolling)
                connectivityPollerHandler.postDelayed(connectivityPoller, 30000);

            return null;
        }
    }

}
