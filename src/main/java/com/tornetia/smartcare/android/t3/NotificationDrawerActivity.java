/*
 * Shows a notification screen built entirely in code, with a personal inbox list above a list of
 * global notices, a "No Notifications" message and a wait overlay. onCreate builds the views,
 * starts a repeating poll while the device is online, and loads the lists once. Each load hides
 * the sections, shows the wait pane, fetches on an AsyncTask, and hands the result through a
 * Handler to the main thread, which fills both adapters and caches the list in the
 * "t3notifications" SharedPreferences. Each poll result goes to notificationHandler, which updates
 * the notification button and reloads the lists when any notifications exist. Personal rows can
 * reveal a delete button that sends a web DELETE and reloads on success.
 */
package com.tornetia.smartcare.android.t3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetia.smartcare.android.drawerwidgets.BaseActivityForNotifications;
import com.tornetia.smartcare.android.progressindicator.AVLoadingIndicatorView;
import com.tornetia.smartcare.android.t3.helpers.ClientKeyHelper;
import com.tornetia.smartcare.android.t3.helpers.ConnectivityHelper;
import com.tornetia.smartcare.android.t3.helpers.IdGenerator;
import com.tornetia.smartcare.android.t3.helpers.ImageLoader;
import com.tornetia.smartcare.android.t3.helpers.LoggingUtility;
import com.tornetia.smartcare.android.t3.helpers.NotificationRetriever;
import com.tornetia.smartcare.android.t3.helpers.ObjectSerializer;
import com.tornetia.smartcare.android.t3.helpers.PixelConverter;
import com.tornetia.smartcare.android.t3.helpers.ServiceProxy;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.SwipeDetector;
import com.tornetia.smartcare.android.t3.helpers.T3ActionParser;
import com.tornetia.smartcare.android.t3.helpers.TouchMapHelper;
import com.tornetia.smartcare.android.t3.helpers.Utilities;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.Notification;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationDrawerActivity extends BaseActivityForNotifications {
	/**
	 * Seed for the generator that hands out this screen's view ids in the constructor.
	 */
	public static final int ACTIVITY_ID_SEED = 11000001;
	/**
	 * Bundle key for results passed from the load task to its UI handler. The polling path uses a
	 * different key, which is also the SharedPreferences key for the cached list.
	 */
	private static final String NOTIFICATION_OUTPUT = "com.tornetia.smartcare.android.t3.notification_output";
	/**
	 * Logging tag derived from this instance in the constructor and shared with the logger.
	 */
	private final String TAG;
	/**
	 * Receives poll results from NotificationHandlerTask. It is created in the constructor, which
	 * runs on the main thread, so handleMessage runs there too.
	 */
	final Handler notificationHandler;
	private ListView notificationList;
	private ListView globalNotificationList;
	private View personalNotificationSeparator;
	private View globalNotificationSeparator;
	private View globalNotificationHeaderSeparator;
	/**
	 * These drawables are static, so every instance and adapter shares them once
	 * loadMenuItemStates has filled them.
	 */
	private static Drawable arrowIcon;
	private static Drawable deleteIcon;
	private static Drawable normalState;
	private static Drawable focusedState;
	private static Drawable pressedState;
	/**
	 * Lock for the lazy loading of the shared drawables in loadMenuItemStates.
	 */
	private static Object syncRoot;
	private IntentData settings;
	private LinearLayout waitLayout;
	PixelConverter converter;
	private TextView global_notification_text;
	private TextView personal_notification_text;
	private TextView delete_notification_text;
	/**
	 * Read once in onCreate and never updated. The adapters and the delete task use it, so they
	 * follow connectivity at creation, while the fetch tasks call ConnectivityHelper.isOnline
	 * again on each run.
	 */
	private boolean hasConnectivity; 
	private TimerTask notificationTask;
	private Timer notificationTimer;
	
	/**
	 * View ids assigned in the constructor. Rows and the wait pane find their children through
	 * these ids, so the values must stay distinct.
	 */
	private final int LINEAR_ID;
	private final int TEXT_ID;
	private final int DESCRIPTION_ID;
	private final int ARROW_ID;
	private final int DELETE_BUTTON_ID;
	private final int GLOBAL_NOTIFICATION_LIST_ID;
	private TextView noNotificationsMessage;
	private final int NO_NOTIFICATIONS_TEXT_ID;
	private final int PROGRESS_ID;
	private LoggingUtility logger;
	private Button refreshButton;
	
	public NotificationDrawerActivity() {
		this.TAG = LoggingUtility.getTagFromObject(this);
		this.notificationHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ArrayList<Notification> notifications;
				try {
					// Any failure while reading the bundle, or a missing entry, leaves an empty
					// list. An empty poll then counts as zero and shows the inactive icon.
					notifications = (ArrayList<Notification>)msg.getData().getSerializable("com.tornetia.smartcare.android.t3.notification_data");
					if(notifications == null) notifications = new ArrayList<Notification>();
				}
				catch(Exception e){					
					notifications = new ArrayList<Notification>();
				}
				int notificationCount = notifications.size(); 
				// Stores the count in the inherited field, so other code sees the size of the
				// latest poll.
				NotificationDrawerActivity.this.notificationCountInList = notificationCount;
				// A non-empty poll reloads the lists through populateNotifications. That call runs
				// its own forced fetch and does not reuse this list.
				if(notificationCount > 0){
					notificationButton.setImageResource(settings.getActiveNotificationIcon());
					notificationButton.setClickable(true);
					notificationButton.setImageResource(settings.getActiveNotificationIcon());
					populateNotifications(true);
				}
				else {
					notificationButton.setImageResource(settings.getNotificationIcon());
					notificationButton.setImageResource(settings.getNotificationIcon());
				}
				
				// Caches the latest poll under the same key the load handler writes. If
				// serialization throws IOException, the commit is skipped and the earlier cached
				// value stays.
				SharedPreferences prefs = NotificationDrawerActivity.this.getSharedPreferences("t3notifications", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				try{
					editor.putString("com.tornetia.smartcare.android.t3.notification_data", ObjectSerializer.serialize(notifications));
					editor.commit();				
				}
				catch(IOException e){						
				}
			}
		};
		
		// Each getId call supplies one constant, so the order of these calls decides which id each
		// constant gets.
		IdGenerator idGenerator = new IdGenerator(ACTIVITY_ID_SEED);
		LINEAR_ID = idGenerator.getId();
		TEXT_ID = idGenerator.getId();
		DESCRIPTION_ID = idGenerator.getId();
		ARROW_ID = idGenerator.getId();
		DELETE_BUTTON_ID = idGenerator.getId();
		GLOBAL_NOTIFICATION_LIST_ID = idGenerator.getId();
		this.logger = new LoggingUtility(this, this.TAG);
		NO_NOTIFICATIONS_TEXT_ID = idGenerator.getId();
		PROGRESS_ID = idGenerator.getId();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings must load before drawContent, because every colour, drawable and the poll
		// interval come from them.
		this.settings = SettingsHelper.get(this);
		this.hasConnectivity = ConnectivityHelper.isOnline(this);
		this.converter = new PixelConverter(this);
		// The content is built first and wrapped by the base layout. The drawer is set up only
		// after that, and the first load runs last, because it touches views drawContent created.
		setContentView(super.drawSuperLayout(drawContent()));
		setUpNotifications();
		super.onCreateDrawer(savedInstanceState);
		populateNotifications(true);
	}
	private View drawContent()
	{
		LinearLayout linear = new LinearLayout(this);
		linear.setId(LINEAR_ID);
		linear.setOrientation(LinearLayout.VERTICAL);
		
		// A drawable id of 0 means no background image is configured, so the plain background
		// colour is used instead.
		if(settings.getBackgroundDrawableId() != 0){
			linear.setBackgroundDrawable(getResources().getDrawable(settings.getBackgroundDrawableId()));
		}
		else{
			linear.setBackgroundColor(settings.getBackgroundColor());
		}
		// Children stack top to bottom: separator, inbox header, swipe hint, separator, personal
		// list, separator, notices header, header separator, global list, empty message, wait
		// pane. Every section starts GONE, and populateNotifications decides which ones appear.
		LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		linear.setLayoutParams(linearParams);	
		
		View separator = new View(this);
		separator.setBackgroundColor(settings.getSeparatorColor());
		separator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		linear.addView(separator);
		
		
		
		personal_notification_text = new TextView(this);
		personal_notification_text.setTextColor(settings.getBackgroundColor());
		personal_notification_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		personal_notification_text.setText("YOUR INBOX");
		personal_notification_text.setGravity(Gravity.CENTER);
		personal_notification_text.setPadding(0, converter.toUnscaled(2), 0, converter.toUnscaled(2));
		personal_notification_text.setVisibility(View.GONE);
		RelativeLayout.LayoutParams personal_notification_text_layoutparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		linear.addView(personal_notification_text, personal_notification_text_layoutparams);
		
		delete_notification_text = new TextView(this);
		
		delete_notification_text.setTextColor(settings.getTopBarButtonColor());
		delete_notification_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		delete_notification_text.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, settings.getSecondaryColor()));
		delete_notification_text.setText("SWIPE LEFT TO DELETE A MESSAGE");
		delete_notification_text.setGravity(Gravity.CENTER);
		delete_notification_text.setPadding(0, converter.toUnscaled(2), 0, converter.toUnscaled(2));
		delete_notification_text.setVisibility(View.GONE);
		RelativeLayout.LayoutParams delete_notification_text_layoutparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		linear.addView(delete_notification_text, delete_notification_text_layoutparams);
		
		personalNotificationSeparator = new View(this);
		personalNotificationSeparator.setBackgroundColor(settings.getSeparatorColor());
		personalNotificationSeparator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		personalNotificationSeparator.setVisibility(View.GONE);
		linear.addView(personalNotificationSeparator);
		
		notificationList = new ListView(this);
		// The personal list gets the platform list id, while the global list uses a generated id.
		// The personal adapter is set through the inherited setListAdapter, but the global adapter
		// is set directly.
		notificationList.setId(android.R.id.list);
		notificationList.setItemsCanFocus(true);
		notificationList.setScrollingCacheEnabled(false);
		notificationList.setVerticalFadingEdgeEnabled(false);
		notificationList.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, settings.getMenuColor()));
		// With a solid divider the gradient runs from the second menu colour to the separator
		// colour and back, so the line fades into the row colour at both ends. Otherwise all three
		// stops use the separator colour, giving an even line. Either way getMenuColor must have
		// at least two entries.
		if (settings.isMenuListDividerSolid()) {
			int[] colors = new int[] {
				settings.getMenuColor()[1],
				settings.getSeparatorColor(),
				settings.getMenuColor()[1]
			};
			notificationList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
			notificationList.setDividerHeight(1);
		}
		else {
			int[] colors = new int[] {
				settings.getSeparatorColor(),
				settings.getSeparatorColor(),
				settings.getSeparatorColor()
			};
			notificationList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
			notificationList.setDividerHeight(1);
		}
		// A fully transparent cache hint stops the list from painting a solid colour over the
		// gradient background while it scrolls.
		notificationList.setCacheColorHint(Color.parseColor("#00000000"));
		notificationList.setVisibility(View.GONE);
		notificationList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		linear.addView(notificationList);		
				
		globalNotificationSeparator = new View(this);
		globalNotificationSeparator.setBackgroundColor(settings.getSeparatorColor());
		globalNotificationSeparator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		globalNotificationSeparator.setVisibility(View.GONE);
		linear.addView(globalNotificationSeparator);
		
		global_notification_text = new TextView(this);
		global_notification_text.setTextColor(settings.getBackgroundColor());
		global_notification_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		global_notification_text.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, settings.getSecondaryColor()));
		global_notification_text.setText("YOUR NOTICES");
		global_notification_text.setGravity(Gravity.CENTER);
		global_notification_text.setPadding(0, converter.toUnscaled(2), 0, converter.toUnscaled(2));
		global_notification_text.setVisibility(View.GONE);
		RelativeLayout.LayoutParams global_notification_text_layoutparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		linear.addView(global_notification_text, global_notification_text_layoutparams);
		
		globalNotificationHeaderSeparator = new View(this);
		globalNotificationHeaderSeparator.setBackgroundColor(settings.getSeparatorColor());
		globalNotificationHeaderSeparator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
		globalNotificationHeaderSeparator.setVisibility(View.GONE);
		linear.addView(globalNotificationHeaderSeparator);
		
		globalNotificationList = new ListView(this);
		globalNotificationList.setId(GLOBAL_NOTIFICATION_LIST_ID);
		globalNotificationList.setItemsCanFocus(true);
		globalNotificationList.setVerticalFadingEdgeEnabled(false);
		globalNotificationList.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, settings.getMenuColor()));
		if (settings.isMenuListDividerSolid()) {
			int[] colors = new int[] {
				settings.getMenuColor()[1],
				settings.getSeparatorColor(),
				settings.getMenuColor()[1]
			};
			globalNotificationList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
			globalNotificationList.setDividerHeight(1);
		}
		else {
			int[] colors = new int[] {
				settings.getSeparatorColor(),
				settings.getSeparatorColor(),
				settings.getSeparatorColor()
			};
			globalNotificationList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
			globalNotificationList.setDividerHeight(1);
		}
		globalNotificationList.setVisibility(View.GONE);
		globalNotificationList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		linear.addView(globalNotificationList);	
		
		noNotificationsMessage = new TextView(this);
		noNotificationsMessage.setId(NO_NOTIFICATIONS_TEXT_ID);
		noNotificationsMessage.setTextColor(settings.getBackgroundColor());
		noNotificationsMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		noNotificationsMessage.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, settings.getSecondaryColor()));
		noNotificationsMessage.setText("No Notifications");
		noNotificationsMessage.setGravity(Gravity.CENTER);
		noNotificationsMessage.setPadding(0, converter.toUnscaled(2), 0, converter.toUnscaled(2));
		noNotificationsMessage.setVisibility(View.GONE);
		RelativeLayout.LayoutParams noNotificationsMessageParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		linear.addView(noNotificationsMessage, noNotificationsMessageParams);
		
		// The wait pane fills the remaining space and holds a progress indicator. startWait and
		// stopWait toggle both of them.
		waitLayout = new LinearLayout(this);
		waitLayout.setBackgroundColor(settings.getBackgroundColor());
		waitLayout.setGravity(Gravity.CENTER);
		// The empty click handler and the consuming long-click and touch handlers make the pane
		// swallow input while it is shown.
		waitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		waitLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
		waitLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
	    // When focus leaves the pane, the request to take focus back is posted to the root layout.
	    // It therefore runs after the current focus change has finished.
	    waitLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
	            if (!hasFocus) {
	            //If wait pane no longer has focus, force it back on
	               linear.post(new Runnable() {
	                   public void run() {
	                	   waitLayout.requestFocus();
	                   }
	                });
	            }
			}
	     });
	
		RelativeLayout.LayoutParams waitLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		AVLoadingIndicatorView progress = Utilities.getAVLoadingIndicatorView(this, settings.getPrimaryTextColor());
		progress.setId(PROGRESS_ID);
		// The indicator's height and bottom margin pass through PixelConverter.toUnscaled before
		// use.
		LinearLayout.LayoutParams waitProgressParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, converter.toUnscaled(75));
		waitProgressParams.bottomMargin = converter.toUnscaled(25);
		waitLayout.addView(progress, waitProgressParams);
		
		linear.addView(waitLayout, waitLayoutParams);
		
		return linear;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Invalidating both lists makes every visible row rebind through getView after the
		// configuration change.
		this.notificationList.invalidateViews();
		this.globalNotificationList.invalidateViews();
	}
	/**
	 * Needs drawContent to have run, since waitLayout and the progress view are looked up
	 * directly.
	 */
	public void stopWait() {
		AVLoadingIndicatorView progress = (AVLoadingIndicatorView)waitLayout.findViewById(PROGRESS_ID);
		progress.setVisibility(View.GONE);
		waitLayout.setVisibility(View.GONE);
	}	
	
	public void startWait(){
		AVLoadingIndicatorView progress = (AVLoadingIndicatorView)waitLayout.findViewById(PROGRESS_ID);
		progress.setVisibility(View.VISIBLE);
		waitLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void populateNotifications(boolean forceRefresh)
	{
		// Every section is hidden before the wait pane appears, so stale rows are not shown while
		// the fetch runs.
		notificationList.setVisibility(View.GONE);
		globalNotificationList.setVisibility(View.GONE);
		personal_notification_text.setVisibility(View.GONE);
		delete_notification_text.setVisibility(View.GONE);
		personalNotificationSeparator.setVisibility(View.GONE);
		global_notification_text.setVisibility(View.GONE);		
		globalNotificationSeparator.setVisibility(View.GONE);
		globalNotificationHeaderSeparator.setVisibility(View.GONE);
		startWait();
		// Built without a Looper argument, so it binds to the calling thread. In this file
		// populateNotifications is called from onCreate, from notificationHandler and from
		// onPostExecute, all on the main thread.
		final Handler uiHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				try{
					final Serializable notificationResult = msg.getData().getSerializable(NOTIFICATION_OUTPUT);
					// A missing entry (the task posts none for a null fetch) or a value of the
					// wrong type becomes an empty list, so the screen still settles.
					ArrayList<Notification> notifications = notificationResult != null && notificationResult instanceof ArrayList<?> ? (ArrayList<Notification>)notificationResult : new ArrayList<Notification>();
					notificationButton.setImageResource(settings.getActiveNotificationIcon());
					// Hidden at first. The checks below set it to GONE when personal rows exist,
					// or to VISIBLE when both lists are empty.
					noNotificationsMessage.setVisibility(View.INVISIBLE);
					ArrayList<Notification> personalNotifications = NotificationRetriever.getPersonalNotifications(notifications);
					
					if(personalNotifications.size() > 0){
						
						// The personal adapter is given android.R.layout.activity_list_item as its
						// resource id. The adapter overrides getView, so this value acts only as
						// the marker that enables delete buttons and swipe handling for personal
						// rows.
						setListAdapter(new NotificationListAdapter(NotificationDrawerActivity.this, android.R.layout.activity_list_item, SettingsHelper.get(NotificationDrawerActivity.this), personalNotifications));
						noNotificationsMessage.setVisibility(View.GONE);
						
						personal_notification_text.setVisibility(View.VISIBLE);
						delete_notification_text.setVisibility(View.VISIBLE);
						personalNotificationSeparator.setVisibility(View.VISIBLE);
					}
					else {
						setListAdapter(new NotificationListAdapter(NotificationDrawerActivity.this, android.R.layout.activity_list_item, SettingsHelper.get(NotificationDrawerActivity.this), new ArrayList<Notification>()));
						personal_notification_text.setVisibility(View.GONE);
						delete_notification_text.setVisibility(View.GONE);
						personalNotificationSeparator.setVisibility(View.GONE);
					}
					
					// With 2 personal and 0 global items, only the inbox header, swipe hint and
					// first separator show, and the notices section stays GONE. With 0 and 0, only
					// the "No Notifications" text appears.
					ArrayList<Notification> globalNotifications = NotificationRetriever.getGlobalNotifications(notifications);
					if(globalNotifications.size() > 0){
						globalNotificationList.setAdapter(new NotificationListAdapter(NotificationDrawerActivity.this, GLOBAL_NOTIFICATION_LIST_ID, SettingsHelper.get(NotificationDrawerActivity.this), globalNotifications));
						global_notification_text.setVisibility(View.VISIBLE);
						if(personalNotifications.size() > 0)
						{
							// This separator divides the two sections, so it shows only when both
							// lists have items. The header separator below shows whenever notices
							// exist.
							globalNotificationSeparator.setVisibility(View.VISIBLE);						
						}
						globalNotificationHeaderSeparator.setVisibility(View.VISIBLE);						
					}
					else{
						// Empty lists still get a fresh adapter, so rows from an earlier load are
						// removed.
						globalNotificationList.setAdapter(new NotificationListAdapter(NotificationDrawerActivity.this, GLOBAL_NOTIFICATION_LIST_ID, SettingsHelper.get(NotificationDrawerActivity.this), new ArrayList<Notification>()));
						global_notification_text.setVisibility(View.GONE);
						globalNotificationSeparator.setVisibility(View.GONE);
						globalNotificationHeaderSeparator.setVisibility(View.GONE);
					}
					
					if(personalNotifications.size() == 0 && globalNotifications.size() == 0){
						noNotificationsMessage.setVisibility(View.VISIBLE);
						
					}
					notificationList.setVisibility(View.VISIBLE);
					globalNotificationList.setVisibility(View.VISIBLE);
					stopWait();
					notificationList.invalidateViews();
					globalNotificationList.invalidateViews();
					
					// Caches the full list, personal and global together, under the same key the
					// polling handler uses.
					SharedPreferences prefs = NotificationDrawerActivity.this.getSharedPreferences("t3notifications", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					try{
						editor.putString("com.tornetia.smartcare.android.t3.notification_data", ObjectSerializer.serialize(notifications));
						editor.commit();				
					}
					catch(IOException e){							
					}					
				}
				finally {
					// The finally block repeats the final steps, so the lists reappear and the
					// wait pane closes even if something above throws.
					notificationList.setVisibility(View.VISIBLE);
					globalNotificationList.setVisibility(View.VISIBLE);
					stopWait();
					notificationList.invalidateViews();
					globalNotificationList.invalidateViews();
				}
			}
		};
		
		// A local class so it can read the forceRefresh argument and this call's uiHandler. Online
		// fetches pass forceRefresh on, and offline runs read cached notifications instead.
		class NotificationRetrieveTask extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... params) { 
				Bundle resultBundle = new Bundle();
				ArrayList<Notification> notifications = ConnectivityHelper.isOnline(NotificationDrawerActivity.this) ? NotificationRetriever.getNotifications(NotificationDrawerActivity.this, forceRefresh) : NotificationRetriever.getOfflineNotifications(NotificationDrawerActivity.this);
				// A null result (no account or device token) is posted without a list, which the
				// handler shows as an empty one, so the wait pane still comes down.
				if (notifications != null) {
					resultBundle.putSerializable(NOTIFICATION_OUTPUT, notifications);
				}
				Message msg = new Message();
				msg.setData(resultBundle);
				uiHandler.sendMessage(msg);
				return null;
			}
		}
		
		new NotificationRetrieveTask().execute();
	}
	
	private void setUpNotifications(){
		// The poll starts only if the device is online at creation, and only one timer is ever
		// made per instance.
		if(ConnectivityHelper.isOnline(this)){
			if(notificationTimer == null){
				notificationTimer = new Timer();
				notificationTask = new TimerTask(){
					// The timer runs this on its own background thread. Each tick starts a new
					// NotificationHandlerTask.
					public void run()
					{
						new NotificationHandlerTask().execute();
					}
				};
				int notificationInterval = settings.getNotificationInterval();
				// An interval of zero or less creates the timer but schedules nothing. With 60000,
				// the first poll runs one second after setup and then every 60 seconds, measured
				// from the start of the previous run (fixed-delay).
				if(notificationInterval > 0) notificationTimer.schedule(notificationTask, 1000, notificationInterval);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Ends the polling that setUpNotifications started, so it stops with this screen.
		if(notificationTimer != null){
			notificationTimer.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Polling always forces a refresh when online. A null result sends no message, so the button
	 * and count keep their previous state.
	 */
	private class NotificationHandlerTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) { 
			Bundle resultBundle = new Bundle();
			ArrayList<Notification> notifications = ConnectivityHelper.isOnline(NotificationDrawerActivity.this) ? NotificationRetriever.getNotifications(NotificationDrawerActivity.this,true) : NotificationRetriever.getOfflineNotifications(NotificationDrawerActivity.this);
			if (notifications != null) {
				resultBundle.putSerializable("com.tornetia.smartcare.android.t3.notification_data", notifications);
				Message msg = new Message();
				msg.setData(resultBundle);
				notificationHandler.sendMessage(msg);
			}
			return null;
		}
	}
	
	static {
		NotificationDrawerActivity.syncRoot = new Object();
	}
	
	static {
		NotificationDrawerActivity.normalState = null;
		NotificationDrawerActivity.focusedState = null;
		NotificationDrawerActivity.pressedState = null;
	}
	
	static {
		NotificationDrawerActivity.arrowIcon = null;
		NotificationDrawerActivity.deleteIcon = null;
	}
	
	/**
	 * Binds Notification items to rows built in code. One instance serves each list, and the
	 * resource id tells personal lists from global ones.
	 */
	private class NotificationListAdapter extends ArrayAdapter<Notification> {
		private final int textViewResourceId;
		private final IntentData settings;
		private final PixelConverter converter;
		private final Set<String> offlineActions;
		
		public NotificationListAdapter(final Context context, final int textViewResourceId, final IntentData settings, final ArrayList<Notification> items) {
			super(context, textViewResourceId, items);
			this.textViewResourceId = textViewResourceId;
			this.settings = settings;
			this.converter = new PixelConverter(context);
			// Loads the shared row drawables before any row is drawn.
			this.loadMenuItemStates(context);
			// The set of allowed offline actions is fetched only when the screen started offline.
			// A null set means every URL action is allowed.
			if(!NotificationDrawerActivity.this.hasConnectivity){
				this.offlineActions = TouchMapHelper.getOfflineActions(settings);
			}
			else this.offlineActions = null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. Their children exist already, so only the background,
			// texts, visibility and listeners are rebound below.
			View v = convertView;
			ListView listView = (ListView)parent;
			if (v == null) {
				RelativeLayout relative = new RelativeLayout(getContext());
				relative.setPadding(10, 10, 5, 10);
				TextView titleView = new TextView(getContext());
				titleView.setId(TEXT_ID);
				titleView.setTextColor(this.settings.getMenuTextColor()[0]);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				titleView.setEllipsize(TruncateAt.END);
				titleView.setMaxLines(1);
				titleView.setHorizontallyScrolling(true);
				titleView.setPadding(0, 0, 0, 3);
				RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);	
				// Title and description both sit left of the arrow, so long text ends with an
				// ellipsis before the icon rather than under it.
				titleParams.addRule(RelativeLayout.LEFT_OF, NotificationDrawerActivity.this.ARROW_ID);	
				relative.addView(titleView, titleParams);
				TextView descriptionView = new TextView(getContext());
				descriptionView.setId(NotificationDrawerActivity.this.DESCRIPTION_ID);
				descriptionView.setTextColor(this.settings.getMenuTextColor()[1]);
				descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				descriptionView.setEllipsize(TruncateAt.END);
				descriptionView.setMaxLines(1);
				descriptionView.setHorizontallyScrolling(true);
				RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				descriptionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				descriptionParams.addRule(RelativeLayout.BELOW, NotificationDrawerActivity.this.TEXT_ID);
				descriptionParams.addRule(RelativeLayout.LEFT_OF, NotificationDrawerActivity.this.ARROW_ID);
				relative.addView(descriptionView, descriptionParams);
				ImageView arrow = new ImageView(getContext());
				arrow.setId(NotificationDrawerActivity.this.ARROW_ID);
				if (NotificationDrawerActivity.arrowIcon != null) {
					arrow.setImageDrawable(NotificationDrawerActivity.arrowIcon);
				}
				final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imageParams.setMargins(10, 0, 10, 0);
				imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
				arrow.setLayoutParams(imageParams);
				relative.addView(arrow);						
				// The delete button shares the arrow's right-hand spot and starts hidden. Only
				// personal lists get it, and only when the screen started online.
				if(hasConnectivity && (textViewResourceId == android.R.layout.activity_list_item)) 
				{
					ImageView deleteButton = new ImageView(getContext());
					deleteButton.setId(DELETE_BUTTON_ID);
					if (NotificationDrawerActivity.deleteIcon != null) {
						deleteButton.setImageDrawable(NotificationDrawerActivity.deleteIcon);
					}
					deleteButton.setVisibility(View.GONE);
					final RelativeLayout.LayoutParams deleteButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					deleteButtonParams.setMargins(3, 6, 0, 0);
					deleteButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					deleteButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
					deleteButton.setLayoutParams(deleteButtonParams);
					relative.addView(deleteButton);
				}
				v = relative;
			}
			// A new state list is built per bind. The first matching state wins, so selected and
			// pressed come before the wildcard fallback to the normal gradient.
			StateListDrawable menuItemBackground = new StateListDrawable();
			menuItemBackground.setDither(true);
			menuItemBackground.addState(new int[] { android.R.attr.state_selected }, NotificationDrawerActivity.focusedState);
			menuItemBackground.addState(new int[] { android.R.attr.state_pressed }, NotificationDrawerActivity.pressedState);
			menuItemBackground.addState(StateSet.WILD_CARD, NotificationDrawerActivity.normalState);
			v.setBackgroundDrawable(menuItemBackground);		        
			final Notification item = (Notification)listView.getItemAtPosition(position);
			if (item != null) {
				final TextView text = ((TextView)v.findViewById(NotificationDrawerActivity.this.TEXT_ID));
				if (text != null) {
					text.setText(item.Title);
				}
				final TextView description = ((TextView)v.findViewById(NotificationDrawerActivity.this.DESCRIPTION_ID));
				if (description != null) {
					description.setText(item.Description);
				}				
		
				final ImageView arrow = (ImageView)v.findViewById(NotificationDrawerActivity.this.ARROW_ID);	
				// The arrow appears only for items whose Url has non-blank text, which are also
				// the only rows that can be opened.
				arrow.setVisibility(item.Url != null && item.Url.trim().length() > 0 ? View.VISIBLE : View.GONE);			
					
				final ImageView deleteButton = (ImageView)v.findViewById(NotificationDrawerActivity.this.DELETE_BUTTON_ID);				
				if(deleteButton !=null){
					// A reused row may still show the delete button for the notification it held before.
					deleteButton.setVisibility(View.GONE);
					deleteButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// The button is hidden at once, before the background delete finishes.
							v.setVisibility(View.GONE);
							NotificationListAdapter.this.deleteNotification(item.ID);					
						}					
					});
				}
				// A fresh detector is attached on every bind. The click handler below asks this
				// same instance whether the touch was a swipe.
				final SwipeDetector swipeDetector = new SwipeDetector();
				v.setOnTouchListener(swipeDetector);
								
				if(item.Url != null && item.Url.trim().length() > 0){
					// Rows with a URL act normally when online, or when offline with the URL in
					// the allowed offline actions. Other rows show the no-network dialog instead.
					if(offlineActions == null || offlineActions.contains(item.Url)) {  
						v.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View view) {
								// A tap first closes any open delete button. Only when none was
								// open does it go on to either show the button after a swipe or
								// open the item.
								if (!NotificationListAdapter.this.hideDeleteButton(view)) {
									if (NotificationDrawerActivity.this.hasConnectivity && (NotificationListAdapter.this.textViewResourceId == android.R.layout.activity_list_item) && swipeDetector.swipeDetected()) 
									{
										NotificationListAdapter.this.showDeleteButton(view, item.ID);
									}
									else {
										//add the notification id into the query string
										final String notificationUrl = String.format("%s%s%s=%d", 
												item.Url,
												item.Url.contains("?") ? "&" : "?",
												"s_notificationId",
												item.ID);
										// With Url "inbox/item" and ID 42 the parsed string is
										// "inbox/item?s_notificationId=42". With "inbox/item?x=1"
										// it is "inbox/item?x=1&s_notificationId=42". The parsed
										// result goes back to the caller with RESULT_OK, and the
										// closing animation is suppressed.
										Intent returnedIntent = new Intent();
										returnedIntent.putExtra("com.tornetia.smartcare.android.t3.RESULTS", T3ActionParser.parse(notificationUrl));
										NotificationDrawerActivity.this.setResult(RESULT_OK, returnedIntent);
										NotificationDrawerActivity.this.finish();
										NotificationDrawerActivity.this.overridePendingTransition(0, 0);
									}
								}
							}
						});
		
						v.setOnLongClickListener(new View.OnLongClickListener() {				
							@Override
							public boolean onLongClick(View view) {
								//Show delete button
								if(NotificationDrawerActivity.this.hasConnectivity && (NotificationListAdapter.this.textViewResourceId == android.R.layout.activity_list_item)) {
									NotificationListAdapter.this.showDeleteButton(view, item.ID);
								}
								return true;
							}
						});
					}
					else {
						v.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View view) {					
								// The dialog has only a Cancel button, so the tap ends there.
								AlertDialog.Builder builder = new AlertDialog.Builder(NotificationDrawerActivity.this);
								builder.setMessage("Your device is not connected to any network. This operation cannot continue.")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {							
									@Override
									public void onClick(DialogInterface dialog, int which) {
										//do nothing												
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
		
						// Consumed so a long press on a blocked row does nothing.
						v.setOnLongClickListener(new View.OnLongClickListener() {				
							@Override
							public boolean onLongClick(View view) {
								return true;
							}
						});
					}
				}
				else {
					// Rows without a URL still get both listeners. Otherwise a recycled row would
					// keep the handlers of the notification it showed before.
					v.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View view) {
							//do nothing
						}
					});
					
					v.setOnLongClickListener(new View.OnLongClickListener() {				
						@Override
						public boolean onLongClick(View view) {
							return true;
						}
					});
				}
			}
	
			return v;
		}
		
		/**
		 * Checks, locks and checks again, so concurrent adapters load the shared drawables only
		 * once. The normal state comes from the menu colours of whichever adapter loads first.
		 * Since arrowIcon is part of the check, a failed icon load leaves it null and every new
		 * adapter repeats the full load.
		 */
		private void loadMenuItemStates(final Context context) {
			if (NotificationDrawerActivity.normalState == null || NotificationDrawerActivity.focusedState == null || NotificationDrawerActivity.pressedState == null || NotificationDrawerActivity.arrowIcon == null) {
				synchronized (NotificationDrawerActivity.syncRoot) {
					if (NotificationDrawerActivity.normalState == null || NotificationDrawerActivity.focusedState == null || NotificationDrawerActivity.pressedState == null || NotificationDrawerActivity.arrowIcon == null) {
						NotificationDrawerActivity.normalState = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, this.settings.getMenuColor());
						try {
							NotificationDrawerActivity.focusedState = ImageLoader.load(context, "menuitem_background_focus.9.png");
							NotificationDrawerActivity.pressedState = ImageLoader.load(context, "menuitem_background_pressed.9.png");											
						}
						catch (IOException e)
						{
							// If either row image fails to load, both states fall back to the
							// plain gradient, and rows simply show no highlight.
							NotificationDrawerActivity.focusedState = NotificationDrawerActivity.normalState;
							NotificationDrawerActivity.pressedState = NotificationDrawerActivity.normalState;	
						}
						try {
							NotificationDrawerActivity.arrowIcon = ImageLoader.load(context, "r_arrow.png");
							NotificationDrawerActivity.deleteIcon = ImageLoader.load(context, "red_cross.png");
						}
						catch (IOException e)
						{
							NotificationDrawerActivity.arrowIcon = null;
							NotificationDrawerActivity.deleteIcon = null;
						}
					}
				}
			}
		}
		
		/**
		 * Returns true only if the delete button was showing and has now been hidden. It always
		 * restores the arrow, undoing showDeleteButton.
		 */
		private boolean hideDeleteButton(View view)
		{
			boolean deleteButtonIsVisible = false;
			final ImageView deleteButton = (ImageView)view.findViewById(NotificationDrawerActivity.this.DELETE_BUTTON_ID);	
			final ImageView arrow = (ImageView)view.findViewById(NotificationDrawerActivity.this.ARROW_ID);	
			if(arrow != null)
			{
				arrow.setVisibility(View.VISIBLE);
			}
			if(deleteButton != null && deleteButton.getVisibility() != View.GONE){
				deleteButtonIsVisible = true;
				deleteButton.setVisibility(View.GONE);
			}			
			return deleteButtonIsVisible;
		}
		
		/**
		 * Swaps the arrow for the delete button in the same spot. Rows without a delete button
		 * only lose their arrow.
		 */
		private void showDeleteButton(View view, final int notificationId)
		{
			final ImageView deleteButton = (ImageView)view.findViewById(NotificationDrawerActivity.this.DELETE_BUTTON_ID);
			if(deleteButton != null){
				deleteButton.setVisibility(View.VISIBLE);
			}
			final ImageView arrow = (ImageView)view.findViewById(NotificationDrawerActivity.this.ARROW_ID);	
			if(arrow != null)
			{
				arrow.setVisibility(View.GONE);
			}
		}
		
		/**
		 * The delete runs off the main thread, and its result comes back in onPostExecute.
		 */
		private void deleteNotification(final int notificationId)
		{			
			new DeleteNotificationTask().execute(notificationId);
		}
		
		public class DeleteNotificationTask extends AsyncTask<Integer, Void, Boolean> {
			@Override
			protected Boolean doInBackground(Integer... notificationId) { 
				// Returns false when the screen started offline, or when the user id or device
				// token is blank. The failure toast then appears.
				if(!NotificationDrawerActivity.this.hasConnectivity) return false;
				final String userId = NotificationListAdapter.this.settings.getContext().getUserId();
				final String deviceToken = NotificationListAdapter.this.settings.getDeviceToken();
				if(userId == null || userId.trim().length() == 0 || deviceToken == null || deviceToken.trim().length() == 0) return false;//cannot delete notification because we don't know the user id or device token
				// Trailing slashes are stripped from the base first. A base of "svc/api//", id 42,
				// token T and user U give "svc/api/notification/42/T/U".
				final String url = String.format("%s/notification/%d/%s/%s", NotificationListAdapter.this.settings.getNotificationUrl().replaceAll("/+$", ""), notificationId[0], deviceToken, userId);
				final ServiceProxy service = new ServiceProxy(NotificationDrawerActivity.this, NotificationListAdapter.this.settings.getContext(), ClientKeyHelper.getOrGenerateKey(NotificationDrawerActivity.this), NotificationListAdapter.this.settings.getConnectionTimeout(), NotificationListAdapter.this.settings.getSoTimeout());
				try {
					// Any exception from the call is logged with the URL and its stack trace and
					// reported as failure. The proxy is closed in both cases.
					service.webDelete(url);
					return true;
				}
				catch (Exception ex) {
					NotificationDrawerActivity.this.logger.logError(String.format("Could not delete notification.\nurl: %s\nException: %s", url, Log.getStackTraceString(ex)));
					return false;
				}
				finally{
					service.close();
				}
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				// On success both lists reload with a forced fetch, and a poll runs so the button
				// icon and count catch up. On failure the message asks the user to refresh.
				if(success){
					NotificationDrawerActivity.this.populateNotifications(true);
					new NotificationHandlerTask().execute();			
				}
				else {
					Toast.makeText(NotificationDrawerActivity.this.getApplicationContext(), "There was a problem deleting the selected notification. Click the Refresh button to see the most recent notifications.", Toast.LENGTH_LONG).show();
				}
			}
		}		
	}
}
