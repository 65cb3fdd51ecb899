/*
 * Builds a notification screen entirely in code: a header bar with Close (and Refresh when online
 * at creation), a personal "inbox" list, a "notices" list, and a wait overlay with a spinner.
 * populateNotifications hides both lists, shows the overlay, and starts a background task that
 * fetches notifications through NotificationRetriever. The task posts the list to a main-thread
 * Handler, which splits it into personal and global items, binds an adapter to each list, saves
 * the whole list to private preferences, and then shows the lists again. NotificationListAdapter
 * draws each row, returns a tapped row's parsed action to the caller with RESULT_OK, and on
 * personal rows shows a Delete button that calls the web service and reloads on success. The
 * hasConnectivity flag, captured once in onCreate, decides whether Refresh and Delete exist and
 * which actions stay tappable.
 */
package com.tornetia.smartcare.android.t3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.tornetia.smartcare.android.t3.models.Action;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.Notification;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

public class NotificationActivity extends ListActivity {
    /**
     * Public seed for the IdGenerator built in the constructor; all six view-id fields below are
     * drawn from that one generator.
     */
    public static final int ACTIVITY_ID_SEED = 11000001;
    /**
     * Bundle key shared by the two sides of a load: the background task stores the notification
     * list under it, and the Handler reads it back.
     */
    private static final String NOTIFICATION_OUTPUT = "com.tornetia.smartcare.android.t3.notification_output";

    /**
     * Gets the framework id android.R.id.list in onCreate, so ListActivity's setListAdapter binds
     * the personal adapter to this list.
     */
    private ListView notificationList;
    private ListView globalNotificationList;
    private TextView personalNotificationText;
    private TextView deleteNotificationText;
    private View personalNotificationSeparator;
    private TextView globalNotificationText;
    private View globalNotificationSeparator;
    private View globalNotificationHeaderSeparator;
    private LinearLayout waitLayout;
    private Button refreshButton;

    /**
     * These row drawables are static, so every instance and adapter shares them.
     * loadMenuItemStates fills them lazily under syncRoot, and nothing here resets them, so they
     * keep the menu colour of the settings first used to build them.
     */
    private static Drawable normalState;
    private static Drawable focusedState;
    private static Drawable pressedState;
    private static Drawable arrowIcon;
    private static Object syncRoot = new Object();

    /**
     * Snapshot taken in onCreate for building the layout and the adapters' constructor; the
     * Handler passes a fresh SettingsHelper.get result to each adapter it creates.
     */
    private IntentData settings;

    /**
     * Captured once in onCreate and never updated; it decides whether Refresh and Delete are
     * created, whether a delete request is attempted, and whether rows are limited to offline
     * actions.
     */
    private boolean hasConnectivity;


    private final String TAG = LoggingUtility.getTagFromObject(this);
    /**
     * These ids are final, so they must be assigned in the constructor. Rows use them with
     * findViewById and in RelativeLayout rules that place one child relative to another.
     */
    private final int LINEAR_ID;
    private final int TEXT_ID;
    private final int DESCRIPTION_ID;
    private final int ARROW_ID;
    private final int DELETE_BUTTON_ID;
    private final int GLOBAL_NOTIFICATION_LIST_ID;

    /**
     * Used only by DeleteNotificationTask, to log a failed delete together with its URL and stack
     * trace.
     */
    private LoggingUtility logger = new LoggingUtility(this, TAG);

    public NotificationActivity() {
        // A single generator hands out consecutive view ids.
        IdGenerator generator = new IdGenerator(ACTIVITY_ID_SEED);
        LINEAR_ID = generator.getId();
        TEXT_ID = generator.getId();
        DESCRIPTION_ID = generator.getId();
        ARROW_ID = generator.getId();
        DELETE_BUTTON_ID = generator.getId();
        GLOBAL_NOTIFICATION_LIST_ID = generator.getId();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework requires the superclass onCreate to run before the activity builds its own
        // views.
        super.onCreate(savedInstanceState);
        settings = SettingsHelper.get(this);
        // Only this snapshot is kept in a field. The background load checks connectivity again on
        // its own, so the two can disagree if the network changes after creation.
        hasConnectivity = ConnectivityHelper.isOnline(this);

        PixelConverter converter = new PixelConverter(this);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setId(LINEAR_ID);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // A background drawable id of 0 means no image is configured, so the layout falls back to
        // the plain background colour.
        if (settings.getBackgroundDrawableId() != 0) {
            mainLayout.setBackgroundDrawable(getResources().getDrawable(settings.getBackgroundDrawableId()));
        }
        else {
            mainLayout.setBackgroundColor(settings.getBackgroundColor());
        }
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        mainLayout.setLayoutParams(mainLayoutParams);

        RelativeLayout headerLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                converter.toUnscaled(40));
        headerLayout.setLayoutParams(headerLayoutParams);
        // getPrimaryColor supplies the colour array for a top-to-bottom gradient across the
        // 40-unit-high header.
        headerLayout.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, settings.getPrimaryColor()));

        TextView title = new TextView(this);
        title.setTextColor(settings.getPrimaryTextColor());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        title.setText("Notifications");
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        title.setLayoutParams(titleParams);
        headerLayout.addView(title);

        // The three-argument constructor applies the platform's small-button style instead of the
        // default button look.
        Button homeButton = new Button(this, null, android.R.attr.buttonStyleSmall);
        homeButton.setText("Close");
        homeButton.setTextColor(settings.getTopBarButtonTextColor());
        homeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        homeButton.setWidth(converter.toUnscaled(65));
        // MULTIPLY tints the stock button background with the configured top-bar colour while
        // keeping its shading.
        homeButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), Mode.MULTIPLY));
        RelativeLayout.LayoutParams homeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        homeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        homeParams.setMargins(3, 6, 0, 0);
        homeButton.setLayoutParams(homeParams);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close reports RESULT_CANCELED, so the caller receives no action.
                // overridePendingTransition(0,0) removes the exit animation.
                setResult(Activity.RESULT_CANCELED);
                finish();
                overridePendingTransition(0,0);
            }
        });
        headerLayout.addView(homeButton);

        // Refresh exists only if the device was online when the screen opened. Otherwise
        // refreshButton stays null, and nothing else in the class touches it.
        if (hasConnectivity) {
            refreshButton = new Button(this, null, android.R.attr.buttonStyleSmall);
            refreshButton.setText("Refresh");
            refreshButton.setTextColor(settings.getTopBarButtonTextColor());
            refreshButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            refreshButton.setWidth(converter.toUnscaled(65));
            refreshButton.getBackground().setColorFilter(new PorterDuffColorFilter(settings.getTopBarButtonColor(), Mode.MULTIPLY));
            RelativeLayout.LayoutParams refreshParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            refreshParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            refreshParams.setMargins(0, 6, 3, 0);
            refreshButton.setLayoutParams(refreshParams);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passing true asks the retriever for a forced update, unlike the first load
                    // in onCreate.
                    populateNotifications(true);
                }
            });
            headerLayout.addView(refreshButton);
        }
        mainLayout.addView(headerLayout);

        View separator = new View(this);
        separator.setBackgroundColor(settings.getSeparatorColor());
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
        mainLayout.addView(separator);

        // All section headers, separators and lists start GONE; only the Handler in
        // populateNotifications makes them visible, depending on which sections have items.
        personalNotificationText = new TextView(this);
        personalNotificationText.setTextColor(settings.getSecondaryTextColor());
        personalNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        personalNotificationText.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, settings.getSecondaryColor()));
        personalNotificationText.setText("Your inbox");
        personalNotificationText.setGravity(Gravity.CENTER);
        personalNotificationText.setPadding(0, converter.toUnscaled(2), 0, converter.toUnscaled(2));
        personalNotificationText.setVisibility(View.GONE);
        RelativeLayout.LayoutParams personalNotificationTextParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.addView(personalNotificationText, personalNotificationTextParams);

        deleteNotificationText = new TextView(this);
        deleteNotificationText.setTextColor(settings.getSecondaryTextColor());
        deleteNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        deleteNotificationText.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, settings.getSecondaryColor()));
        deleteNotificationText.setText("Swipe left to delete a message");
        deleteNotificationText.setGravity(Gravity.CENTER);
        deleteNotificationText.setPadding(0, converter.toUnscaled(2), 0, converter.toUnscaled(2));
        deleteNotificationText.setVisibility(View.GONE);
        RelativeLayout.LayoutParams deleteNotificationTextParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.addView(deleteNotificationText, deleteNotificationTextParams);

        personalNotificationSeparator = new View(this);
        personalNotificationSeparator.setBackgroundColor(settings.getSeparatorColor());
        personalNotificationSeparator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
        personalNotificationSeparator.setVisibility(View.GONE);
        mainLayout.addView(personalNotificationSeparator);

        notificationList = new ListView(this);
        notificationList.setId(android.R.id.list);
        // Rows can contain a focusable Delete button, so items must be allowed to take focus.
        notificationList.setItemsCanFocus(true);
        // Disabling the scrolling cache, together with the transparent cache colour hint below,
        // keeps the gradient background from being painted over while the list scrolls.
        notificationList.setScrollingCacheEnabled(false);
        notificationList.setVerticalFadingEdgeEnabled(false);
        notificationList.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, settings.getMenuColor()));
        if (settings.isMenuListDividerSolid()) {
            // Index 1 of the menu colours forms both ends of the divider gradient, so each divider
            // fades from the menu colour into the separator colour at the centre and back. For
            // example, with menu colours {A, B}, the divider is B, separator, B from right to
            // left.
            int[] colors = {settings.getMenuColor()[1], settings.getSeparatorColor(), settings.getMenuColor()[1]};
            notificationList.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, colors));
            notificationList.setDividerHeight(1);
        }
        else {
            // Three equal colours give a uniform one-pixel line, in contrast to the faded line
            // above.
            int[] colors = {settings.getSeparatorColor(), settings.getSeparatorColor(), settings.getSeparatorColor()};
            notificationList.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, colors));
            notificationList.setDividerHeight(1);
        }
        notificationList.setCacheColorHint(Color.parseColor("#00000000"));
        notificationList.setVisibility(View.GONE);
        notificationList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.addView(notificationList);

        globalNotificationSeparator = new View(this);
        globalNotificationSeparator.setBackgroundColor(settings.getSeparatorColor());
        globalNotificationSeparator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
        globalNotificationSeparator.setVisibility(View.GONE);
        mainLayout.addView(globalNotificationSeparator);

        globalNotificationText = new TextView(this);
        globalNotificationText.setTextColor(settings.getSecondaryTextColor());
        globalNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        globalNotificationText.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, settings.getSecondaryColor()));
        globalNotificationText.setText("Notices");
        globalNotificationText.setGravity(Gravity.CENTER);
        globalNotificationText.setPadding(0, converter.toUnscaled(2), 0, converter.toUnscaled(2));
        globalNotificationText.setVisibility(View.GONE);
        RelativeLayout.LayoutParams globalNotificationTextParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.addView(globalNotificationText, globalNotificationTextParams);

        globalNotificationHeaderSeparator = new View(this);
        globalNotificationHeaderSeparator.setBackgroundColor(settings.getSeparatorColor());
        globalNotificationHeaderSeparator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
        globalNotificationHeaderSeparator.setVisibility(View.GONE);
        mainLayout.addView(globalNotificationHeaderSeparator);

        globalNotificationList = new ListView(this);
        // This id is also passed to the global adapter as its textViewResourceId. The adapter
        // compares that value with android.R.layout.activity_list_item to tell the two lists
        // apart.
        globalNotificationList.setId(GLOBAL_NOTIFICATION_LIST_ID);
        globalNotificationList.setItemsCanFocus(true);
        globalNotificationList.setVerticalFadingEdgeEnabled(false);
        globalNotificationList.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, settings.getMenuColor()));
        if (settings.isMenuListDividerSolid()) {
            int[] colors = {settings.getMenuColor()[1], settings.getSeparatorColor(), settings.getMenuColor()[1]};
            globalNotificationList.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, colors));
            globalNotificationList.setDividerHeight(1);
        }
        else {
            int[] colors = {settings.getSeparatorColor(), settings.getSeparatorColor(), settings.getSeparatorColor()};
            globalNotificationList.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, colors));
            globalNotificationList.setDividerHeight(1);
        }
        globalNotificationList.setVisibility(View.GONE);
        globalNotificationList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.addView(globalNotificationList);

        // The overlay is added last and fills the parent. While it is visible, both lists are
        // GONE, so it covers the area below the header.
        waitLayout = new LinearLayout(this);
        waitLayout.setBackgroundColor(settings.getBackgroundColor());
        waitLayout.setGravity(Gravity.CENTER);
        waitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prevent clicks on other elements behind the wait layout from moving menu focus.
            }
        });
        waitLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Prevent long clicks on other elements behind the wait layout from moving menu focus.
                return true;
            }
        });
        waitLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Prevent touches on other elements behind the wait layout from moving menu focus.
                return true;
            }
        });
        waitLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Focus is requested back through a post, so it happens on a later pass of the
                    // message queue rather than inside the focus-change callback itself.
                    mainLayout.post(new Runnable() {
                        public void run() {
                            waitLayout.requestFocus();
                        }
                    });
                }
            }
        });
        RelativeLayout.LayoutParams waitLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        ProgressBar progress = new ProgressBar(this);
        progress.setEnabled(true);

        // The spinner is 75 units square, with a 25-unit bottom margin that lifts it slightly
        // above the overlay's centre.
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(converter.toUnscaled(75), converter.toUnscaled(75));
        progressParams.bottomMargin = converter.toUnscaled(25);
        waitLayout.addView(progress, progressParams);
        mainLayout.addView(waitLayout, waitLayoutParams);

        // The content view must be set before populateNotifications runs, because that method
        // toggles the views created above.
        setContentView(mainLayout);

        // The first load is not forced, unlike the loads triggered by Refresh or a successful
        // delete.
        populateNotifications(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is not rebuilt on a configuration change; both lists only redraw their
        // existing rows.
        notificationList.invalidateViews();
        globalNotificationList.invalidateViews();
    }

    /**
     * Every caller (onCreate, the Refresh click and DeleteNotificationTask.onPostExecute) runs on
     * the main thread. Each call hides all result views and shows the overlay before starting the
     * asynchronous load.
     */
    private void populateNotifications(final boolean forceUpdate) {
        notificationList.setVisibility(View.GONE);
        globalNotificationList.setVisibility(View.GONE);
        personalNotificationText.setVisibility(View.GONE);
        deleteNotificationText.setVisibility(View.GONE);
        personalNotificationSeparator.setVisibility(View.GONE);
        globalNotificationText.setVisibility(View.GONE);
        globalNotificationSeparator.setVisibility(View.GONE);
        globalNotificationHeaderSeparator.setVisibility(View.GONE);
        waitLayout.setVisibility(View.VISIBLE);

        // A Handler created with no arguments binds to the current thread's Looper. Because every
        // caller is on the main thread, handleMessage runs there and may update views even though
        // the message comes from a background thread.
        final Handler notificationHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    Bundle data = message.getData();
                    Serializable notificationResult = data.getSerializable(NOTIFICATION_OUTPUT);

                    ArrayList<Notification> notifications;

                    // A missing key or a value of another type becomes an empty list. For example,
                    // a null result from the retriever is posted without the key, so both sections
                    // stay hidden and the overlay still comes down.
                    if (notificationResult == null || !(notificationResult instanceof ArrayList)) {
                        notifications = new ArrayList<Notification>();
                    } else {
                        // The cast is unchecked; the elements are taken to be Notification objects
                        // as put into the bundle by doInBackground.
                        notifications = (ArrayList<Notification>) notificationResult;
                    }

                    ArrayList<Notification> personalNotifications = NotificationRetriever.getPersonalNotifications(notifications);
                    if (personalNotifications.size() > 0) {
                        // android.R.layout.activity_list_item is not inflated here, because
                        // getView builds rows itself. It serves as the marker that lets personal
                        // rows offer Delete.
                        setListAdapter(new NotificationListAdapter(NotificationActivity.this,
                                android.R.layout.activity_list_item,
                                SettingsHelper.get(NotificationActivity.this),
                                personalNotifications));
                        personalNotificationText.setVisibility(View.VISIBLE);
                        deleteNotificationText.setVisibility(View.VISIBLE);
                        personalNotificationSeparator.setVisibility(View.VISIBLE);
                    }
                    else {
                        // An empty adapter is still set so that rows from a previous load are
                        // cleared when the new result has no personal items.
                        setListAdapter(new NotificationListAdapter(NotificationActivity.this,
                                android.R.layout.activity_list_item,
                                SettingsHelper.get(NotificationActivity.this),
                                new ArrayList<Notification>()));
                        personalNotificationText.setVisibility(View.GONE);
                        deleteNotificationText.setVisibility(View.GONE);
                        personalNotificationSeparator.setVisibility(View.GONE);
                    }

                    ArrayList<Notification> globalNotifications = NotificationRetriever.getGlobalNotifications(notifications);
                    if (globalNotifications.size() > 0) {
                        globalNotificationList.setAdapter(new NotificationListAdapter(NotificationActivity.this,
                                GLOBAL_NOTIFICATION_LIST_ID,
                                SettingsHelper.get(NotificationActivity.this),
                                globalNotifications));
                        globalNotificationText.setVisibility(View.VISIBLE);
                        // The separator between the two sections appears only when both have
                        // items. With zero personal items, the notices header directly follows the
                        // top separator.
                        if (personalNotifications.size() > 0) {
                            globalNotificationSeparator.setVisibility(View.VISIBLE);
                        }
                        globalNotificationHeaderSeparator.setVisibility(View.VISIBLE);
                    }
                    else {
                        globalNotificationList.setAdapter(new NotificationListAdapter(NotificationActivity.this,
                                GLOBAL_NOTIFICATION_LIST_ID,
                                SettingsHelper.get(NotificationActivity.this),
                                new ArrayList<Notification>()));
                        globalNotificationText.setVisibility(View.GONE);
                        globalNotificationSeparator.setVisibility(View.GONE);
                        globalNotificationHeaderSeparator.setVisibility(View.GONE);
                    }

                    // The full list, personal and global items together, is serialized into the
                    // private "t3notifications" preferences. commit() writes synchronously on the
                    // main thread.
                    SharedPreferences prefs = getSharedPreferences("t3notifications", MODE_PRIVATE);
                    Editor edit = prefs.edit();
                    try {
                        edit.putString("com.tornetia.smartcare.android.t3.notification_data", ObjectSerializer.serialize(notifications));
                        edit.commit();
                    } catch (IOException e) {
                        // Do not bother commiting if there is an exception.
                    }
                } finally {
                    // Running in finally, this restores the lists and removes the overlay even if
                    // splitting, binding or saving throws, so the spinner never stays up. Empty
                    // lists wrap to zero rows.
                    notificationList.setVisibility(View.VISIBLE);
                    globalNotificationList.setVisibility(View.VISIBLE);
                    waitLayout.setVisibility(View.GONE);
                    notificationList.invalidateViews();
                    globalNotificationList.invalidateViews();
                }
            }
        };

        // Declared inside the method, this task captures forceUpdate and notificationHandler.
        // doInBackground runs off the main thread, and its only link back to the UI is the posted
        // Message.
        class NotificationRetrieveTask extends AsyncTask<Void, Void, Void>
        {
            @Override
            protected Void doInBackground(Void... voids) {
                Bundle resultBundle = new Bundle();

                ArrayList<Notification> notifications;
                // Connectivity is checked again at run time. For example, a screen opened offline
                // has no Refresh or Delete, but if the network is back when this runs, the online
                // path is used.
                if (ConnectivityHelper.isOnline(NotificationActivity.this)) {
                    notifications = NotificationRetriever.getNotifications(NotificationActivity.this, forceUpdate);
                } else {
                    notifications = NotificationRetriever.getOfflineNotifications(NotificationActivity.this);
                }

                // A null result (no account or device token) is posted without a list, which the
                // handler shows as an empty one, so the wait overlay still comes down.
                if (notifications != null) {
                    resultBundle.putSerializable(NOTIFICATION_OUTPUT, notifications);
                }

                Message message = new Message();
                message.setData(resultBundle);

                // sendMessage from the worker thread queues the message to the main-thread Looper
                // the Handler was bound to.
                notificationHandler.sendMessage(message);

                return null;
            }
        }

        new NotificationRetrieveTask().execute();
    }

    /**
     * Builds each row in code instead of inflating a layout. A row is created once and then
     * reused, while its item-specific text, visibility and listeners are rebound on every getView
     * call.
     */
    private class NotificationListAdapter extends ArrayAdapter<Notification> {
        /**
         * Either android.R.layout.activity_list_item (personal list) or
         * GLOBAL_NOTIFICATION_LIST_ID (global list). Only the first value enables the Delete
         * button, swipe and long press.
         */
        private final int textViewResourceId;
        private final IntentData settings;
        private final PixelConverter converter;
        private final Set<String> offlineActions;

        public NotificationListAdapter(Context context, int textViewResourceId, IntentData settings, ArrayList<Notification> items) {
            super(context, textViewResourceId, items);
            this.textViewResourceId = textViewResourceId;
            this.settings = settings;
            this.converter = new PixelConverter(context);
            // Ensures the shared static drawables exist before any row is drawn. arrowIcon may
            // still be null afterwards if its image failed to load.
            loadMenuItemStates(context);
            // hasConnectivity is read once, in onCreate. When it was false, only URLs that name an
            // action of the offline set stay actionable; null means every URL is.
            if (!hasConnectivity) {
                offlineActions = TouchMapHelper.getOfflineActions(settings);
            }
            else {
                offlineActions = null;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows already hold the text views, arrow and possibly a Delete button, found
            // again by id below; a row is built only when no view is offered for reuse.
            View itemView = convertView;
            // The list has no header views, so getItemAtPosition(position) returns the same item
            // as this adapter's getItem(position).
            final ListView listView = (ListView) parent;

            if (itemView == null) {
                RelativeLayout notificationItemLayout = new RelativeLayout(getContext());
                // These padding and margin values are raw pixels, while the Delete button width
                // goes through the PixelConverter.
                notificationItemLayout.setPadding(10, 10, 5, 10);
                TextView line1 = new TextView(getContext());
                line1.setId(TEXT_ID);
                line1.setTextColor(settings.getMenuTextColor()[0]);
                line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                line1.setEllipsize(TruncateAt.END);
                line1.setMaxLines(1);
                line1.setHorizontallyScrolling(true);
                line1.setPadding(0, 0, 0, 3);
                RelativeLayout.LayoutParams line1Params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                line1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                line1Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // LEFT_OF refers to the arrow, which is added later. RelativeLayout resolves
                // sibling ids at layout time, so the title ellipsizes before the arrow.
                line1Params.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
                notificationItemLayout.addView(line1, line1Params);

                TextView line2 = new TextView(getContext());
                line2.setId(DESCRIPTION_ID);
                line2.setTextColor(settings.getMenuTextColor()[1]);
                line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                line2.setEllipsize(TruncateAt.END);
                line2.setMaxLines(1);
                line2.setHorizontallyScrolling(true);
                RelativeLayout.LayoutParams line2Params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                line2Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                line2Params.addRule(RelativeLayout.BELOW, TEXT_ID);
                line2Params.addRule(RelativeLayout.LEFT_OF, ARROW_ID);
                notificationItemLayout.addView(line2, line2Params);

                ImageView arrow = new ImageView(getContext());
                arrow.setId(ARROW_ID);
                if (arrowIcon != null) {
                    arrow.setImageDrawable(arrowIcon);
                }
                RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                arrowParams.setMargins(10, 0, 10, 0);
                arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
                arrow.setLayoutParams(arrowParams);
                notificationItemLayout.addView(arrow);

                // Delete is created only for the personal list, and only if the device was online
                // at creation. ListView reuses views only within one list, so a global row never
                // receives this button.
                if (hasConnectivity && textViewResourceId == android.R.layout.activity_list_item) {
                    Button deleteButton = new Button(getContext(), null, android.R.attr.buttonStyleSmall);
                    deleteButton.setId(DELETE_BUTTON_ID);
                    deleteButton.setWidth(converter.toUnscaled(65));
                    deleteButton.setText("Delete");
                    deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    deleteButton.setTextColor(Color.WHITE);
                    deleteButton.getBackground().setColorFilter(new PorterDuffColorFilter(Color.RED,Mode.MULTIPLY));
                    // The button overlaps the arrow position at the right edge and stays hidden
                    // until a swipe or long press reveals it.
                    deleteButton.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams deleteButtonParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    deleteButtonParams.setMargins(3, 6, 0, 0);
                    deleteButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    deleteButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    deleteButton.setLayoutParams(deleteButtonParams);
                    notificationItemLayout.addView(deleteButton);
                }


                itemView = notificationItemLayout;
            }

            // A new StateListDrawable is built on each bind. States match in order, first match
            // wins, so a row that is both selected and pressed shows focusedState; the wildcard
            // entry is the fallback.
            StateListDrawable menuItemBackground = new StateListDrawable();
            menuItemBackground.setDither(true);
            menuItemBackground.addState(new int[] { android.R.attr.state_selected }, focusedState);
            menuItemBackground.addState(new int[] { android.R.attr.state_pressed }, pressedState);
            menuItemBackground.addState(StateSet.WILD_CARD, normalState);
            itemView.setBackgroundDrawable(menuItemBackground);

            final Notification item = (Notification) listView.getItemAtPosition(position);

            // If no item is found, the row keeps whatever text and listeners the reused view
            // already had.
            if (item != null) {
                TextView textView = (TextView) itemView.findViewById(TEXT_ID);
                if (textView != null) {
                    textView.setText(item.Title);
                }
                TextView descriptionView = (TextView) itemView.findViewById(DESCRIPTION_ID);
                if (descriptionView != null) {
                    descriptionView.setText(item.Description);
                }
                final ImageView arrow = ((ImageView) itemView.findViewById(ARROW_ID));
                // A URL that is blank after trimming, for example "  ", hides the arrow and is
                // treated like a missing URL in the listeners below.
                arrow.setVisibility(item.Url != null && item.Url.trim().length() > 0 ? View.VISIBLE : View.GONE);

                Button deleteButton = (Button)itemView.findViewById(DELETE_BUTTON_ID);
                if (deleteButton != null) {
                    // A reused row may still show Delete for the notification it held before.
                    deleteButton.setVisibility(View.GONE);
                    // The listener is replaced on every bind, so the button always deletes the
                    // notification this row currently shows.
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View button) {
                            button.setVisibility(View.GONE);
                            deleteNotification(item.ID);
                        }
                    });
                }

                // A new detector is attached on each bind; the click listener below asks this same
                // instance whether the gesture that led to the click was a swipe.
                final SwipeDetector swipeDetector = new SwipeDetector();
                itemView.setOnTouchListener(swipeDetector);

                if (item.Url != null && item.Url.trim().length() > 0) {
                    // A URL that cannot be parsed gives null, which makes the row non-actionable
                    // only when offline. When online, offlineActions is null and every URL row is
                    // actionable.
                    Action linkedAction = T3ActionParser.parse(item.Url);
                    if (offlineActions == null || (linkedAction != null && offlineActions.contains(linkedAction.Name))) {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // If Delete is showing, a tap only hides it and consumes the tap,
                                // so dismissing the button never opens the notification.
                                if (!hideDeleteButton(view)) {
                                    if (hasConnectivity && textViewResourceId == android.R.layout.activity_list_item && swipeDetector.swipeDetected()) {
                                        showDeleteButton(view, item.ID);
                                    }
                                    else {
                                        // Adds the notification id as a query parameter, choosing
                                        // "&" when the URL already has a query. For example,
                                        // "page?x=1" with ID 42 becomes
                                        // "page?x=1&s_notificationId=42", while "page" becomes
                                        // "page?s_notificationId=42".
                                        String notificationUrl = String.format("%s%s%s=%d", item.Url, item.Url.contains("?") ? "&" : "?", "s_notificationId", item.ID);
                                        Intent returnedIntent = new Intent();
                                        // The parsed action goes back to the caller under the
                                        // RESULTS extra with RESULT_OK. The activity then finishes
                                        // without a transition animation.
                                        returnedIntent.putExtra("com.tornetia.smartcare.android.t3.RESULTS", T3ActionParser.parse(notificationUrl));
                                        setResult(Activity.RESULT_OK, returnedIntent);
                                        finish();
                                        overridePendingTransition(0, 0);
                                    }
                                }
                            }
                        });

                        itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                // A long press reveals Delete on personal rows; on global rows it
                                // only consumes the event.
                                if (hasConnectivity && textViewResourceId == android.R.layout.activity_list_item) {
                                    showDeleteButton(view, item.ID);
                                }

                                // Return true to indicate that a long click has occurred. This helps prevent touch events from
                                // bubbling up to anything that might shift menu focus away from the notification message list.
                                return true;
                            }
                        });
                    }
                    else {
                        // Offline, and the URL's action is not in the offline set: a tap only shows a
                        // message that the action needs a network.
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dialog has only Cancel, which just closes it, so an offline
                                // tap on such a row never leaves the screen.
                                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
                                builder.setMessage(
                                        "Your device is not connected to any network. This operation cannot continue.");
                                builder.setIcon(android.R.drawable.ic_dialog_alert);
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });

                        itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                // Return true to indicate that a long click has occurred. This helps prevent touch events from
                                // bubbling up to anything that might shift menu focus away from the notification message list.
                                return true;
                            }
                        });
                    }
                }
                else {
                    // Rows without a URL still get listeners, so clicks and long presses are
                    // consumed rather than passed on, even on a reused row that previously held an
                    // actionable item.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // This notification has not specified a URL, thus it is merely a non-actionable message item.
                            // Prevent click events on it from moving menu focus.
                        }
                    });

                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // This notification has not specified a URL, thus it is merely a non-actionable message item.
                            // Prevent long click events on it from moving menu focus.
                            // Return true to indicate that a long click has occurred. This helps prevent touch events from
                            // bubbling up to anything that might shift menu focus away from the notification message list.
                            return true;
                        }
                    });
                }
            }

            return itemView;
        }

        /**
         * Double-checked loading: the outer test avoids the lock once all four drawables exist,
         * and the inner test under syncRoot stops two callers from both loading. If the arrow
         * image fails to load, arrowIcon stays null, so every later adapter reloads all four,
         * including normalState with its own menu colours.
         */
        private void loadMenuItemStates(Context context) {
            if (normalState == null || focusedState == null || pressedState == null || arrowIcon == null) {
                synchronized (syncRoot) {
                    if (normalState == null || focusedState == null || pressedState == null || arrowIcon == null) {
                        normalState = new GradientDrawable(Orientation.TOP_BOTTOM, settings.getMenuColor());
                        try {
                            focusedState = ImageLoader.load(context, "menuitem_background_focus.9.png");
                            pressedState = ImageLoader.load(context, "menuitem_background_pressed.9.png");
                        } catch (IOException e) {
                            // If either image fails, both states fall back to the plain gradient,
                            // so rows keep a background in every state.
                            focusedState = normalState;
                            pressedState = normalState;
                        }
                        try {
                            arrowIcon = ImageLoader.load(context, "ic_menu_arrow.png");
                        } catch (IOException e) {
                            // A null arrowIcon leaves the arrow ImageView empty, because getView
                            // sets the image only when one was loaded.
                            arrowIcon = null;
                        }
                    }
                }
            }
        }

        /**
         * Returns true only if this call hid a button that was not already GONE. Global rows have
         * no Delete button, so for them it always returns false and the tap proceeds.
         */
        private boolean hideDeleteButton(View view) {
            boolean deleteButtonHidden = false;
            Button deleteButton = (Button)view.findViewById(DELETE_BUTTON_ID);
            if (deleteButton != null && deleteButton.getVisibility() != View.GONE) {
                deleteButton.setVisibility(View.GONE);
                deleteButtonHidden = true;
            }
            return deleteButtonHidden;
        }

        /**
         * Only reveals the row's button. Which notification gets deleted was fixed by the button's
         * click listener when getView bound this row.
         */
        private void showDeleteButton(View view, int notificationId) {
            Button deleteButton = (Button)view.findViewById(DELETE_BUTTON_ID);
            if (deleteButton != null) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Each call starts a separate asynchronous request; the list is reloaded or an error toast
         * is shown when that request finishes.
         */
        private void deleteNotification(int notificationId) {
            new DeleteNotificationTask().execute(notificationId);
        }

        public class DeleteNotificationTask extends AsyncTask<Integer, Void, Boolean> {
            @Override
            protected Boolean doInBackground(Integer... notificationId) {
                // Uses the snapshot from onCreate, so no request is made if the screen opened
                // offline, and the result is the failure toast.
                if (!hasConnectivity) {
                    return false;
                }

                String userId = settings.getContext().getUserId();
                String deviceToken = settings.getDeviceToken();
                // A missing or blank user id or device token fails without a network call and
                // shows the same failure toast.
                if (userId == null || userId.trim().length() == 0 || deviceToken == null || deviceToken.trim().length() == 0) {
                    return false;
                }
                // Trailing slashes are stripped from the base URL before the path is added. For
                // example, "base//" with ID 42 gives "base/notification/42/" followed by the
                // token, a slash, and the user id.
                String url = String.format(
                        "%s/notification/%d/%s/%s",
                        settings.getNotificationUrl().replaceAll("/+$", ""),
                        notificationId[0],
                        deviceToken,
                        userId);

                // Built with the activity context, the settings context, the client key and both
                // timeouts; the proxy is closed in finally whether the delete succeeds or throws.
                ServiceProxy service = new ServiceProxy(NotificationActivity.this,
                        settings.getContext(),
                        ClientKeyHelper.getOrGenerateKey(NotificationActivity.this),
                        settings.getConnectionTimeout(),
                        settings.getSoTimeout());

                try {
                    // Reaching the next line means no exception was thrown, which is counted as
                    // success. Any exception is logged with the URL and reported as failure.
                    service.webDelete(url);
                    return true;
                }
                catch (Exception e) {
                    logger.logError(String.format("Could not delete notification.\nurl: %s\nException: %s", url, Log.getStackTraceString(e)));
                    return false;
                }
                finally {
                    service.close();
                }
            }

            @Override
            protected void onPostExecute(Boolean deleteSucceeded) {
                if (deleteSucceeded) {
                    populateNotifications(true);
                }
                else {
                    Toast.makeText(getApplicationContext(), "There was a problem deleting the selected notification. Click the Refresh button to see the most recent notifications.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
