/*
 * Runs the main menu screen. It builds its whole view tree in code, loads a tree of service items
 * and actions (the touch map) from the intent, a one-day cache, the network or an offline source,
 * and lets the user browse that tree, type or speak a question, or pick a row. Choosing a tree
 * row, a search result, a startup action or the pay-now launch ends in completeActivity, which
 * packs the action, its confirmation text and filtered query values into the result intent and
 * finishes. State shared across methods includes touchMap, the parentMenuItems stack of opened
 * groups, the inProgress flag that blocks new requests while one runs, and hasConnectivity, which
 * a broadcast receiver, a static 30-second poller and ConnectivityTask keep current. AsyncTasks
 * and a Timer do the network work off the UI thread and hand results to Handlers, which redraw the
 * menu, the notification count and the online or offline mode.
 */
package com.tornetia.smartcare.android.t3;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornetia.smartcare.android.t3.helpers.CacheHelper;
import com.tornetia.smartcare.android.t3.helpers.ClassHelper;
import com.tornetia.smartcare.android.t3.helpers.ClientKeyHelper;
import com.tornetia.smartcare.android.t3.helpers.ConnectivityHelper;
import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.ImageLoader;
import com.tornetia.smartcare.android.t3.helpers.JavaScriptSerializer;
import com.tornetia.smartcare.android.t3.helpers.LoggingUtility;
import com.tornetia.smartcare.android.t3.helpers.NotificationRetriever;
import com.tornetia.smartcare.android.t3.helpers.ObjectSerializer;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.ServiceProxy;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.SwipeDetector;
import com.tornetia.smartcare.android.t3.helpers.TouchMapAdapter;
import com.tornetia.smartcare.android.t3.helpers.TouchMapHelper;
import com.tornetia.smartcare.android.t3.models.Action;
import com.tornetia.smartcare.android.t3.models.ActionResult;
import com.tornetia.smartcare.android.t3.models.Constant;
import com.tornetia.smartcare.android.t3.models.History;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.Notification;
import com.tornetia.smartcare.android.t3.models.QueryResult;
import com.tornetia.smartcare.android.t3.models.SearchOutput;
import com.tornetia.smartcare.android.t3.models.SearchResult;
import com.tornetia.smartcare.android.t3.models.ServiceItem;
import com.tornetia.smartcare.android.t3.models.TouchMap;
import com.tornetia.smartcare.android.t3.models.UserToken;
import com.tornetia.smartcare.android.t3.views.ResizableRelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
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

/**
 * Also serves as the OnKeyListener for both the root layout and the search text field; onKey tells
 * the two apart by view id.
 */
public class MenuActivity extends Activity implements OnKeyListener {
	
	private final String TAG = LoggingUtility.getTagFromObject(this);
	private LoggingUtility logger = new LoggingUtility(TAG);
	
	/**
	 * Seed for the IdGenerator in the constructor, which draws all fourteen view ids below from it
	 * one after another; RelativeLayout rules such as BELOW and LEFT_OF find siblings by these
	 * ids, so two views must never share one.
	 */
	public static final int ACTIVITY_ID_SEED = 7100001;
	
	/**
	 * Boolean extra read by getLaunchPayNow: when set, onCreate hides the layout and populateMenu
	 * launches the Bill_Pay_Direct action in place of drawing the list.
	 */
	public static final String LAUNCH_PAYNOW = "com.tornetia.smartcare.pay_now";
	
	/**
	 * Request codes matched in onActivityResult, which picks its branch by request code alone and
	 * checks T3Intent.REQUEST_CODE last, so every code it tests must stay distinct.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private static final int HISTORY_REQUEST_CODE = 2468;
	private static final int NOTIFICATION_REQUEST_CODE = 3702;
	/**
	 * Milliseconds for the slide that plays when moving one level into or out of the menu tree.
	 */
	private static final long MENUBAR_ANIMATION_DURATION = 100;
	
	/**
	 * Keys inside the t3previousBanner preferences: the click URL and the Base64 PNG of the last
	 * fetched banner, which displayBanner shows at once on the next start.
	 */
	private static final String BANNER_URL_KEY = "url";
	private static final String BANNER_BITMAP_KEY = "bitmap";
	/**
	 * Used in onCreate as the delay, in milliseconds, before the remote banner fetch begins; the
	 * cached or default banner shows until then.
	 */
	private static final int BANNER_LOAD_TIMEOUT = 5000; // 5 seconds
	
	/**
	 * Result code set when the user dismisses the fatal error dialog.
	 */
	private static final int RESULT_FINISHED = 999;
	/**
	 * addHistory trims the saved list so that, after the newest record goes in at the front, it
	 * holds at most this many entries.
	 */
	private static final int MAX_HISTORY_SIZE = 50;
	
	/**
	 * Assigned once in the constructor; the layout rules built in onCreate refer to sibling views
	 * by these values.
	 */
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
	 * Bundle keys carried in Messages from background tasks to the Handlers that run on the UI
	 * thread.
	 */
	private static final String TOUCHMAP_OUTPUT = "com.tornetia.smartcare.android.t3.touchmap_output";
	private static final String TOUCHMAP_ERROR = "com.tornetia.smartcare.android.t3.touchmap_error";
	private static final String CLASSIFICATION_OUTPUT = "com.tornetia.smartcare.android.t3.classification_output";	
	private static final String CONNECTIVITY_OUTPUT = "com.tornetia.smartcare.android.t3.connectivity_output";	
	
	/**
	 * States sent under CONNECTIVITY_OUTPUT; ConnectivityTask omits the key when nothing changed,
	 * and connectivityHandler reads a missing key as CONNECTIVITY_UNCHANGED.
	 */
	private static final int CONNECTIVITY_LOST = -1;
	private static final int CONNECTIVITY_UNCHANGED = 0;
	private static final int CONNECTIVITY_GAINED = 1;
	
	/**
	 * Static, so shared by every instance in the process: set after the poller runs in the
	 * foreground and cleared in onDestroy; onCreate schedules a new chain only while it is false.
	 */
	private static boolean connectivityPollerSet = false;
	
	/**
	 * Replaced by each onCreate; ConnectivityTask reposts whichever runnable is stored here at
	 * that moment, and onDestroy removes that same one.
	 */
	private static Handler connectivityPollerHandler;
	private static Runnable connectivityPoller;
	
	/**
	 * Groups the user has opened, deepest on top; populateMenu pushes, populateParentMenu pops,
	 * and the root, search-result and no-result lists clear it.
	 */
	private final Stack<ServiceItem> parentMenuItems = new Stack<ServiceItem>();
	
	/**
	 * Null until loaded from the intent, the cache, the network or the offline source; several
	 * lookups below iterate its ServiceItems directly.
	 */
	private TouchMap touchMap;
	private IntentData settings;
	private UUID clientKey;
	/**
	 * Set while a click, question or launch is being handled; onMenuClicked, processQuestion,
	 * gotoParentMenu and the notification bar do nothing while it is true.
	 */
	private boolean inProgress;
	/**
	 * Trimmed text of the last question that got a response; populateMenu resets it, and
	 * completeActivity adds it to the result intent when present.
	 */
	private String searchPhrase;
	
	private ResizableRelativeLayout mainLayout;
	private Button homeButton;
	
	private ImageButton menuButton;
	private View separator1;
	private RelativeLayout searchBarLayout;
	private ImageButton talkControl;
	private EditText typeControl;
	private ImageView parentMenuControl;
	private RelativeLayout menuBarLayout;
	private ImageView closeMenuControl;
	private TextView menuBarText;
	private LinearLayout menuLayout;
	private ListView menuList;
	private LinearLayout waitLayout;
	private TextView offlineBar;
	private ImageButton banner;
	private View bannerSeparator;	
	private ImageView offlineBarIcon;
	/**
	 * Created only when the notification bar is built; setUpNotifications checks it, so the timer
	 * never runs without a label to update.
	 */
	private TextView notificatonNumber;	
	/**
	 * Non-null once setUpNotifications has created a timer; it only creates one while this is
	 * null, and onPause and a lost connection cancel it and set it back to null.
	 */
	private Timer notificationTimer;	
	private TimerTask notificationTask;
		
	/**
	 * Time in milliseconds of construction, the last pause or the last resume; onResume compares
	 * the current time against it to detect a long absence.
	 */
	protected long last_login_time;

	private ConnectionListener listener;
	/**
	 * Search icon cached by getHintImage, so later calls reuse the same drawable and its bounds.
	 */
	private Drawable hintDrawable;
	/**
	 * Current online state; written on the UI thread by initializeOperationMode and on a
	 * background thread by ConnectivityTask, and read by progressOff, setBannerVisibility and
	 * setUpNotifications.
	 */
	private boolean hasConnectivity;
	
	public MenuActivity()
	{
		// Ids are taken in a fixed order from one generator, so each final id field holds its own
		// value before onCreate builds the views that use them.
		IdGenerator idGenerator = new IdGenerator(ACTIVITY_ID_SEED);
		LAYOUT_ID = idGenerator.getId();
		TITLE_ID = idGenerator.getId();
		SEPARATOR1_ID = idGenerator.getId();
		BANNER_SEPARATOR_ID = idGenerator.getId();
		SEPARATOR2_ID = idGenerator.getId();
		SEPARATOR3_ID = idGenerator.getId();
		SEARCHBAR_ID = idGenerator.getId();
		TALK_ID = idGenerator.getId();
		TYPE_ID = idGenerator.getId();
		MENUBAR_ID = idGenerator.getId();
		NOTIFICATION_LAYOUT_ID = idGenerator.getId();
		BANNER_ID = idGenerator.getId();
		OFFLINE_BAR_ID = idGenerator.getId();
		OFFLINE_BAR_ICON = idGenerator.getId();
		
		// Starts the absence clock, so the first onResume sees a fresh timestamp.
		last_login_time = System.currentTimeMillis();
	}
	
	// On screens larger than "large", open the options menu with the screen layout temporarily set to large
	@Override
	public void openOptionsMenu() {
		
		Configuration config = getResources().getConfiguration();
		
		// Older platforms, and screens whose size bits are large or smaller, take the normal path
		// unchanged.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			
			super.openOptionsMenu();
			
		}
		else {
			
			int originalScreenLayout = config.screenLayout;
			
			// The shared Configuration is changed in place: this replaces every bit of
			// screenLayout, not only the size, and the saved value is put back as soon as the menu
			// call returns.
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			
			super.openOptionsMenu();
			
			config.screenLayout = originalScreenLayout;			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Registered before anything else and unregistered in onDestroy; every connectivity
		// broadcast starts a ConnectivityTask that does not poll.
		listener = new ConnectionListener();
		registerReceiver(listener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		clientKey = ClientKeyHelper.getOrGenerateKey(this);
		// Settings drive nearly every colour, text and visibility choice below, so they must be
		// loaded first.
		settings = SettingsHelper.get(this);

		PixelConverter pixelConverter = new PixelConverter(this);
		
		// Set flexible layout
		mainLayout = new ResizableRelativeLayout(this);
		mainLayout.setId(LAYOUT_ID);
		
		// A drawable id of 0 means none is configured, so the plain background colour is used;
		// waitLayout repeats the same choice so the loading view matches.
		if (settings.getBackgroundDrawableId() != 0) {
			mainLayout.setBackgroundDrawable(getResources().getDrawable(settings.getBackgroundDrawableId()));
		}
		else {
			mainLayout.setBackgroundColor(settings.getBackgroundColor());
		}
		
		mainLayout.setFocusable(true);
		mainLayout.setFocusableInTouchMode(true);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));		
		
		mainLayout.setOnKeyListener(this);
		
		// Set Title
		TextView title = new TextView(this);
		title.setId(TITLE_ID);

		// The first two entries become the top and bottom colours of a vertical gradient.
		int primaryColor [] = settings.getPrimaryColor();		
		title.setBackgroundDrawable(new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {
						primaryColor[0],
						primaryColor[1]
				}
		));							
		
		title.setTextColor(settings.getPrimaryTextColor());
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
		title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		title.setText(settings.getTitle());
		title.setGravity(Gravity.CENTER);
		
		// Set flexible layout
		RelativeLayout.LayoutParams topBarLayoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, pixelConverter.toUnscaled(38));
		
		topBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		mainLayout.addView(title, topBarLayoutParams);		
		
		// Set Home Button
		homeButton = new Button(this);
		homeButton.setTextColor(settings.getTopBarButtonTextColor());
		homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);		
		homeButton.setText("Home");
		homeButton.setWidth(pixelConverter.toUnscaled(65));
		// Multiply blends the configured colour into the platform button background without
		// replacing its shape.
		homeButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), PorterDuff.Mode.MULTIPLY));
		// Hidden at the root; populateMenu, populateDynamicMenu and populateNoResultMenu show it
		// whenever a sub-list is on screen.
		homeButton.setVisibility(View.GONE);
		
		// Set flexible layout
		RelativeLayout.LayoutParams homeButtonParams =
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, pixelConverter.toUnscaled(35));
		
		homeButtonParams.setMargins(3, 6, 0, 0);
		homeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		homeButtonParams.addRule(RelativeLayout.ALIGN_LEFT);		
		homeButton.setLayoutParams(homeButtonParams);
		
		homeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Null means root: the group stack is cleared and the top-level items are drawn.
				populateMenu(null);
				
			}
			
		});
		
		mainLayout.addView(homeButton, homeButtonParams);
		
		// Set Menu Button
		menuButton = new ImageButton(this);
		
		// Id 0 falls back to the bundled asset; if loading that fails, the button stays without an
		// image.
		if (settings.getMenuIconDrawableId() == 0)
		{
			try {
				menuButton.setImageDrawable(ImageLoader.load(this, "Menu-Icon.png"));
			}
			catch (IOException ex) {}
		}
		else {			
			menuButton.setImageDrawable(getResources().getDrawable(settings.getMenuIconDrawableId()));
		}
		
		menuButton.setVisibility(View.VISIBLE);		
		menuButton.setBackgroundColor(Color.TRANSPARENT);
		
		// Set flexible layout
		RelativeLayout.LayoutParams menuButtonParams =
				new RelativeLayout.LayoutParams(pixelConverter.toUnscaled(38), pixelConverter.toUnscaled(38));
		
		menuButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		menuButtonParams.setMargins(0, 0, 0, 0);
		menuButton.setLayoutParams(menuButtonParams);
		
		menuButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Calls the override above, which handles the options menu on screens larger than
				// large.
				openOptionsMenu();
				
			}
			
		});		
		
		mainLayout.addView(menuButton);		
		
		// Add separator
		separator1 = new View(this);
		separator1.setId(SEPARATOR1_ID);
		separator1.setBackgroundColor(settings.getSeparatorColor());
		
		// Set flexible layout; without the default height flag the separator is a 1-pixel rule
		RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
		
		if (settings.isDefaultHeightSet()) {
			
			// Replaces the 1-pixel params with the configured height; the BELOW rule is added
			// afterwards, so it applies to whichever params are kept.
			separatorParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, settings.getSeparatorHeight());
			
		}
		
		separatorParams.addRule(RelativeLayout.BELOW, TITLE_ID);
		
		mainLayout.addView(separator1, separatorParams);	
		
		// Set item to display when offline (no connectivity)
		offlineBar = new TextView(this);
		offlineBar.setId(OFFLINE_BAR_ID);
		offlineBar.setTextColor(Color.WHITE);
		offlineBar.setBackgroundColor(Color.RED);
		offlineBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
		
		// The short text pairs with the warning icon, which is only added to the layout under the
		// same flag further down.
		if (settings.isOfflineBarCustomize()) {
			
			offlineBar.setText("You are not connected to the internet.");
		}
		else {
			
			offlineBar.setText("You don't have a network connection right now.\nBut we can still help in a few ways:");
		}		
		
		offlineBar.setGravity(Gravity.CENTER);
		offlineBar.setVisibility(View.GONE);
		
		// Set flexible layout
		RelativeLayout.LayoutParams offlineBarLayoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, pixelConverter.toUnscaled(34));
		
		// The offline bar and its icon sit just under the title separator; the banner, or the
		// search bar when there is no banner, is placed below the offline bar.
		offlineBarLayoutParams.addRule(RelativeLayout.BELOW, SEPARATOR1_ID);
		offlineBar.setLayoutParams(offlineBarLayoutParams);
		mainLayout.addView(offlineBar);		

		offlineBarIcon = new ImageView(this);
		offlineBarIcon.setId(OFFLINE_BAR_ICON);
		
		try {
			
			offlineBarIcon.setImageDrawable(ImageLoader.load(this, "warning.png"));
			offlineBarIcon.setBackgroundColor(Color.TRANSPARENT);
			
		} catch (IOException ex) {}
		
		offlineBarIcon.setPadding(8, 4, 4, 4);
		
		RelativeLayout.LayoutParams warningImageLayoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		warningImageLayoutParams.addRule(RelativeLayout.BELOW, SEPARATOR1_ID);
		warningImageLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, OFFLINE_BAR_ID);
				
		offlineBarIcon.setLayoutParams(warningImageLayoutParams);
		
		if (settings.isOfflineBarCustomize()) {
			
			mainLayout.addView(offlineBarIcon);
		}
		
		// Must run before the search bar params are built, because its result decides whether the
		// search bar hangs below the banner separator or directly below the offline bar.
		boolean bannerLoaded = displayBanner(BANNER_LOAD_TIMEOUT);		
		
		// Set search bar layout
		searchBarLayout = new RelativeLayout(this);
		searchBarLayout.setId(SEARCHBAR_ID);
		
		// Without the coloured flag a fixed light-grey gradient is used; with it, the first two
		// menu colours.
		if (!settings.isSearchBarColored()) {
			
			searchBarLayout.setBackgroundDrawable(new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] {
							0xFFF5F5F5,
							0xFFBDBDBD
					}
			));						
		}
		else {
			
			int menuBarColor [] = settings.getMenuColor();
			
			searchBarLayout.setBackgroundDrawable(new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] {
							menuBarColor[0],
							menuBarColor[1]
					}
			));						
		}		
		
	    searchBarLayout.setPadding(8, 4, 8, 4);
		
	    // Set flexible layout
		RelativeLayout.LayoutParams searchBarLayoutParams =
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);		
		
		// BANNER_SEPARATOR_ID only exists in the layout when displayBanner got through every step,
		// so the rule must follow its return value.
		if (bannerLoaded)
			searchBarLayoutParams.addRule(RelativeLayout.BELOW, BANNER_SEPARATOR_ID);
		else
			searchBarLayoutParams.addRule(RelativeLayout.BELOW, OFFLINE_BAR_ID);
		
		// Add talk control to search bar
		talkControl = new ImageButton(this);
		talkControl.setId(TALK_ID);
		talkControl.setFocusable(true);
		talkControl.setScaleType(ScaleType.FIT_CENTER);
		
		try {
			
			talkControl.setImageDrawable(ImageLoader.load(this, "ic_btn_speak_now.png"));
			talkControl.setBackgroundColor(Color.TRANSPARENT);
			
		} catch (IOException ex) {}
		
		talkControl.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {				
				
				startVoiceRecognitionActivity();
			}
		});
		
		typeControl = new EditText(this);
		typeControl.setId(TYPE_ID);
		typeControl.setSingleLine();
		typeControl.setFocusable(true);
		// Shows a Go action on the soft keyboard; Enter from a hardware keyboard is handled in
		// onKey.
		typeControl.setImeOptions(EditorInfo.IME_ACTION_GO);		
		
		Drawable hintImage = getHintImage();		
		// setCompoundDrawables draws nothing unless the drawable has bounds, which getHintImage
		// sets when it loads the icon.
		typeControl.setCompoundDrawables(hintImage, null, null, null);		
		
		typeControl.setCompoundDrawablePadding(10);
		typeControl.setHint(settings.getTypeControlHint());
		// Enter in this field submits the typed question through onKey.
		typeControl.setOnKeyListener(this);
		
		// Add talk control
	    RelativeLayout.LayoutParams talkControlParams = 
	    		new RelativeLayout.LayoutParams(pixelConverter.toUnscaled(50), LayoutParams.WRAP_CONTENT);
	    
	    talkControlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    // The talk button is pinned to the right edge and to the text field's bottom, and the
	    // field stretches from the left edge up to it.
	    talkControlParams.addRule(RelativeLayout.ALIGN_BOTTOM, TYPE_ID);
	    searchBarLayout.addView(talkControl, talkControlParams);
	    
	    // Add typing control
	    RelativeLayout.LayoutParams typeControlParams =
	    		new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    
	    typeControlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    typeControlParams.addRule(RelativeLayout.LEFT_OF, TALK_ID);
	    searchBarLayout.addView(typeControl, typeControlParams);
	    
	    // Add a separator below search bar layout
	    View separator2 = new View(this);
	    separator2.setId(SEPARATOR2_ID);
	    separator2.setBackgroundColor(settings.getSeparatorColor());
	    
	    // Set flexible layout
	    RelativeLayout.LayoutParams separator2Params =
	    		new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
	    
	    separator2Params.addRule(RelativeLayout.BELOW, SEARCHBAR_ID);
	    
	    mainLayout.addView(separator2, separator2Params);
	    
	    // checks visibility settings
		if (!settings.isSearchBarVisible()) {
			
			searchBarLayout.setVisibility(View.GONE);
			separator1.setVisibility(View.GONE);
		}
		else if (!settings.isSpeakButtonVisible()) {
			
			talkControl.setVisibility(View.GONE);
		}
		
		// Set menu layout
		menuLayout = new LinearLayout(this);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		
		if (settings.getNotificationUrl() != null && settings.getNotificationUrl().trim().length() > 0 && settings.isNotificationBarVisible()) {
			
			// This bottom padding equals the 38-unit height of the notification bar, so the last
			// list rows are not hidden under it. It is applied under the same condition that adds
			// the bar.
			menuLayout.setPadding(0, 0, 0, pixelConverter.toUnscaled(38));
		}
		
		RelativeLayout.LayoutParams menuLayoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		menuLayoutParams.addRule(RelativeLayout.BELOW, SEPARATOR2_ID);		
		
		// Add menu bar layout
		menuBarLayout = new RelativeLayout(this);
		menuBarLayout.setId(MENUBAR_ID);
		
		// The menu bar uses the secondary colours, distinct from the title's primary ones.
		int menuBarColor [] = settings.getSecondaryColor();
		
		menuBarLayout.setBackgroundDrawable(new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {
						menuBarColor[0],
						menuBarColor[1]
				}
		));		
		// Stays hidden at the root; showMenuBar makes it visible for groups and result lists.
		menuBarLayout.setVisibility(View.GONE);

		RelativeLayout.LayoutParams menuBarParams =
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, pixelConverter.toUnscaled(38));
		
		// Add menu bar text
		menuBarText = new TextView(this);
		menuBarText.setTextColor(settings.getSecondaryTextColor());
		menuBarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);		
		menuBarText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		menuBarText.setPadding(10, 0, 0, 0);
		
		RelativeLayout.LayoutParams menuBarTextParams =
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);		
		
		menuBarTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		menuBarTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		menuBarLayout.addView(menuBarText, menuBarTextParams);
		
		// Add icon to signify parent menu
		parentMenuControl = new ImageView(this);
		parentMenuControl.setFocusable(true);
		parentMenuControl.setScaleType(ScaleType.FIT_CENTER);
		parentMenuControl.setPadding(10, 0, 18, 0);	
		
		try {
			
			parentMenuControl.setImageDrawable(ImageLoader.load(this, "ic_menu_back.png"));
			
		} catch (IOException ex) {}
		
		RelativeLayout.LayoutParams parentMenuControlParams =
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
		
		parentMenuControlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parentMenuControlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		menuBarLayout.addView(parentMenuControl, parentMenuControlParams);
		
		// Add x icon to signify no parent menu
		closeMenuControl = new ImageView(this);
		closeMenuControl.setFocusable(true);
		closeMenuControl.setScaleType(ScaleType.FIT_CENTER);
		closeMenuControl.setPadding(10, 0, 18, 0);
		closeMenuControl.setVisibility(View.GONE);
		
		try {
			
			closeMenuControl.setImageDrawable(ImageLoader.load(this, "ic_menu_close.png"));
			
		} catch (IOException ex) {}		
		
		RelativeLayout.LayoutParams closeMenuControlParams =
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
		
		closeMenuControlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeMenuControlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		menuBarLayout.addView(closeMenuControl, closeMenuControlParams);
		
		// Set menu bar click listener
		menuBarLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Focus and keyboard are cleared before the list changes, so the text field does
				// not keep input focus over a new list.
				resetFocus();
				hideKeyboard();
				gotoParentMenu();
				
			}
			
		});
		
		// Add a separator below menu bar
		View menuBarSeparator = new View(this);
		menuBarSeparator.setBackgroundColor(settings.getSeparatorColor());
		RelativeLayout.LayoutParams menuBarSeparatorParams =
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);

		menuBarSeparatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);		
		
		menuBarLayout.addView(menuBarSeparator, menuBarSeparatorParams);
		menuLayout.addView(menuBarLayout, menuBarParams);
		
		// Set list layout
		menuList = new ListView(this);
		menuList.setId(android.R.id.list);
		menuList.setItemsCanFocus(true);
		menuList.setBackgroundColor(settings.getMenuColor()[1]);
		menuList.setCacheColorHint(Color.TRANSPARENT);
		// A transparent cache colour hint and no scrolling cache let the list's own background
		// show while it scrolls.
		menuList.setScrollingCacheEnabled(false);
		menuList.setVerticalFadingEdgeEnabled(false);

		// modifies divider color
		if (settings.isMenuListDividerSolid()) {
			
			int dividerColors[] = {settings.getMenuColor()[1],
               				       settings.getSeparatorColor(),
               				       settings.getMenuColor()[1]
			};
			
			menuList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, dividerColors));
			menuList.setDividerHeight(1);
		}
		else {
			
			int dividerColors[] = {settings.getSeparatorColor(),
               				       settings.getSeparatorColor(),
               				       settings.getSeparatorColor()
			};			
			
			menuList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, dividerColors));
			menuList.setDividerHeight(1);
		}
		
		
		RelativeLayout.LayoutParams menuListParams =
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);		
		
		menuListParams.addRule(RelativeLayout.BELOW, MENUBAR_ID);
		
		mainLayout.setMenu(this.menuList);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Clears input focus and the keyboard before onMenuClicked either opens the row's
				// group or launches its action.
				resetFocus();
				hideKeyboard();			
				onMenuClicked(position);
			}
		});
 		    
		menuLayout.addView(menuList, menuListParams);
		// menuLayout goes in before the search bar and waitLayout, so those draw above it where
		// they overlap.
		mainLayout.addView(menuLayout, menuLayoutParams);		
		mainLayout.addView(searchBarLayout, searchBarLayoutParams);
		
		// Add a separator below search bar
		View separator3 = new View(this);
		separator3.setId(SEPARATOR3_ID);
		separator3.setBackgroundColor(settings.getSeparatorColor());
		RelativeLayout.LayoutParams separator3Params =
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
		
		separator3Params.addRule(RelativeLayout.BELOW, SEARCHBAR_ID);
	    mainLayout.addView(separator3, separator3Params);
	    
		// Add progress layout on top of main layout
		waitLayout = new LinearLayout(this);
		waitLayout.setOrientation(LinearLayout.VERTICAL);
		waitLayout.setGravity(Gravity.CENTER);
		waitLayout.setVisibility(View.GONE);	
			
		if (settings.getBackgroundDrawableId() != 0) {
			
			waitLayout.setBackgroundDrawable(getResources().getDrawable(settings.getBackgroundDrawableId()));
		}
		else {
			
			waitLayout.setBackgroundColor(settings.getBackgroundColor());
		}
		
		// The no-op click, long-click and touch handlers consume input on the loading view, so
		// taps do not reach the list underneath while a request runs.
		waitLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
			}
		});
		
		waitLayout.setOnLongClickListener(new OnLongClickListener() {
		
			public boolean onLongClick(View v) {
				return true;
			}	
		});
		
		waitLayout.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// Whenever the loading view loses focus it takes it back on the next loop pass, keeping
		// key presses away from the views behind it.
		waitLayout.setOnFocusChangeListener(new OnFocusChangeListener() {
					
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (hasFocus == false) {
					
					mainLayout.post(new Runnable() {

						public void run() {
							
							waitLayout.requestFocus();
						}
						
					});
				}			
			}			
		});
		
		// Set flexible layout
		RelativeLayout.LayoutParams waitLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Sits below the search bar area; progressOn hides the search bar while the loading view
		// shows.
		waitLayoutParams.addRule(RelativeLayout.BELOW, SEARCHBAR_ID);	
		
		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setEnabled(true);
		
	    LinearLayout.LayoutParams progressBarParams = 
	    		new LinearLayout.LayoutParams(pixelConverter.toUnscaled(75), pixelConverter.toUnscaled(75));
	    
		// Spacing between the spinner and the loading text.
		progressBarParams.bottomMargin = pixelConverter.toUnscaled(25);
		waitLayout.addView(progressBar, progressBarParams);		
		
		TextView progressText = new TextView(this);
		progressText.setGravity(Gravity.CENTER_HORIZONTAL);	
		progressText.setTextColor(settings.getBackgroundTextColor());
		progressText.setTextSize(14.0f);
		progressText.setLineSpacing(0, 1.2f);
		progressText.setPadding(pixelConverter.toUnscaled(25),
				0,
				pixelConverter.toUnscaled(25),
				0);
		
		progressText.setText("Loading...");
		
		LinearLayout.LayoutParams progressTextParams =
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		waitLayout.addView(progressText, progressTextParams);
		
		// Same three-part test as the list padding above, so the bar and the room left for it
		// appear together.
		if (settings.getNotificationUrl() != null && settings.getNotificationUrl().trim().length() > 0 && settings.isNotificationBarVisible()) {
			
			RelativeLayout notificationLayout = new RelativeLayout(this);
			notificationLayout.setId(NOTIFICATION_LAYOUT_ID);
			int notificationBarColor[] = settings.getNotificationBarColor();
			notificationLayout.setBackgroundDrawable(new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
							notificationBarColor[0],
							notificationBarColor[1]
					}));

			RelativeLayout.LayoutParams notificationLayoutParams =
					new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, pixelConverter.toUnscaled(38));		
			
			notificationLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			View notificationSeparator = new View(this);
			notificationSeparator.setBackgroundColor(settings.getSeparatorColor());
			RelativeLayout.LayoutParams notificationSeparatorParams =
					new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
			
			notificationSeparatorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);		
			notificationLayout.addView(notificationSeparator, notificationSeparatorParams);			

			TextView notificatonBar = new TextView(this);
			// The count label is placed left of this view by the same literal id, so both
			// must change together.
			notificatonBar.setId(5232322);
			notificatonBar.setTextColor(settings.getNotificationBarTextColor());
			notificatonBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			notificatonBar.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);			
			notificatonBar.setText("Notifications");			
			
			RelativeLayout.LayoutParams notificationTextParams = 
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			notificationTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
			notificationTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			notificatonBar.setLayoutParams(notificationTextParams);

			notificationLayout.addView(notificatonBar);
			
			notificatonNumber = new TextView(this);
			notificatonNumber.setTextColor(settings.getNotificationBarTextColor());
			notificatonNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);			
			// Starts from the count saved by the last fetch, so a number shows before the first
			// timer run.
			notificatonNumber.setText(getSavedNotificationCount());
			notificatonNumber.setTypeface(Typeface.DEFAULT_BOLD);
			
			RelativeLayout.LayoutParams notificatonNumberParams = 
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			notificatonNumberParams.addRule(RelativeLayout.CENTER_VERTICAL);
			notificatonNumberParams.addRule(RelativeLayout.LEFT_OF, 5232322);
			notificatonNumber.setLayoutParams(notificatonNumberParams);

			notificationLayout.addView(notificatonNumber);
			
			mainLayout.addView(notificationLayout, notificationLayoutParams);
			
			notificationLayout.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					
					// Launch Notifications Screen
					if (!inProgress && notificatonNumber.getText() != "No ") {
						
						// Nothing opens while a request is in progress; the chosen action comes
						// back under NOTIFICATION_REQUEST_CODE.
						Intent notificationIntent = new Intent(MenuActivity.this, NotificationActivity.class);
						MenuActivity.this.startActivityIfNeeded(notificationIntent, NOTIFICATION_REQUEST_CODE);
						MenuActivity.this.overridePendingTransition(settings.getPopupAnimationIds()[0], settings.getPopupAnimationIds()[1]);						
					}
				}				
			});
		}
		
		// Added last, so it draws over every earlier child when shown.
		mainLayout.addView(waitLayout, waitLayoutParams);		
		
		setContentView(mainLayout);		
		
		// Initialize online\offline mode
		initializeOperationMode();
		
		// Exit this method if a parent menu was requested and has been shown
		if (gotoParentMenuIfNecessary()) {
			
			// Leaving here skips notification setup, the connectivity poller and the pay-now
			// visibility choice for this start.
			return;
		}
		
		// Start Notification Task and Display Notifications
		if (settings.getNotificationUrl() != null && settings.getNotificationUrl().trim().length() > 0 && settings.isNotificationBarVisible()) {
			
			// The timer only starts when online and when no timer exists yet.
			setUpNotifications();
			
			// if we've come back from another activity that wants us to launch the notification screen, do so
			// otherwise, do nothing
			if (getIntent().getBooleanExtra("com.tornetia.smartcare.android.t3.launch_notifications", false) == true && getIntent().getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS") == null) {
				
				// Reached only when the launch flag is set and no action came in the RESULTS
				// extra; the screen opens with no transition animation.
				Intent notificationIntent = new Intent(MenuActivity.this, NotificationActivity.class);
				MenuActivity.this.startActivityIfNeeded(notificationIntent, NOTIFICATION_REQUEST_CODE);
				MenuActivity.this.overridePendingTransition(0,  0);						
			}			
		}
		
		// if we've already set up the poller to check for connectivity
		// do not set up the polling loop once again
				
		connectivityPollerHandler = new Handler();
		// A fresh handler and runnable overwrite the static ones on every onCreate, whether or not
		// a loop is already scheduled.
		connectivityPoller = new Runnable() {
			
			public void run() {
				
				boolean isForeground = true;
				
				try {
					
					// get() blocks the thread that runs the poller until the foreground check
					// finishes. The check runs on the thread pool, so it does not wait behind a
					// connectivity check sleeping on the serial executor. If the check is
					// interrupted or fails, isForeground stays true and connectivity is still polled.
					isForeground = new ForegroundCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext()).get();	
					
				} catch (InterruptedException e) {
					
					logger.logError(String.format("Could not load bitmap. Exception: %s", Log.getStackTraceString(e)));
					
				} catch (ExecutionException e) {
					
					logger.logError(String.format("Could not load bitmap. Exception: %s", Log.getStackTraceString(e)));
				}
				
				// Only in the foreground does the loop go on: ConnectivityTask checks at once and
				// reposts this runnable 30,000 ms later. In the background nothing reposts it, so
				// the chain ends while the flag keeps its value.
				if (isForeground) {
					
					new ConnectivityTask(true).execute();
					connectivityPollerSet = true;
				}
			}			
		};
		
		// poll for network connectivity every 30 seconds, IF we aren't already polling and we are in the foreground
		if (!connectivityPollerSet) {
			
			// connectivityPollerSet is static, so only the first instance whose poller has run
			// keeps the 30,000 ms loop alive. onDestroy stops the loop and resets it, so the next
			// onCreate schedules a new chain; until then later onCreate calls do not.
			connectivityPollerHandler.postDelayed(connectivityPoller, 30000);
		}
		
		// if we are launching to go "Pay Bill" immediately then hide the screen
		if (getLaunchPayNow()) {
			
			// progressOn, called by launchPayNow, makes the layout visible again to show the
			// loading view.
			mainLayout.setVisibility(View.INVISIBLE);
		}
		// but in the normal case we want the user to see us
		else {
		
			mainLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) 	{
		// Back goes to the parent menu while the menu bar is shown
		
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && menuBarLayout.getVisibility() == View.VISIBLE) {
	    	
	        if (gotoParentMenu()) {
	        	
	            return true;
	        }

	    }
	    
	    return super.onKeyDown(keyCode, event);
	}	
	
	public boolean onKey(View v, int keyCode, KeyEvent event) {		
		
		// Both the root layout and the search field use this listener; the id check sends Enter on
		// the field and D-pad keys elsewhere to separate branches.
		if (v.getId() == typeControl.getId()) {
			
			switch (event.getAction()) {
				
				case KeyEvent.ACTION_DOWN: {
				
					// Handle when enter is hit
					if (keyCode == KeyEvent.KEYCODE_ENTER) {					
					
						String typedText = typeControl.getText().toString().trim();
					
						if (typedText.length() > 0) {
						
							processQuestion(typedText, false);
						}
						
						hideKeyboard();	
						// Focus moves to the root layout on the next loop pass, after the key
						// event has finished.
						mainLayout.post(new Runnable() {
	
							public void run() {
								
								mainLayout.requestFocus();
							}
							
						});
						
						return true;
					}
				}

			}
		}
		else {

			switch (event.getAction()) {
			
				// When a D-pad key is pressed outside the search box
				// Place focus on the search box
				case KeyEvent.ACTION_DOWN: {
					
					// Any arrow key that reaches the root layout moves focus into the search field
					// and is consumed.
					if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) ||
							(keyCode == KeyEvent.KEYCODE_DPAD_UP)	||
							(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
							(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {					
						
						mainLayout.post(new Runnable() {
							
							public void run() {
								
								typeControl.requestFocus();	
							}
						});
						
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Items are added in a fixed order (history, settings, about, log out, help), each only
		// when its setting allows; every click listener returns false, and the method returns true
		// so the menu shows.
		if (settings.isHistoryVisible()) {
			
			MenuItem historyMenu = menu.add("Search History");
			
			try {
				
				historyMenu.setIcon(ImageLoader.load(this, "ic_menu_history.png"));
				
			} catch (IOException ex) {}
			
			historyMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				public boolean onMenuItemClick(MenuItem item) {
					
					// History entries are processed as questions, which need the service, so the
					// screen is not opened offline.
					if (!ConnectivityHelper.isOnline(MenuActivity.this)) {
						
						displayWarning("Your device is not connected to any network. This operation cannot continue.");
					}
					else {
						
						Intent historyIntent = new Intent(MenuActivity.this, HistoryActivity.class);
						MenuActivity.this.startActivityIfNeeded(historyIntent, HISTORY_REQUEST_CODE);
						MenuActivity.this.overridePendingTransition(settings.getPopupAnimationIds()[0], settings.getPopupAnimationIds()[1]);						
					}
					
					return false;
				}
			});								
		}
		
		String settingsClassName = settings.getSettingsClassName();
		
		if (settingsClassName != null && settingsClassName.trim().length() > 0) {
			
			// The settings screen class is looked up by name; a name that resolves to no class
			// adds no item.
			final Class<?> settingsClass = ClassHelper.getClassByName(settingsClassName);
		
			if (settingsClass != null) {
				
				MenuItem settingsItem = null;
				
				String settingsMenuName = settings.getSettingsMenuName();
				
				if (settingsMenuName != null && settingsMenuName.trim().length() > 0) {
					
					settingsItem = menu.add(settingsMenuName.trim());					
				}
				else {
				
					settingsItem = menu.add("Preferences");
				}
				
				try {
				
					settingsItem.setIcon(ImageLoader.load(this, "ic_menu_preferences.png"));
				
				} catch (IOException ex) {}
				
				settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					public boolean onMenuItemClick(MenuItem item) {
						
						Intent settingsIntent = new Intent(MenuActivity.this, settingsClass);
						// Started without a request code, so nothing comes back through
						// onActivityResult.
						MenuActivity.this.startActivity(settingsIntent);
						
						return false;
					}
				});
				
			}
		}
		
		if (settings.isAboutVisible()) {
			
			MenuItem aboutMenu = menu.add("About");
			
			try {
				
				aboutMenu.setIcon(ImageLoader.load(this, "ic_about.png"));
				
			} catch (IOException ex) {}			
			
			aboutMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				public boolean onMenuItemClick(MenuItem item) {
					
					String tempVersion = "unknown";

					try {
						
						tempVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						
					} catch (NameNotFoundException ex) {}
					
					final String version = tempVersion;
					
					String tempEnvironment = "unknown";
					
					// Each value falls back to unknown when it cannot be read: a missing package,
					// no context, or a URL that does not parse.
					if (settings.getContext() != null) {
						
						tempEnvironment = settings.getContext().getEnvironment();
					}
					
					final String environment = tempEnvironment;
					
					String tempHost = "unknown";
					
					try {
						
						URI t3uri = new URI(settings.getUrl());
						tempHost = t3uri.getHost();
						
					}
					catch (URISyntaxException ex) { }
					
					final String host = tempHost;
					
					String formattedYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
					
					// A four-digit year other than the fixed start year becomes a range: the start
					// year, a hyphen and the last two digits of the current year.
					if (formattedYear.length() == 4 && !formattedYear.equals("2011"))
						formattedYear = "2011-" + formattedYear.substring(2);
					
					final String thisYear = formattedYear;
					String aboutBody = null;
					
					if (!environment.equalsIgnoreCase("production")) {
						
						aboutBody = String.format("Powered by SmartCare Mobile (tm)\n\nVersion: %s\nEnvironment: %s\nT3 Host: %s\nDevice Token:\n%s\n\nCopyright (c) %s\nTorneTia, Inc.", version, environment, host, (settings.getDeviceToken() != null ? settings.getDeviceToken() : "N/A"), thisYear);
					}
					else {
						
						aboutBody = String.format("Powered by SmartCare Mobile (tm)\n\nVersion: %s\n\nCopyright (c) %s\nTorneTia, Inc.", version, thisYear);
					}
					
					PackageManager pm = getPackageManager();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);			
					builder.setIcon(pm.getApplicationIcon(getApplicationInfo()));
					builder.setTitle(pm.getApplicationLabel(getApplicationInfo()));
					builder.setMessage(aboutBody);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
							menuList.invalidateViews();
							
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
					
					return false;
				}
			});					
		}
		
		if (settings.isLogoutVisible()) {
			
			MenuItem logoutMenu = menu.add("Log Out");
			
			try {
				
				logoutMenu.setIcon(ImageLoader.load(this, "ic_logout.png"));
				
			} catch (IOException ex) {}	
		
			logoutMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				public boolean onMenuItemClick(MenuItem item) {
					
					// The cache is cleared before finishing with RESULT_FIRST_USER, the same code
					// used when the session ends in onResume and initializeOperationMode.
					CacheHelper.clearCache(getApplicationContext());
					MenuActivity.this.setResult(RESULT_FIRST_USER);
					MenuActivity.this.finish();
					MenuActivity.this.overridePendingTransition(0, 0);
					
					return false;
				}
			});				
		}

		if (settings.isHelpVisible()) {
		
			MenuItem helpMenu = menu.add("Help");
			
			try {
				
				helpMenu.setIcon(ImageLoader.load(this, "ic_help.png"));
				
			} catch (IOException ex) {}			
			
			helpMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				public boolean onMenuItemClick(MenuItem item) {
					
					// Hands the help request back to the caller through a result code instead of
					// opening a screen here.
					MenuActivity.this.setResult(T3Intent.RESULT_MENU_HELP);
					MenuActivity.this.finish();
					MenuActivity.this.overridePendingTransition(0, 0);
					
					return false;
				}
			});	
			
		}
		
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		// Banner visibility is reapplied and rows are redrawn for the new configuration.
		setBannerVisibility();
		
		menuList.invalidateViews();
		
		// When a hardware keyboard becomes available the search field takes focus, so typing goes
		// straight into it.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		
			mainLayout.post(new Runnable() {
				
				public void run() {
					
					typeControl.requestFocus();	
				}
			});			
		}
	}	
	
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
			
			if (resultCode == RESULT_OK) {
			
				// Recognisers return candidates best first, so only the first is used; it is shown
				// in the field and processed as speech input.
				ArrayList<?> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String speechResult = null;
	            
	            if (matches.size() > 0) {
	            	
	            	speechResult = (String)matches.get(0);	
	            	
	            	if (speechResult != null && speechResult.trim().length() > 0) {
			
	            		typeControl.setText(speechResult);
	            		processQuestion(speechResult, true);
	            	}
	            }
			}
		}
		else if (requestCode == HISTORY_REQUEST_CODE) {
			
			if (resultCode == RESULT_OK) {
				
				// The chosen history question is asked again as typed input, with the caret moved
				// to the end of the restored text.
				String actionName = data.getStringExtra("com.tornetia.smartcare.android.t3.RESULTS");
				
				if (actionName != null && actionName.trim().length() > 0) {
					
					menuList.invalidateViews();
					
					mainLayout.post(new Runnable() {

						public void run() {
							
							typeControl.requestFocus();							
						}
						
					});
					
					typeControl.setText(actionName);
					typeControl.setSelection(typeControl.getText().length());
					
					processQuestion(actionName, false);
					hideKeyboard();
				}
			} else if (resultCode == RESULT_FIRST_USER) {
				
				// This result code asks the question again with an empty search field and focus
				// cleared.
				String actionName = data.getStringExtra("com.tornetia.smartcare.android.t3.RESULTS");
				
				if (actionName != null && actionName.trim().length() > 0) {
					
					menuList.invalidateViews();
					typeControl.setText("");
					resetFocus();
					processQuestion(actionName, false);
					hideKeyboard();
				}
			}
		}
		else if (requestCode == NOTIFICATION_REQUEST_CODE) {
			
			if (resultCode == RESULT_OK) {
				
				Serializable serializedAction = data.getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS");					
				
				if (serializedAction != null && serializedAction instanceof Action) {
				
					Action action = (Action)serializedAction;
					
					// The notification names an action; the touch-map action of that name, matched
					// ignoring case, is what gets launched.
					Action actionToReturn = getActionFromName(action.Name);
					
					if (actionToReturn == null) {
					
						displayWarning("The action could not be launched.");
					}
					else {
						
						ArrayList<Constant> constantList = new ArrayList<Constant>();
						
						// Add constants from Notification
						if (action.Constants != null) {
							
							// Constants merge with the notification's values winning: notification
							// {A=1} and map {A=0, B=2} give A=1, then B=2.
							for (Constant constant :  action.Constants) {
								
								constantList.add(constant);
							}
						}
						
						// Add constants from Action defined in T3
						if (actionToReturn.Constants != null) {
							
							for (Constant constant :  actionToReturn.Constants) {
								
								boolean constantFound = false;
								
								for (Constant tempConstant : constantList) {
									
									if (tempConstant.Name.equals(constant.Name)) {
										
										constantFound = true;
										break;
									}
								}
								
								if (!constantFound) {
									
									constantList.add(constant);
								}
							}
						}
						
						// Take constants in action and put into previous list
						actionToReturn.Constants = constantList.toArray(new Constant[0]);						
						
						ArrayList<ActionResult> actions = new ArrayList<ActionResult>();	
						
						// No query values and no search guid, since the action came from a
						// notification rather than a search.
						actions.add(new ActionResult(
								actionToReturn,	
								getActionConfirmationText(action.Name), 
								new HashMap<String, String>(),
								null));
						
						// returns action to the calling activity
						Intent returnedIntent = new Intent();
						returnedIntent.putParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS", actions);
						setResult(RESULT_OK, returnedIntent);
						
						finish();
						overridePendingTransition(0, 0);						
					}
				}
			}
		}
		else if (requestCode == T3Intent.REQUEST_CODE) {
			
			// A result from a launched service screen is passed straight to this activity's
			// caller; any other result code is forwarded unchanged.
			if (resultCode == RESULT_OK) {
				
				// returns action to the calling activity
				Intent returnedIntent = new Intent();
				returnedIntent.putParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS", data.getParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS"));
				setResult(RESULT_OK, returnedIntent);
				finish();
				overridePendingTransition(0, 0);	
			}
			else {
				
				setResult(resultCode);
				finish();
				overridePendingTransition(0, 0);				
			}
		}		
	}
	
	// Stops the connectivity listener and forced offline mode
	@Override
	protected void onDestroy() {
		
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(listener);
		ConnectivityHelper.stopForcingOfflineMode();
		
		// Stops the connectivity poller, which holds this activity.
		if (connectivityPollerHandler != null) {
			
			connectivityPollerHandler.removeCallbacks(connectivityPoller);
			connectivityPollerSet = false;
		}
		
		super.onDestroy();
	}

	@Override	
	protected void onPause() {
		
		super.onPause();
		
		// Start of the absence window that onResume measures.
		last_login_time = System.currentTimeMillis();
		
		// Cancel notifications after application has been paused
		if (notificationTimer != null) {
						
			// Cancelled and set to null so that setUpNotifications in onResume can create a new
			// timer.
			notificationTimer.cancel();
			notificationTimer = null;
		}		
	}

	@Override
	protected void onResume() {
		
		super.onResume();	
		
		// One hour in milliseconds; doubled below, so an absence over 7,200,000 ms (for example 2
		// h 1 min) ends the session.
		long duration = 3600000L;
		
		// Return to login after two hours away
		if ((System.currentTimeMillis() - last_login_time) > (duration * 2)) {
		
			(new UserToken()).setUserName(null);				
			// Returns RESULT_FIRST_USER to the caller, as log out does; the rest of onResume still
			// runs after finish.
			setResult(RESULT_FIRST_USER);
			finish();
			overridePendingTransition(0, 0);
		}		
		
		// Set up notifications
		if (settings.getNotificationUrl() != null && settings.getNotificationUrl().trim().length() > 0 && settings.isNotificationBarVisible()) {
			
			setUpNotifications();
		}
		
		// Reset after the check, so the next absence is measured from now.
		last_login_time = System.currentTimeMillis();
		
		// Hides any loading view left over from before a child activity was started.
		progressOff();
	}	
	
	private Drawable getHintImage() {
		
		Drawable hintImage = null;
		
		// Loaded once and reused; a failed load leaves the cache null, so the next call tries
		// again.
		if (hintDrawable != null) {
			
			hintImage = hintDrawable;
		}
		else {
				
			try {
				
				hintDrawable = ImageLoader.load(this,  "ic_btn_search.png");
				
			} catch (IOException ex) { hintDrawable = null; }
			
			// Bounds are required for setCompoundDrawables to draw the icon.
			if (hintDrawable != null)
				hintDrawable.setBounds(0, 0, hintDrawable.getIntrinsicWidth(), hintDrawable.getIntrinsicHeight());
			
			hintImage = hintDrawable;
		}

		return hintImage;
	}
	
	private void initializeOperationMode() {
		
		if (ConnectivityHelper.isOnline(this))
		{
			hasConnectivity = true;			
			
			// Check for the existence of a TouchMap object in the intent
			try
			{
				// A map passed in the intent is taken first; missing extras or a wrong type leave
				// it null.
				touchMap = (TouchMap) getIntent().getExtras().getSerializable("com.tornetia.smartcare.android.t3.touchmap");
               
            } catch (Exception ex)
            {
            	touchMap = null;                
            }            
			
			offlineBar.setVisibility(View.GONE);
			
			if (settings.isSearchBarVisible())
				searchBarLayout.setVisibility(View.VISIBLE);
			
			// Exit menu and go to the login window
            if (settings.getContext().getUserId() == null)
            {
            	// Without a user id in the settings context, the menu clears the cache and closes
            	// straight back to the caller.
            	CacheHelper.clearCache(getApplicationContext());
            	setResult(RESULT_FIRST_USER);
				finish();
				overridePendingTransition(0, 0);
            }
		}
		else
		{
			hasConnectivity = false;
			
			// Offline, the map comes from TouchMapHelper's offline source and the search bar is
			// hidden, since searching needs the service.
			touchMap = TouchMapHelper.getOfflineTouchMap(settings);
			
			offlineBar.setVisibility(View.VISIBLE);
			
			if (settings.isSearchBarVisible())
				searchBarLayout.setVisibility(View.GONE);
		}
		
		// Runs on every mode change, so connectivityHandler and the touch-map error path get a
		// full refresh; firstRun is true, so the menu is redrawn or the startup action launched
		// each time.
		setBannerVisibility();
		initializeTouchMap(false, true);		
	}
	
	private boolean displayBanner(int delay) {

		// A banner is built when either a default image or a rotator URL is configured; the
		// rotator URL is only checked for null.
		boolean hasDefaultBanner = (settings.getDefaultBannerDrawableId() != 0) ? true : false;
		boolean hasBanner = false;
		boolean hasBannerUrl = (settings.getBannerRotatorUrl() != null) ? true : false;
		// Holds the last fetched banner image and click URL across starts.
		SharedPreferences sharedPrefs = getSharedPreferences("t3previousBanner", MODE_PRIVATE);
		
		if (hasDefaultBanner || hasBannerUrl) {
			
			try {
				
				LinearLayout bannerLayout = new LinearLayout(this);

				banner = new ImageButton(this);
				bannerLayout.setOrientation(LinearLayout.VERTICAL);
 				// Clears any default background, so only the configured colour, if any, shows.
 				bannerLayout.setBackgroundResource(0);	
                
            	// A colour of 0 means none is configured.
            	if (settings.getBannerBackgroundColor() != 0) {
            		
            		bannerLayout.setBackgroundColor(settings.getBannerBackgroundColor());
            		banner.setBackgroundColor(settings.getBannerBackgroundColor());
            	}
            	
				bannerLayout.setId(BANNER_ID);
				boolean loadDefault = true;
				
				if (hasBannerUrl) {

					// The last fetched banner is shown first; it is stored as Base64 text of PNG
					// bytes.
					String adBitmapData = sharedPrefs.getString(BANNER_BITMAP_KEY, null);
					
					if (adBitmapData != null) {
						
						try
						{
							// An empty decode or any exception falls back to the default banner.
							byte[] decodedByteBuffer = Base64.decode(adBitmapData, Base64.DEFAULT);
							
							if (decodedByteBuffer.length > 0) {
							
								Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByteBuffer, 0, decodedByteBuffer.length);						                	
								banner.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
								loadDefault = false;
								
								// menuList is still null when onCreate calls this, since the list
								// is built later.
								if (menuList != null)
									menuList.invalidateViews();
							}							
						}
						catch (Exception ex) {
							
							loadDefault = true;
						}
					}
				}
				
				if (loadDefault == true && hasDefaultBanner) {

					banner.setImageDrawable(getResources().getDrawable(settings.getDefaultBannerDrawableId()));				

					if (menuList != null)
						menuList.invalidateViews(); 
				}
				
      	    	// Centred banners fill the width with no padding; otherwise the banner keeps its
      	    	// own width and is shifted by the configured left padding.
      	    	if (settings.getCenterBanner()) {
      	    		
					banner.setPadding(0,0,0,0);
	            	LinearLayout.LayoutParams bannerParams =
	            			new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
	                	
					bannerLayout.addView(banner, bannerParams);
      	    	}
      	    	else {
      	    		
      	    		PixelConverter converter = new PixelConverter(this);
      	    		int amountToOffset = converter.toUnscaled(settings.getBannerLeftPadding());
      	    		
      	    		banner.setPadding(amountToOffset, 0, 0, 0);
	            	LinearLayout.LayoutParams bannerParams =
	            			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
	                	
					bannerLayout.addView(banner, bannerParams);				
						
      	    	}
				
				// Set flexible layout
				RelativeLayout.LayoutParams bannerLayoutParams =
						new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);	
				
				bannerLayoutParams.addRule(RelativeLayout.BELOW, OFFLINE_BAR_ID);
				mainLayout.addView(bannerLayout, bannerLayoutParams);		
				
				String adUrlText = null;			
				
				// The saved click URL is used only with the saved image: a cached image with a
				// saved URL opens that URL, while the default image opens the default URL.
				if (loadDefault == false) {
					
					adUrlText = sharedPrefs.getString(BANNER_URL_KEY, null);
				}
				
				if (adUrlText == null) {
					
					adUrlText = settings.getDefaultBannerUrl();
				}
				
				Uri adUrlTemp = null;
				
   				try {
	            
   					// A missing or unparsable URL leaves the banner without a click handler.
   					adUrlTemp = Uri.parse(adUrlText);
				}
				catch (Exception ex) {
					
					adUrlTemp = null;
				}
   				
   				final Uri adUrl = adUrlTemp;
   			
   				if (adUrl != null) {
			        	
   					banner.setOnClickListener(new OnClickListener() {
				
   						public void onClick(View v) {
					        	
   							Intent browserIntent = new Intent(Intent.ACTION_VIEW, adUrl);
   							startActivity(browserIntent);					        	
   						}
					});
				}

				bannerSeparator = new View(this);
				bannerSeparator.setId(BANNER_SEPARATOR_ID);		
				bannerSeparator.setBackgroundColor(settings.getSeparatorColor());
				
				RelativeLayout.LayoutParams bannerSeparatorParams =
						new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);	
				
				bannerSeparatorParams.addRule(RelativeLayout.BELOW, BANNER_ID);
				mainLayout.addView(bannerSeparator, bannerSeparatorParams);
				
				// Reached only when every step above succeeded; an exception leaves this false,
				// and the search bar then goes below the offline bar.
				hasBanner = true;
				
			}
			catch (Exception ex) {}
			
			// The remote fetch only starts when online, after the given delay; displayBanner(0)
			// from a swipe starts it at once.
			if (hasBannerUrl && ConnectivityHelper.isOnline(this)) {
				
				banner.postDelayed(new Runnable() {
					
				    public void run() {
				    	
				    	// The image is fetched off the UI thread; it is shown on the UI thread.
				    	new Thread(new Runnable() { public void run() {
				    	// Single-element array that ImageLoader.load fills with the banner's click
				    	// URL.
				    	String[] adUrlArray = new String[1];			    	
				    	BitmapDrawable adDrawable = ImageLoader.load(MenuActivity.this, settings.getBannerRotatorUrl(), adUrlArray);
				    	banner.post(new Runnable() { public void run() {
				    	
						// A failed fetch leaves the current banner as it is.
						if (adDrawable != null) {
							
							banner.setImageDrawable(adDrawable);
							
							if (menuList != null)
								menuList.invalidateViews();					      	
						
							Uri adUrlTemp = null;
						
				            // With no URL from the fetch, the default banner URL is used.
				            if (adUrlArray[0] != null) {
				            	
					            adUrlTemp = Uri.parse(adUrlArray[0]);
				            }
				            else {
				            	
				            	adUrlTemp = null;
				            	
				            	try {
				            		
				            		adUrlTemp = Uri.parse(settings.getDefaultBannerUrl());
				            	}
				            	catch (Exception ex) {}
				            }
				            
				            final Uri adUrl = adUrlTemp;
				            
							SharedPreferences.Editor editor = sharedPrefs.edit();
							
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							byte[] byteBuffer = null;
							
							String adBitmapData = null;
							
							try {
								
								// Re-encoded as PNG for storage; a failure logs and returns before
								// anything is saved or the swipe handler is set.
								adDrawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, buffer);
								buffer.flush();
								byteBuffer = buffer.toByteArray();
								buffer.close();
							}
							catch (Exception ex) {
								
								Log.d("Ad Rotator", String.format("Could not load an ad: %s", ex.getMessage()));
								return;
							}												
							
							adBitmapData = Base64.encodeToString(byteBuffer, Base64.DEFAULT);
							
							// Saves bitmap					            	
							editor.putString(BANNER_BITMAP_KEY, adBitmapData);
							
							// Saves click url
							if (adUrl != null) {					              
					             	
								editor.putString(BANNER_URL_KEY, adUrl.toString());
							}
							
							editor.commit();
							
							if (adUrl != null) {
								
								Log.d("Ad Rotator", String.format("Loaded an ad with location '%s'", adUrl));
							}					
							
							// The detector watches touches so the click handler can tell a swipe,
							// which loads another banner right away, from a tap, which opens the
							// click URL.
							final SwipeDetector swipeDetector = new SwipeDetector();
		
							banner.setOnTouchListener(swipeDetector);
			   				
			   				banner.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
						        	
									if (swipeDetector.swipeDetected()) {
										
										displayBanner(0);
									}
									else if (adUrl != null) {
							        	
										Intent browserIntent = new Intent(Intent.ACTION_VIEW, adUrl);
										startActivity(browserIntent);
									}
								}
							});
						}
				    	} });
				    	} }).start();
				    }
				}, delay);
			}
		}
		
		return hasBanner;
	}
	
	private void setBannerVisibility() {
	
		// Here the banner follows connectivity; progressOff and progressOn set it without checking
		// connectivity.
		if (banner != null && hasConnectivity) {
		
			banner.setVisibility(View.VISIBLE);
			bannerSeparator.setVisibility(View.VISIBLE);
		}
		else if (banner != null) {
		
			banner.setVisibility(View.GONE);
			bannerSeparator.setVisibility(View.GONE);
		}
	}

	private String getSavedNotificationCount() {
		
		// Reads the list that notificationHandler saves and uses its label format: 3 saved
		// notifications give (3) followed by two spaces, while an empty, missing or unreadable
		// list gives No.
		SharedPreferences sharedPrefs = getSharedPreferences("t3notifications", MODE_PRIVATE);
		int notificationCount = 0;
		
		try {
		
			ArrayList<Notification> notifications = 
				(ArrayList<Notification>)ObjectSerializer.deserialize(
						sharedPrefs.getString("com.tornetia.smartcare.android.t3.notification_data", ""));
			
			notificationCount = notifications.size();
		}
		catch (Exception ex) {}
		
		return (notificationCount > 0) ? "(" + notificationCount + ")" + "  " : "No ";
	}		
	
	private void setUpNotifications() {
    	
		// Needs a connection, the notification bar's label and no existing timer, so repeated
		// calls from onResume and connectivityHandler create at most one.
		if (hasConnectivity && notificatonNumber != null && notificationTimer == null) {
			
			notificationTimer = new Timer();
			notificationTask = new TimerTask() {
				
				@Override
				public void run() {
					
					// Each tick starts a background fetch whose result reaches
					// notificationHandler.
					new NotificatonHandlerTask().execute();
				}
			};			
			
			int interval = settings.getNotificationInterval();
			
			if (interval > 0) {
			
				// First run after 1,000 ms, then every interval milliseconds; an interval of 0 or
				// less schedules nothing but leaves the timer set, so later calls do not retry.
				notificationTimer.schedule(notificationTask, 1000, interval);
			}
		}
	}    
	
	private void initializeTouchMap(final boolean force, final boolean firstRun) {
		
		// Offline, touchMap was already set by the caller, so only the menu is drawn on a first
		// run.
		if (!ConnectivityHelper.isOnline(this)) {
			
			// run the menu
			if (firstRun) {
				
				populateMenu(null);
			}
		}
		else {
		
			final SharedPreferences sharedPrefs = getSharedPreferences("t3touchmap", MODE_PRIVATE);
		
			String touchMapData = sharedPrefs.getString("com.tornetia.smartcare.android.t3.touchmap", null);
			String touchMapUrl = sharedPrefs.getString("com.tornetia.smartcare.android.t3.touchmap.url", null);
			String environment = sharedPrefs.getString("com.tornetia.smartcare.android.t3.touchmap.environment", "");
			long lastUpdateTime = sharedPrefs.getLong("com.tornetia.smartcare.android.t3.touchmap.updated", 0);
		
			final TimeZone timezone = TimeZone.getTimeZone("UTC");		
		
			// The saved map is reused only when not forced, when it came from the same URL and
			// environment, and when it was saved within the last day.
			if (!force && touchMapData != null && touchMapUrl != null && touchMapUrl.equals(settings.getUrl()) && environment.equals(settings.getContext().getEnvironment()) && lastUpdateTime > 0) {
				
				Calendar calendar = Calendar.getInstance(timezone);

				// Subtract one day
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				// Example: at 08:00 UTC the cutoff is 08:00 the previous day, so a map saved at
				// 09:00 that day is still used and one saved at 07:00 is fetched again.
				Date compareDate = new Date(lastUpdateTime);

				// Use the saved touchmap if it was updated within the last day
				if (compareDate.after(calendar.getTime()))
				{
					//initialize the TouchMap
					try
					{
						touchMap = deserializeTouchMap(touchMapData);
						
						// A startup action passed in the intent takes precedence over drawing the
						// menu.
						if (firstRun && !launchStartupActionIfNecessary()) {
								            	
							populateMenu(null);
						}
						
						return;
					}
					catch (Exception ex)
					{
						displayFatal("An unexpected response was received from the SmartCare services. Make sure you are on a network with public internet access.");
						return;
					}
				}
			}
							
			// Built on the calling thread, which is the UI thread here, so handleMessage runs
			// there after the background fetch.
			final Handler touchMapHandler = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					
					try {
					
						progressOff(); // the answer is in: hide loading bar
						Bundle b = msg.getData();
						String touchmapOutput = b.getString(TOUCHMAP_OUTPUT);
						String touchmapError = b.getString(TOUCHMAP_ERROR);
						
						// Any error or empty reply forces offline mode and reruns
						// initializeOperationMode, which then loads the offline map.
						if (touchmapError != null || touchmapOutput == null) {
							
							ConnectivityHelper.forceOfflineMode();
							initializeOperationMode();		
							displayWarning("There was a problem connecting to the SmartCare services. Make sure you are connected to the internet.");
						}
						else {							
						
							TouchMap touchMap = null;
							
							try {
								
								touchMap = deserializeTouchMap(touchmapOutput);
								
							} catch (Exception ex) {
								
								displayFatal("An unexpected response was received from the SmartCare services. Make sure you are on a network with public internet access.");									
								return;
							}
							
							// The URL, environment and time are saved with the map because the
							// cache check compares all three on the next start.
							SharedPreferences.Editor editor = sharedPrefs.edit();

			            	editor.putString("com.tornetia.smartcare.android.t3.touchmap", touchmapOutput);
			            	editor.putString("com.tornetia.smartcare.android.t3.touchmap.environment", settings.getContext().getEnvironment());
			            	editor.putString("com.tornetia.smartcare.android.t3.touchmap.url", settings.getUrl());
			            	editor.putLong("com.tornetia.smartcare.android.t3.touchmap.updated", Calendar.getInstance(timezone).getTimeInMillis());
			            	
			            	editor.commit();
			            	
			            	// Assigned only after the map has parsed and been saved, so a bad
			            	// reply never replaces the current map.
			            	MenuActivity.this.touchMap = touchMap;
			            	
			            	if (firstRun && !launchStartupActionIfNecessary()) {
			            		
			            		populateMenu(null);
			            	}
						}
					
					} catch (Throwable ex) {
						
						throw ex;
					}
				}
			};
			
			// The loading view stays until the handler above gets the answer.
			progressOn(); // show loading bar
			
			class TouchmapTask extends AsyncTask<Void, Void, Void> {
				
				@Override
				protected Void doInBackground(Void... arg0) {
					
					String output = null;
	            	String error = null;
	            	
	            	ServiceProxy service = new ServiceProxy(MenuActivity.this, 
	            			                                settings.getContext(),
	            			                                clientKey,
	            			                                settings.getConnectionTimeout(),
	            			                                settings.getSoTimeout());
					
					try {
				
						String url = settings.getUrl();							
						// The map is fetched from the configured service URL plus /touch-map.
						url = url.concat("/touch-map");
				
					    output = service.webGet(url);
				
					} catch (Exception ex) {
					
						// Exception when no network access occurs
						error = ex.getMessage();
						
					} finally {
						
						// The proxy is closed whether or not the request failed.
						service.close();							
					}
				
					// Save output in bundle
					Bundle b = new Bundle();
					// Both keys are always set; the handler treats a non-null error or a null
					// output as failure.
					b.putString(TOUCHMAP_OUTPUT, output);
					b.putString(TOUCHMAP_ERROR, error);
					
					Message msg = new Message();
					msg.setData(b);				
					touchMapHandler.sendMessage(msg);
					
					return null;
				}			    	
			}
			
			new TouchmapTask().execute();
		}
	}
	
	boolean getLaunchPayNow() {
		
		return getIntent().getBooleanExtra(LAUNCH_PAYNOW, false);
	}
	
	void launchPayNow() {
		
		// get Bill Pay from the touch map and launch it!
		Action payNow = null;
		// The first action named exactly Bill_Pay_Direct is launched with no query and no search
		// guid; if none exists, nothing is launched.
		for (Action action : touchMap.Actions) {
			
			if (action.Name.equals("Bill_Pay_Direct")) {
				
				payNow = action;
				break;
			}
		}
		if (payNow != null) {
			
			progressOn(); // show loading bar
			completeActivity(payNow, new QueryResult[0], false, null);
		}
	}
	
	private void populateMenu(ServiceItem parent) {
		
		// A question shown earlier no longer applies once the tree menu is drawn.
		searchPhrase = null;
		
		if (touchMap != null && touchMap.ServiceItems != null) {
			
			if (parent != null) {
				
				// A group is pushed only if it is not already on top. Example: opening A then B
				// gives [A, B]; back pops B and redraws A, already on top, leaving [A]; back again
				// pops A, whose parent is null, and the root clears the stack.
				if (parentMenuItems.size() == 0 || parentMenuItems.peek() != parent) {
				
					parentMenuItems.push(parent);
				}
				
				homeButton.setVisibility(View.VISIBLE);				
				menuButton.setVisibility(View.VISIBLE);
				
				menuBarText.setText(parent.Text);
				parentMenuControl.setVisibility(View.VISIBLE);
				closeMenuControl.setVisibility(View.GONE);
				showMenuBar();
			}
			else {
				
				homeButton.setVisibility(View.GONE);				
				
				parentMenuItems.clear();
				menuBarText.setText("");
				parentMenuControl.setVisibility(View.VISIBLE);
				closeMenuControl.setVisibility(View.GONE);
				menuBarLayout.setVisibility(View.GONE);
			}
			
			ArrayList<ServiceItem> menuItems = new ArrayList<ServiceItem>();
			
			for (ServiceItem item : touchMap.ServiceItems) {
				
				// An item shows at the root when it has no Parent, or under a group when its
				// Parent equals the group's Action; items without an Action never show.
				if (item != null && item.Action != null && 
						((item.Parent == null && parent == null) || (parent != null && item.Parent != null && item.Parent.equals(parent.Action)))) {
					
					// The flag is set on the shared map item when it has any child and is never
					// cleared here.
					if (hasChildItems(item)) {
						
						item.IsGroup = true;
					}
					
					menuItems.add(item);
				}
			}
			
			// While the pay-now extra is set, any call here with a loaded map launches the payment
			// action instead of drawing the list.
			if (getLaunchPayNow()) {
				
				launchPayNow();
			}
			else {
				// render the menu now that we've filled the list items with data from the touch map
				renderMenu(menuItems);
			}
		}
		else {
			
			// Without a map there is nothing to draw, so only the stack is cleared.
			parentMenuItems.clear();
		}
	}
	
	private void showMenuBar() {
		menuBarLayout.setVisibility(View.VISIBLE);
	}	
	
	private boolean populateParentMenu() {
		
		if (parentMenuItems.size() != 0) {
				
			// The popped entry is the group being left; its Parent names the group to return to,
			// found by matching Action.
			ServiceItem child = parentMenuItems.pop();
			ServiceItem parent = null;
		
			for (ServiceItem item : touchMap.ServiceItems) {
			
				if (item != null && item.Action != null && child.Parent != null && item.Action.equals(child.Parent)) {
				
					parent = item;
					break;
				}
			}
		
			final ServiceItem item = parent;
			
			// With animation the new list is filled when the slide starts, so the slide shows the
			// new content.
			if (settings.isMenuAnimated()) {				
				
				// Going back slides in from the left at -1.2 parent widths. Going deeper
				// uses +1.2, from the right.
				Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
	                    -1.2f, Animation.RELATIVE_TO_PARENT,
	                    0, Animation.RELATIVE_TO_PARENT,
	                    0, Animation.RELATIVE_TO_PARENT,
	                    0);
	
			    animation.setDuration(MENUBAR_ANIMATION_DURATION);
			    
			    animation.setAnimationListener(new AnimationListener() {
	
					public void onAnimationEnd(Animation arg0) { }
	
					public void onAnimationRepeat(Animation arg0) { }
	
					public void onAnimationStart(Animation arg0) {
					
						populateMenu(item);
					}
				});
				
			    menuBarLayout.setAnimation(animation);
			    menuList.startAnimation(animation);
			}
			else {
				
				populateMenu(item);
			}
		
			return true;
		}
		
		return false;
	}
	
	private void populateDynamicMenu(SearchOutput classificationOutput) {	
		
		// A null or empty result set leaves the screen as it is.
		if (classificationOutput != null && classificationOutput.Results != null && classificationOutput.Results.length != 0) {
			
			ArrayList<ServiceItem> menuItems = new ArrayList<ServiceItem>();			
			UUID searchGuid = classificationOutput.SearchGuid;
			
			for (SearchResult result : classificationOutput.Results) { 
			
				// Results whose action is unknown or marked menu-only are skipped, and so are
				// those without row text in the map.
				if (!isMenuItemOnly(result.Action)) {

					// Add matching category to the T3 menu
					final ServiceItem item = new ServiceItem();
                                        
					// Set properties of menu item
					item.Action = result.Action;
					item.Text = getActionText(result.Action);
					item.TipText = result.ConfirmationText;
					item.Question = result.Text;
					item.Query = result.Query;
					item.SearchGuid = searchGuid;
                    
					if (item.Text != null && item.Text.length() > 0) {
						
						menuItems.add(item);
					}
				}
			}
			
			// Result lists are not part of the tree, so the stack is emptied; the close icon and
			// the disambiguation text mark this state, which gotoParentMenu checks.
			parentMenuItems.clear();
			
			// Renders menu
			renderMenu(menuItems);
			menuBarText.setText(settings.getDisambiguationText());
			
			homeButton.setVisibility(View.VISIBLE);
			parentMenuControl.setVisibility(View.GONE);
			closeMenuControl.setVisibility(View.VISIBLE);
			showMenuBar();
		}		
	}
	
	private void populateNoResultMenu() {
		
		// Retrieves all menu items with the NoResultsItem property set
		ArrayList<ServiceItem> menuItems = new ArrayList<ServiceItem>();
		
		// Rows are the items flagged NoResultsItem that are not menu-only, in map order.
		for (ServiceItem serviceItem : touchMap.ServiceItems) {
			
			if (serviceItem.NoResultsItem && !serviceItem.MenuItemOnly) {
				
				menuItems.add(serviceItem);
			}
		}
		
		parentMenuItems.clear();
		
		// Renders menu
		renderMenu(menuItems);
		// gotoParentMenu recognises this list by this exact text.
		menuBarText.setText(settings.getNotFoundText());
		
		homeButton.setVisibility(View.VISIBLE);
		parentMenuControl.setVisibility(View.GONE);
		closeMenuControl.setVisibility(View.VISIBLE);
		showMenuBar();
	}
	
	private void renderMenu(ArrayList<ServiceItem> menuItems) {
		
		// A new adapter replaces the old one on every redraw.
		TouchMapAdapter adapter = new TouchMapAdapter(getBaseContext(), settings, menuItems);
		menuList.setAdapter(adapter);
	}
	
	private boolean gotoParentMenu() {
			
		boolean bReturn = false;
		
		if (!inProgress) {
		
			// Result lists are told apart from groups by the menu bar text, and they return to the
			// root.
			if (menuBarText.getText().equals(settings.getDisambiguationText()) || menuBarText.getText().equals(settings.getNotFoundText())) {
				
				populateMenu(null);
				bReturn = true;
			}
			else if (populateParentMenu()) {
				
				bReturn = true;
			}
		}
		
		return bReturn;
	}
	
	private void onMenuClicked(final int position) {
	
		// The flag is set for the whole handling and cleared in finally, so a second tap during
		// the same call is ignored; completeActivity sets and clears it again inside.
		if (!inProgress) {
		
			try {
				
				inProgress = true;
				final ServiceItem item = (ServiceItem)menuList.getItemAtPosition(position);
				
				if (item != null && item.Action != null && item.Action.trim().length() != 0) {
					
					// Has question -> execute action
					if (item.Question != null && item.Question.trim().length() > 0) {
						
						addHistory(new History(item.Question, item.Action, item.Text));
						
						progressOn(); // show loading bar
	                    // getActionFromName may give null, which completeActivity reports with a
	                    // warning.
	                    completeActivity(getActionFromName(item.Action), (item.Query != null) ? 
	                    		item.Query : new QueryResult[0], false, item.SearchGuid);
					}
					// No question -> find next menu level
					else {					
						
						ServiceItem child = null;
						
						// Any item whose Parent equals this Action makes the row a group, and the
						// list moves down a level.
						for (ServiceItem menuItem : touchMap.ServiceItems) {
							
							if (menuItem.Parent != null && menuItem.Parent.equals(item.Action)) {
                 				
								child = menuItem;
								break;
                 			}
                 		}
	                    
	                    // If a child node is found, then go to the next level of the menu
	                    if (child != null) {
	                         
	                    	progressOff(); // hide loading bar
	                    	
	   						if (settings.isMenuAnimated()) {				
	   							
	   				            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
	   			                    1.2f, Animation.RELATIVE_TO_PARENT,
	   			                    0, Animation.RELATIVE_TO_PARENT,
	   			                    0, Animation.RELATIVE_TO_PARENT,
	   			                    0);
	   				
	   				            animation.setDuration(MENUBAR_ANIMATION_DURATION);
	   				            
	   				            animation.setAnimationListener(new AnimationListener() {
	   				
	   								public void onAnimationEnd(Animation arg0) { }
	   				
	   								public void onAnimationRepeat(Animation arg0) { }
	   				
	   								public void onAnimationStart(Animation arg0) {
	   									
	   									populateMenu(item);
	   								}
	   							});
	   				            
	   				            menuBarLayout.setAnimation(animation);
	   				            menuList.startAnimation(animation);
	   						}
	   						else {
	   							
		                        populateMenu(item);
	   						}
	                    }
	                    else {
	                    	
	                    	// A tree row with no children launches its own action with no query.
	                    	progressOn(); // show loading bar                    	                   	
	                    	completeActivity(getActionFromName(item.Action), new QueryResult [0], false, item.SearchGuid);
	                    }
					}
				}
			} finally	{
	
				inProgress = false;
			}
		}
	}
	
	private void startVoiceRecognitionActivity() {
		
		resetFocus();
		
		PackageManager pm = getPackageManager();
		// Checks that some installed activity accepts the speech intent before starting it.
		List<?> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		
		if (activities.size() == 0) {
		
			displayWarning("This device does not support speech recognition.");
		}
		else {
		
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	       
			// Free-form language model; the recognised text comes back through onActivityResult.
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);			
		
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		}
	}
	
	private boolean hasChildItems(ServiceItem selectedItem) {
		
		boolean bReturn = false;
		
		if (selectedItem != null && selectedItem.Action != null) {
		
	         // Scans the whole map for each shown item, so drawing a level costs one full scan per
	         // row.
	         for (ServiceItem item : touchMap.ServiceItems) {
	        	 
	        	 if (item != null && item.Parent != null && item.Parent.equals(selectedItem.Action)) {
	        		 
	        		 bReturn = true;
	        		 break;
	        	 }
	         }
	    }
		
		return bReturn;
	}
	
	private boolean isMenuItemOnly(String actionName) {
		
		// Defaults to true, so a null, blank or unknown action name counts as menu-only and is
		// dropped from search results; otherwise the first item with that Action decides.
		boolean bReturn = true;
		
		if (actionName != null && actionName.trim().length() != 0) {
		
			for (ServiceItem item : touchMap.ServiceItems) {
				
				if (actionName.equals(item.Action)) {
					
					bReturn = item.MenuItemOnly;
					break;
				}
			}
		}
		
		return bReturn;
	}

	private void resetFocus() {
		// Posted so it runs after the current event; clearing the field's focus first lets the
		// root layout take it.
		mainLayout.post(new Runnable() {

			public void run() {
				typeControl.clearFocus();
				mainLayout.requestFocus();
			}
		});
	}
	
	private void displayWarning(String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);		
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				// Dismissing with Cancel redraws the list rows.
				menuList.invalidateViews();
				
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void displayFatal(String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);		
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		builder.setNegativeButton("Return", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				// The only way out of the fatal dialog: finish with RESULT_FINISHED and no
				// animation.
				MenuActivity.this.setResult(RESULT_FINISHED);
				MenuActivity.this.finish();
				MenuActivity.this.overridePendingTransition(0, 0);				
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	private TouchMap deserializeTouchMap(String serializedTouchMap) {
		
		JavaScriptSerializer serializer = new JavaScriptSerializer();
		// Parse failures throw, and each caller turns them into the fatal dialog.
		return serializer.deserialize(TouchMap.class, serializedTouchMap);
	}
	
	private void showKeyboard() {
		
		InputMethodManager mgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides first, so the forced toggle that follows ends with the keyboard shown.
		mgr.hideSoftInputFromWindow(typeControl.getWindowToken(), 0);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	private void hideKeyboard() {
		
		InputMethodManager mgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(typeControl.getWindowToken(), 0);		
	}
	
	private Action getActionFromName(String actionName) {
		
		Action action = null;
		
		// Blank names return null without touching the map.
		if (actionName == null || actionName.trim().length() == 0) {
			
			return null;
		}
		
		if (touchMap == null || touchMap.ServiceItems == null) {
			
			// A missing map triggers a forced reload; online it finishes asynchronously, so this
			// call returns null unless touchMap was already set.
			initializeTouchMap(true, false);
			
			if (touchMap == null || touchMap.ServiceItems == null) {
				
				return null;
			}
		}
		
		// Extract Action string
		if (touchMap.Actions != null) {
			
			for (Action tempAction : touchMap.Actions) {
				
				// Names match ignoring case and the first match wins; getActionText below matches
				// case-sensitively.
				if (tempAction.Name != null && tempAction.Name.equalsIgnoreCase(actionName)) {
					
					action = tempAction;
					break;
				}
			}
		}
		
		return action;
	}
	
	private String getActionConfirmationText(String actionName) {
		
		if (touchMap == null || touchMap.ServiceItems == null) {
			
			initializeTouchMap(true, false);
			
			if (touchMap == null || touchMap.ServiceItems == null) {
				
				return actionName;
			}
		}
		
		String confirmationText = getActionText(actionName);
		
		// Falls back to the raw action name, so an action with no row text confirms with its name.
		if (confirmationText == null || confirmationText.trim().length() == 0) {
			
			confirmationText = actionName;
		}
		
		return confirmationText;		
	}
	
	private String[] getActionQueryAttributes(String actionName) {
		
		String queryTerms[] = null;
		
		if (touchMap == null || touchMap.ServiceItems == null) {
			
			initializeTouchMap(true, false);
			
			if (touchMap == null || touchMap.ServiceItems == null) {
				
				return new String[0];
			}
		}
		
		// Extract query terms
		for (ServiceItem item : touchMap.ServiceItems) {
			
			if (actionName != null && actionName.equals(item.Action)) {
				
				// Returns the matching item's query terms, or an empty array when the name is
				// unknown or the item has none. It never returns null, which Arrays.asList
				// relies on.
				queryTerms = (item.QueryTerms != null) ? item.QueryTerms : new String[0];
				break;
				
			}
			else if (queryTerms == null) {
			
				queryTerms = new String[0];
			}			
		}
		
		if (queryTerms == null) {
		
			queryTerms = new String[0];
		}		
		
		return queryTerms;
	}
	
	private String getActionText(String actionName) {
		
		String actionText = null;
		
		// Extract Menu Bar text
		for (ServiceItem item : touchMap.ServiceItems) {
			
			// Exact match on Action; null when no item has it, which populateDynamicMenu uses to
			// drop the result.
			if (actionName != null && actionName.equals(item.Action)) {
				
				actionText = item.Text;
				break;
			}
		}
		
		return actionText;
	}
	
	private SearchOutput classifyQuestion(String typedText, boolean talkInput) {
		
		ServiceProxy service = new ServiceProxy(this, 
                                                settings.getContext(),                                                
				                                clientKey, 
				                                settings.getConnectionTimeout(), 
				                                settings.getSoTimeout());
		
		SearchOutput output = null;
		
		try {		
		
			// Classify the string
			try {				
				
				JavaScriptSerializer serializer = new JavaScriptSerializer();
		
				String url = settings.getUrl();
					
				// Example: typing pay my bill requests .../simple?text=pay+my+bill&inputtype=text,
				// and speech input sends inputtype=speech instead.
				url = url + "/simple?text=" + URLEncoder.encode(typedText, "UTF-8");
				url = url + "&inputtype=" + ((talkInput) ? "speech" : "text");		
					
				Log.d("T3 Search URL", url);
		        
				output = serializer.deserialize(SearchOutput.class, service.webGet(url));	
				
			} catch (Exception ex) {
				
				// Any failure, from encoding to parsing, returns null, which processQuestion
				// reports as a connection problem.
				if (ex.getMessage() != null)
					Log.e("Classifier error", ex.getMessage());
				
				return null;				
			}
		
		} finally {
			
			service.close();			
		}
		
		return output;
	}
	
	private void processQuestion(final String typedText, final boolean talkInput) {
		
		// Ignored while a request runs, and for blank text.
		if (!inProgress && typedText != null && typedText.trim().length() != 0) {
			
			progressOn(); // show loading bar
	                    
	        final Handler dynamicMenuHandler = new Handler() {
	            
				@Override
				public void handleMessage(Message msg) {					
					
					try {
						
						Bundle b = msg.getData();					
						Serializable classificationObject = b.getSerializable(CLASSIFICATION_OUTPUT);					
						
						// A missing key means classifyQuestion returned null.
						if (classificationObject == null) {
	                         
							displayWarning("There was a problem connecting to the SmartCare services. Make sure you are connected to the internet.");    
						}
						else if (!(classificationObject instanceof SearchOutput)) {
						
							displayWarning("An unexpected response was received from the SmartCare services. Make sure you are on a network with public internet access.");										
						}
						else {							    					
							
							SearchOutput classificationOutput = (SearchOutput)classificationObject;
							// Kept until populateMenu clears it, so an action chosen from this
							// result list returns the phrase to the caller.
							searchPhrase = typedText.trim();							
							
	                        // when no matching actions are found, then show the items with the NoResultsItem property set
							if (classificationOutput.Results.length == 0) {
								
								populateNoResultMenu();
							}
							else if (classificationOutput.Results != null) {
								
								populateDynamicMenu(classificationOutput);
							}
						}					
					}
					finally {
					
						// Runs on the UI thread after the answer whatever the outcome, so the
						// screen always leaves the loading state.
						inProgress = false;
						progressOff(); // hide loading bar
					}
				}				
			};
			
			// Set before the task starts, so no second question can begin while this one is
			// pending.
			inProgress = true;
			progressOn(); // show loading bar
			
			class ClassifyQuestionTask extends AsyncTask<Void, Void, Void> {
				
				@Override
				protected Void doInBackground(Void... arg0) {
					
					SearchOutput classificationOutput = classifyQuestion(typedText, talkInput);
					
					// Save output in bundle					
					Bundle b = new Bundle();
					
					// A null output leaves the bundle empty, which the handler reads as a
					// connection failure.
					if (classificationOutput != null) {
					
						b.putSerializable(CLASSIFICATION_OUTPUT, classificationOutput);
					}
					
					Message msg = new Message();					
					msg.setData(b);						                         
                         
					dynamicMenuHandler.sendMessage(msg);
					
					return null;
				}			    	
			}
			
			new ClassifyQuestionTask().execute();
		}
	}
	
	private void addHistory(History historyRecord) {
		
		// Only records with a non-blank question and action are stored.
		if (historyRecord != null && historyRecord.getQuestion() != null &&
				historyRecord.getQuestion().trim().length() != 0 &&
				historyRecord.getAction() != null &&
				historyRecord.getAction().trim().length() != 0) {
		
			SharedPreferences sharedPrefs = getSharedPreferences("t3history", MODE_PRIVATE);
		    SharedPreferences.Editor editor = sharedPrefs.edit();
			
		    ArrayList<History> historyList = null;
		    
			String historyData = sharedPrefs.getString("com.tornetia.smartcare.android.t3.history_record", null);		 
		 
			if (historyData != null && historyData.trim().length() != 0) {
				
				try {
				
					// An unreadable saved list is replaced by an empty one.
					historyList = (ArrayList<History>)ObjectSerializer.deserialize(historyData);
				} 
				catch (Exception ex) {
					
					historyList = new ArrayList<History>();
				}

				int size = historyList.size();
				
				// Trims from the end so that, after the insert below, the list holds 50: a size of
				// 50 loses one entry and 55 loses six (i runs from 50 to 55), both leaving 49.
				if (size >= MAX_HISTORY_SIZE) {
					
					for (int i = MAX_HISTORY_SIZE; i <= size; i++) {
					
						historyList.remove(historyList.size() - 1);							
					}
				}
			}
			else {
				
				historyList = new ArrayList<History>();
			}
			
			// Newest first.
			historyList.add(0, historyRecord);
			 
			try {

				editor.putString("com.tornetia.smartcare.android.t3.history_record", ObjectSerializer.serialize(historyList));
			}
			catch (IOException ex) {
				
				// On failure the warning is shown and the unchanged editor is still committed, so
				// the old history stays.
				displayWarning(ex.getMessage());				
			}
			
			editor.commit();
		}		
	}
	
	private void completeActivity(Action action, QueryResult[] query, boolean launchNotifications, UUID searchGuid) {
	
	    if (action == null || action.Name == null || action.Name.trim().length() == 0) {
        	
	    	displayWarning("The action could not be launched.");
	    }
	    else {
	    	
			// Shows the loading view until the activity finishes.
			inProgress = true;
			progressOn(); // show loading bar
			
			try {				
			
				ArrayList<ActionResult> actions = new ArrayList<ActionResult>();
				String confirmationText = getActionConfirmationText(action.Name);
				
				// Add query attributes
				HashMap<String, String> queryAttributes = new HashMap<String, String>();
				// Only query values whose key is among the action's declared query terms are
				// passed on: a query {account=12, foo=x} with terms [account] gives {account=12}.
				List<String> attributeNames = Arrays.asList(getActionQueryAttributes(action.Name));
				
				for (QueryResult queryAttribute : query) {
	
					if (queryAttribute.Key != null && attributeNames.contains(queryAttribute.Key)) {
						
						queryAttributes.put(queryAttribute.Key, queryAttribute.Value);
					}
				}
				
				// Combine results and return
				ActionResult actionResult = new ActionResult(action, confirmationText, queryAttributes, searchGuid);
				actions.add(actionResult);
							
				Intent returnedIntent = new Intent();
				returnedIntent.putParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS", actions);
				
				// The question that produced this choice, if any, goes back with the result.
				if (searchPhrase != null && searchPhrase.trim().length() > 0) {
				
					returnedIntent.putExtra("com.tornetia.smartcare.android.t3.search_phrase", searchPhrase);
				}				
				
				// Sets the same extra that onCreate reads to open the notification screen.
				if (launchNotifications) {
					
					returnedIntent.putExtra("com.tornetia.smartcare.android.t3.launch_notifications", true);
				}

				// Every path through this method that has an action ends here: the result list
				// goes back to the caller and this screen closes.
				MenuActivity.this.setResult(RESULT_OK, returnedIntent);
				MenuActivity.this.finish();
				MenuActivity.this.overridePendingTransition(0, 0);
			
			} finally {
				
				inProgress = false;
			}
	    }
	}
	
	private boolean launchStartupActionIfNecessary() {
		
		// An action passed in RESULTS is launched straight away, after it is resolved against the
		// touch map.
		Serializable serializedAction = getIntent().getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS");
		
		if (serializedAction != null) {
			
			// an action passed in the intent is launched directly, bypassing the menu
			Action action = (Action)serializedAction;
			
			if (action != null && action.Name != null && action.Name.length() > 0) {
				
				Action actionToLaunch = getActionFromName(action.Name);
				
				// An unknown name returns false, and the menu is drawn instead.
				if (actionToLaunch == null) {
				
					return false;
				}
				
				ArrayList<Constant> constantList = new ArrayList<Constant>();
				ArrayList<String> constantNamesList = new ArrayList<String>();
				
				// Add constants from the passed action
				if (action.Constants != null) {
					
					// Passed constants win, and map constants are added only under names not
					// already passed; both this merge and the variable filter below write onto the
					// map's own action object.
					for (Constant constant :  action.Constants) {
						
						constantNamesList.add(constant.Name);
						constantList.add(constant);
					}
					
					// Add constants from Action defined in T3
					if (actionToLaunch.Constants != null) {
						
						for (Constant constant :  actionToLaunch.Constants) {
							
							if (!constantNamesList.contains(constant.Name)) {
								
								constantList.add(constant);
							}
						}
					}
					
					// Take constants in action and put into previous list
					actionToLaunch.Constants = new Constant[constantList.size()];
					actionToLaunch.Constants = constantList.toArray(actionToLaunch.Constants);						
				}
				
				// Add variables
				if (action.Variables != null)
				{
					// Keeps the map's variables not already supplied by a passed constant:
					// constants {acct} and variables [acct, date] leave [date]; without passed
					// constants every variable is kept.
					ArrayList<String> variableList = new ArrayList<String>();
					
					if (actionToLaunch.Variables != null) {
						
						for (String variable : actionToLaunch.Variables) {
							
							if (!constantNamesList.contains(variable)) {
								
								variableList.add(variable);
							}
						}
					}
					
					// Keep only the variables not supplied as constants
					actionToLaunch.Variables = new String[variableList.size()];
					actionToLaunch.Variables = variableList.toArray(actionToLaunch.Variables);					
				}
				
				if (actionToLaunch != null) {
					
					// The launch-notifications extra from the intent is carried into the result.
					completeActivity(actionToLaunch, 
							new QueryResult[0], 
							getIntent().getBooleanExtra("com.tornetia.smartcare.android.t3.launch_notifications", false),
							null);
					return true;
				}
			}
		}
		
		return false;
	}
	
	// Continue to the TouchMap by jumping down to an appropiate level of the tree via the parent props
	private boolean gotoParentMenuIfNecessary() {
	
		boolean bReturn = false;
		
		// check to see if a "parent menu" was passed in when this activity was started
		// on success, this will result in us going directly to a parent (tree) menu from which to select the next item
		String parentName = getIntent().getStringExtra("com.tornetia.smartcare.android.t3.PARENT_MENU");
		
		// A parent menu name in the intent opens that group directly; only it is pushed, and going
		// back then walks up through each Parent lookup.
		if (parentName != null) {
			
			ServiceItem parentItem = null;
			
			// since we have a parent menu name, then we can find the item in the tree menu
			// and browse to it by setting it as the most recent item
			for (ServiceItem item : touchMap.ServiceItems) {
				
				// look for the entry whose action matches the parent menu name
				if (item != null && item.Action != null && 
					(item.Action.equalsIgnoreCase(parentName))) {
					
					// The match ignores case, and the first item whose Action matches is used.
					parentItem = item;
			 		break;
				}
			}
			
			if (parentItem != null) {
				
				populateMenu(parentItem);
				bReturn = true;
			}
			
		}
		
		return bReturn;
	}	
	
	private void progressOff() {
		
		// Undoes progressOn; the search bar follows connectivity.
		waitLayout.setVisibility(View.GONE);
		
		if (banner != null) {
			
			banner.setVisibility(View.VISIBLE);
			bannerSeparator.setVisibility(View.VISIBLE);
		}
		
		// Offline the search bar stays hidden, since searching needs the service.
		searchBarLayout.setVisibility(hasConnectivity ? View.VISIBLE : View.GONE);
		separator1.setVisibility(View.VISIBLE);
	}
	
	private void progressOn() {
		
		// Also makes the root layout visible, undoing the pay-now hiding.
		mainLayout.setVisibility(View.VISIBLE);
		waitLayout.setVisibility(View.VISIBLE);
		
		if (banner != null) {
			
			banner.setVisibility(View.GONE);
			bannerSeparator.setVisibility(View.GONE);
		}
		
		searchBarLayout.setVisibility(View.GONE);
		separator1.setVisibility(View.GONE);
	}	
	
	class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Context... params) {
			
			// Uses the application context, which does not hold the activity.
			final Context context = params[0].getApplicationContext();
			return isAppOnForeground(context);
		}
		
		private boolean isAppOnForeground(Context context) {
			
			boolean isForeground = false;
			
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			
			if (appProcesses == null) {
				
				return isForeground;
			}
			
			final String packageName = context.getPackageName();
			
			for (RunningAppProcessInfo appProcess : appProcesses) {
				
				// Foreground means a process with this package's name at foreground importance; a
				// null process list counts as background.
				if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
					
					isForeground = true;
					break;
				}
			}
			
			return isForeground;
		}
	}	
	
	@SuppressWarnings("unused")
	class ConnectivityTask extends AsyncTask<Void, Void, Void> {
		
		boolean setupPolling = false;
		
		protected ConnectivityTask(boolean setupPolling) {
			
			this.setupPolling = setupPolling;
		}
		
		protected Void doInBackground(Void... unused) {
		
			Bundle b = new Bundle();
			
			// Broadcast-driven checks wait the offline timeout first, giving the network time to
			// settle; polling checks run at once.
			if (!setupPolling) {
				
				try {
					
					Thread.sleep(settings.getOfflineTimeout());
					
				} catch (InterruptedException e) {
					
				}
			}
			
			// if we had connectivity before, verify still there or forcefully go dark...
			if (hasConnectivity)
			{
				// Only a change is reported: online to offline sends LOST, offline to online sends
				// GAINED, and no change sends an empty bundle.
				if (!ConnectivityHelper.isOnline(MenuActivity.this)) {
					
					hasConnectivity = false;
					b.putInt(CONNECTIVITY_OUTPUT, CONNECTIVITY_LOST);
				}
			}
			// ...if we didn't and now we have it again, go online!
			else if (ConnectivityHelper.isOnline(MenuActivity.this)) {
				
				hasConnectivity = true;
				b.putInt(CONNECTIVITY_OUTPUT, CONNECTIVITY_GAINED);
			}
			
			Message msg = new Message();
			msg.setData(b);				
	   		// The message is always sent; connectivityHandler ignores one without a state.
	   		connectivityHandler.sendMessage(msg);
	   		
	   		// postDelayed may be called from this background thread; the runnable still runs on
	   		// the handler's own thread.
	   		if (this.setupPolling) {
	   			
	   			// If we are waiting upon polling to verify connectivity, then setup for the next poll interval...
	   			connectivityPollerHandler.postDelayed(connectivityPoller, 30000);
	   		}
			
			return null;
		}		
	}
	
    private class NotificatonHandlerTask extends AsyncTask<Void, Void, Void> {
		
    	@Override
    	protected Void doInBackground(Void... arg0) {
    		
    		Bundle b = new Bundle();
    		ArrayList<Notification> notifications = null;
    		
    		// Offline uses the retriever's offline list; a null result sends nothing, and the
    		// label keeps its value.
    		if (ConnectivityHelper.isOnline(MenuActivity.this)) {
    			
           		notifications = NotificationRetriever.getNotifications(MenuActivity.this, true);
    		}
    		else {
    			
           		notifications = NotificationRetriever.getOfflineNotifications(MenuActivity.this);
    		}
    		
    		if (notifications != null)
    		{
    			b.putSerializable("com.tornetia.smartcare.android.t3.notification_data", notifications);
    		
    			Message msg = new Message();
    			msg.setData(b);				
    			notificationHandler.sendMessage(msg);
    		}
    		
    		return null;
    	}			    	
    }
    
    /**
     * Created during construction on the thread that builds the activity, so its messages run
     * there; it is only reached through the timer, which requires notificatonNumber.
     */
    final Handler notificationHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {				
    		
			ArrayList<Notification> notifications = null;
			
			try {
			
				notifications = (ArrayList<Notification>)(msg.getData().getSerializable("com.tornetia.smartcare.android.t3.notification_data"));
		
				if (notifications == null) {
					
					notifications = new ArrayList<Notification>();
				}
			}
			catch (Exception ex) {
				
				notifications = new ArrayList<Notification>();
			}
			// Same label format as getSavedNotificationCount: 2 notifications give (2) followed by
			// two spaces.
			int notificationCount = notifications.size();
			notificatonNumber.setTypeface(Typeface.DEFAULT_BOLD);
			
			if (notificationCount > 0) {
           		
           		notificatonNumber.setText("(" + notificationCount + ")" + "  ");
	        }
			else {
           		
	        	notificatonNumber.setText("No ");
			}
			
			// The list is saved under the key getSavedNotificationCount reads; a save failure
			// updates the label but not the stored count.
			SharedPreferences sharedPrefs = getSharedPreferences("t3notifications", MODE_PRIVATE);			
			SharedPreferences.Editor editor = sharedPrefs.edit();
			
			try {
			
				editor.putString("com.tornetia.smartcare.android.t3.notification_data", ObjectSerializer.serialize(notifications));
	           	editor.commit();
			}
			catch (IOException ex) {
				
			}

	        // Rows are redrawn after each update.
	        menuList.invalidateViews();
    	}
    };
    
    final Handler connectivityHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {				
    		
			Bundle b = msg.getData();
			// A bundle without the key reads as unchanged.
			int connectivityState = b.getInt(CONNECTIVITY_OUTPUT, CONNECTIVITY_UNCHANGED);
			
			// if we got connectivity back, then do set up notifications again
			// and if we lost it, then clear out the timer and timer task
			if (connectivityState == CONNECTIVITY_GAINED) {
				
				// setUpNotifications creates a timer only if none exists.
				setUpNotifications();				
			}
			else if (connectivityState == CONNECTIVITY_LOST) {
				
				if (notificationTask != null) {
					
					notificationTask.cancel();
					notificationTask = null;
				}
				
				if (notificationTimer != null) {
					
					notificationTimer.cancel();
					notificationTimer = null;
				}
			}
			
			// if we have a connectivity change event, then
			// do the needful to update the operation mode of the menu
			if (connectivityState != CONNECTIVITY_UNCHANGED) {
			
				// Any change refreshes the whole mode, including the menu and the banner.
				initializeOperationMode();		
			}
		}
	};
    
    // utility BroadcastReceiver that listens for network connectivity events
    private class ConnectionListener extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Every connectivity broadcast schedules a delayed check instead of acting on the
			// broadcast itself.
			new ConnectivityTask(false).execute();
		}    	
    	
    }
}
