/*
 * Splash activity that fills one shared T3Intent from resources, saved settings and the signed-in
 * user, then decides how the app starts. A launch from a notification hands the notification's
 * value to LoginActivity, and a launch with the login-setting extra first checks for an app update
 * and then opens the T3 screen. onActivityResult sends results back from the T3 screen, the
 * browser and the native launcher. It either starts the chosen widget, reopens T3 with
 * carried-over extras, or signs the user out. The intent field is reused for every start, so each
 * path adds or removes the RESULTS, PARENT_MENU and launch_notifications extras itself to keep
 * stale values from leaking into the next launch.
 */
package com.tornetia.smartcare.android.optimum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.t3.T3Intent;
import com.tornetia.smartcare.android.t3.helpers.ActionLauncher;
import com.tornetia.smartcare.android.t3.helpers.AuthContext;
import com.tornetia.smartcare.android.t3.helpers.ConnectivityHelper;
import com.tornetia.smartcare.android.t3.helpers.EnvironmentUtility;
import com.tornetia.smartcare.android.t3.helpers.LoggingUtility;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.helpers.T3ActionParser;
import com.tornetia.smartcare.android.t3.helpers.UpdateUtility;
import com.tornetia.smartcare.android.t3.models.Action;
import com.tornetia.smartcare.android.t3.models.ActionResult;
import com.tornetia.smartcare.android.t3.models.IntentData;
import com.tornetia.smartcare.android.t3.models.UserToken;
import com.tornetia.smartcare.android.t3.models.Version;
import com.tornetia.smartcare.android.t3.models.VersionRange;
import com.urbanairship.push.PushManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends Activity {

    /**
     * Built once in onCreate and reused for every start of the T3 screen; extras put on it stay
     * until they are removed, which is why every launch path clears the ones it does not set.
     */
    private T3Intent intent;
    /**
     * Created in onCreate before setIntentData runs, because setIntentData resolves the service,
     * reporting and notification URLs through it.
     */
    private EnvironmentUtility environmentUtil;
    long lastTimeLog = System.currentTimeMillis();
    private final String TAG =  LoggingUtility.getTagFromObject(this);
    private LoggingUtility logger = new LoggingUtility(false, TAG);

    //Id of the notification cancelled when the activity is destroyed.
    private static final int DOWNLOAD_NOTIFICATION_CODE = 1;
    /**
     * Fixed to true, so "Update now" always opens the store listing before the activity finishes.
     */
    private static final boolean usePlayStoreUpdate = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        String environment = getResources().getString(R.string.environment);
        String customer = getResources().getString(R.string.customer_id);
        String isolation = getResources().getString(R.string.isolation_prefix);

        // Must be assigned before setIntentData below, which calls getUrl on it.
        environmentUtil = new EnvironmentUtility(this, environment, customer, isolation);
        //read the saved settings to color the splash screen background
        IntentData intentData = SettingsHelper.get(this);
        //read the layout backround colors for splash screen
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        //Uses a specific gradient style
        if (intentData.getBackgroundSplashColor() != null)
            mainLayout.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { intentData.getBackgroundSplashColor()[0],
                                intentData.getBackgroundSplashColor()[1]}));

        // The auth context is taken from whoever is the current user at this moment.
        intent = new T3Intent(this, getAuthContext());

        setIntentData();
        // savedInstanceState is null only on the first creation, so a recreated activity, for
        // example after rotation, does not run the launch or update flow a second time.
        if (savedInstanceState == null) {
            launchApp();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SmartCareApp app = (SmartCareApp) getApplication();
        UserToken user = app.getCurrentUser();

        // Clears the payNow value left on the t3 intent
        if(intent.hasExtra("com.tornetia.smartcare.pay_now")) {
            // Removed so that a later restart of the T3 screen from this activity does not repeat
            // the pay-now request that launchT3 copied onto the intent.
            this.intent.removeExtra("com.tornetia.smartcare.pay_now");
        }

        //session expired: ask the user to log in again.
        if (!(requestCode == T3Intent.REQUEST_CODE && resultCode == RESULT_CANCELED)
                && app.getLastLogin() > 0
                && (user == null || !user.hasValue() || user.getUserName() == null
                        || user.getUserName().trim().length() == 0)
                && ConnectivityHelper.isOnline(this)) {

            // Session-expired case: the result is not a cancel from the T3 screen, the user has
            // logged in before (getLastLogin() > 0), the current token is missing or has a blank
            // user name, and the device is online. For example, a browser result that arrives
            // after the token was cleared lands here instead of reopening T3.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.user_session_expired))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                // Closes this activity without an animation and sends the user to LoginActivity.
                public void onClick(DialogInterface dialog, int id) {
                    setResult(Activity.RESULT_OK);
                    MainActivity.this.finish();
                    MainActivity.this.overridePendingTransition(0, 0);
                    Intent goLogin = new Intent(MainActivity.this, LoginActivity.class);
                    goLogin.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    MainActivity.this.startActivity(goLogin);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            // Skips the normal routing below, so nothing is relaunched while the dialog is up.
            return;
        }

        if(requestCode == T3Intent.REQUEST_CODE){

            if (resultCode == RESULT_OK) {

                // Only the first element is used; an empty or missing list leaves the activity as
                // it is.
                ArrayList<ActionResult> actionResults =
                        data.getParcelableArrayListExtra("com.tornetia.smartcare.android.t3.RESULTS");

                if(actionResults != null && actionResults.size() > 0) {

                    ActionLauncher actionLauncher = new ActionLauncher(this, user);
                    boolean launchNotifications = data.getBooleanExtra(
                            "com.tornetia.smartcare.android.t3.launch_notifications", false);
                    String searchPhrase = data.getStringExtra("com.tornetia.smartcare.android.t3.search_phrase");
                    boolean launched = actionLauncher.launchWidget(actionResults.get(0),
                            launchNotifications, searchPhrase);

                    // If no widget was launched, T3 is reopened without the old RESULTS extra so
                    // the screen does not receive the previous action again.
                    if(!launched){
                        if(intent.hasExtra("com.tornetia.smartcare.android.t3.RESULTS"))
                            intent.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
                        intent.startActivityIfNeeded();
                    }
                }

            } else {

                // Any result other than RESULT_OK from the T3 screen signs the user out. Both
                // preference files are emptied, and an exception while clearing them is ignored so
                // that the token is still cleared and the activity still finishes.
                try {
                    SharedPreferences prefs = getSharedPreferences("t3touchmap", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.clear();
                    prefsEditor.commit();

                    prefs = getSharedPreferences("t3previousBanner", MODE_PRIVATE);
                    prefsEditor = prefs.edit();
                    prefsEditor.clear();
                    prefsEditor.commit();
                } catch (Exception e) { }

                app.clearTokenAndTouchmap();

                setResult(Activity.RESULT_OK);
                MainActivity.this.finish();
                MainActivity.this.overridePendingTransition(0, 0);

                // RESULT_FIRST_USER also opens LoginActivity. RESULT_CANCELED only closes the
                // activity.
                if(resultCode == RESULT_FIRST_USER){
                    Intent goLogin = new Intent(MainActivity.this, LoginActivity.class);
                    goLogin.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    MainActivity.this.startActivity(goLogin);
                }
            }

        }else if(requestCode == ActionLauncher.BROWSER_RESULT_CODE){

            // Returning from the browser: each of the three extras is either set from the returned
            // data or removed from the shared intent. With data == null, all three are removed and
            // T3 reopens in its plain state.
            Action action = null;
            if (data != null){
                action = (Action)data.getSerializableExtra("com.tornetia.smartcare.android.t3.RESULTS");
            }

            if(action != null){
                intent.putExtra("com.tornetia.smartcare.android.t3.RESULTS", action);
            }else if(intent.hasExtra("com.tornetia.smartcare.android.t3.RESULTS")){
                intent.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
            }

            String parent = null;
            if (data != null) {
                parent = data.getStringExtra("com.tornetia.smartcare.android.t3.PARENT_MENU");
            }

            // A blank parent menu counts as absent, so "  " removes the extra instead of
            // forwarding it.
            if(parent != null && parent.trim().length() > 0){
                intent.putExtra("com.tornetia.smartcare.android.t3.PARENT_MENU", parent);
            }else if (intent.hasExtra("com.tornetia.smartcare.android.t3.PARENT_MENU")){
                intent.removeExtra("com.tornetia.smartcare.android.t3.PARENT_MENU");
            }

            if (data != null && data.getBooleanExtra("com.tornetia.smartcare.android.t3.launch_notifications", false)){
                intent.putExtra("com.tornetia.smartcare.android.t3.launch_notifications", true);
            } else if (intent.hasExtra("com.tornetia.smartcare.android.t3.launch_notifications")){
                intent.removeExtra("com.tornetia.smartcare.android.t3.launch_notifications");
            }

            intent.startActivityIfNeeded();

        }else if(requestCode == ActionLauncher.NATIVE_LAUNCHER_RESULT_CODE){
            // Returning from a native launcher always drops the action and the parent menu. Only
            // the notifications flag can be carried over.
            if(intent.hasExtra("com.tornetia.smartcare.android.t3.RESULTS")){
                intent.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");
            }

            if(intent.hasExtra("com.tornetia.smartcare.android.t3.PARENT_MENU")){
                intent.removeExtra("com.tornetia.smartcare.android.t3.PARENT_MENU");
            }

            if (data != null && data.getBooleanExtra("com.tornetia.smartcare.android.t3.launch_notifications", false)){
                intent.putExtra("com.tornetia.smartcare.android.t3.launch_notifications", true);
            } else if (intent.hasExtra("com.tornetia.smartcare.android.t3.launch_notifications")){
                intent.removeExtra("com.tornetia.smartcare.android.t3.launch_notifications");
            }

            intent.startActivityIfNeeded();
        }
    }

    /**
     * Cancels the notification with id 1 so it does not stay visible after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(DOWNLOAD_NOTIFICATION_CODE);
        super.onDestroy();
    }

    /**
     * Handles two start modes. A notification launch with a non-empty value forwards that value to
     * LoginActivity and finishes; with an empty value it does nothing. A login-setting launch runs
     * updateApp, and T3 starts here only when no update dialog was shown. With neither extra,
     * nothing is launched.
     */
    private void launchApp(){

        if(getIntent().getBooleanExtra(NotificationBroadcastReceiver.LAUNCHED_BY_NOTIFICATION,
                false)) {
            String t3Url = getIntent().
                    getStringExtra(NotificationBroadcastReceiver.NOTIFICATION_T3_URL);

            if (t3Url != null && t3Url.length() > 0) {
                Intent goLogin = new Intent(this, LoginActivity.class);
                goLogin.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goLogin.putExtra(NotificationBroadcastReceiver.NOTIFICATION_T3_URL, t3Url);
                this.startActivity(goLogin);

                MainActivity.this.finish();
                MainActivity.this.overridePendingTransition(0, 0);
            }

        } else if (getIntent().getBooleanExtra("com.tornetia.smartcare.login_setting", false)) {
            // The pay-now flag needs no handling here; launchT3 forwards it.
            if (getIntent().getBooleanExtra("com.tornetia.smartcare.pay_now", false)) {
            }

            // When updateApp shows its dialog, the dialog's buttons decide whether launchT3 runs.
            if (!updateApp())
                launchT3();
        }
    }

    /**
     * Turns the launching intent's extras into T3 extras. The reserved notification-bar value
     * opens notifications. Any other value is parsed as an action, and when the device is offline
     * or parsing gives null it falls back to notifications. pay_now is always copied, as false
     * when it is absent.
     */
    private void launchT3() {
        if(intent.hasExtra("com.tornetia.smartcare.android.t3.RESULTS"))
            intent.removeExtra("com.tornetia.smartcare.android.t3.RESULTS");

        String startAction =
                getIntent().getStringExtra(NotificationBroadcastReceiver.NOTIFICATION_T3_URL);

        // A missing or empty value adds neither RESULTS nor launch_notifications, so T3 opens with
        // its default screen.
        if (startAction != null && startAction.length() > 0) {
            if (startAction.equals(NotificationBroadcastReceiver.NOTIFICATION_BAR_VALUE)) {
                intent.putExtra("com.tornetia.smartcare.android.t3.launch_notifications", true);
            } else {
                Action action = T3ActionParser.parse(startAction);
                if (ConnectivityHelper.isOnline(MainActivity.this) && (action != null))
                    intent.putExtra("com.tornetia.smartcare.android.t3.RESULTS", action);
                else
                    intent.putExtra("com.tornetia.smartcare.android.t3.launch_notifications", true);
            }
        }
        boolean payNow = getIntent().getBooleanExtra("com.tornetia.smartcare.pay_now", false);
        intent.putExtra("com.tornetia.smartcare.pay_now", payNow);

        intent.startActivityIfNeeded();
    }

    /**
     * Copies the configuration from resources onto the shared intent. The SINGLE_TOP and CLEAR_TOP
     * flags make a later start bring an existing T3 activity to the top instead of stacking a new
     * one.
     */
    private void setIntentData() {

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.setMapsKeys(getString(R.string.maps_debug_key),
                getString(R.string.maps_release_key));

        // Each URL comes from environmentUtil, so the resource id is resolved for the current
        // environment, customer and isolation prefix.
        intent.setServiceUrl(environmentUtil.getUrl(R.string.t3_url));
        intent.setReportingUrl(environmentUtil.getUrl(R.string.reporting_url));
        intent.setNotificationUrl(environmentUtil.getUrl(R.string.notification_url));
        intent.setNotificationInterval(300000);
        intent.setOfflineTouchMap(getResources().openRawResource(R.raw.touchmap));
        intent.setOfflineTimeout(5000);
        intent.setBackgroundDrawableId(R.color.background_color);
        intent.setPrimaryColor(getResources().getColor(R.color.primary_color_top),
                getResources().getColor(R.color.primary_color_bottom));
        intent.setSecondaryColor(getResources().getColor(R.color.secondary_color_top),
                getResources().getColor(R.color.secondary_color_bottom));
        intent.setPrimaryTextColor(getResources().getColor(R.color.primary_text_color));
        intent.setBackgroundColor(getResources().getColor(R.color.background_color));
        intent.setBackgroundTextColor(getResources().getColor(R.color.background_text_color));
        intent.setBackgroundSplashColor(
                getResources().getColor(R.color.background_splash_color_top),
                getResources().getColor(R.color.background_splash_color_bottom));
        intent.setMenuColor(getResources().getColor(R.color.menu_color_top),
                getResources().getColor(R.color.menu_color_bottom));
        intent.setMenuTextColor(getResources().getColor(R.color.menu_color_top_text),
                getResources().getColor(R.color.menu_color_bottom_text));
        intent.setTopBarButtonColor(getResources().getColor(R.color.top_menu_button_color));
        intent.setTopBarButtonTextColor(getResources().getColor(R.color.top_menu_button_text_color));
        intent.setNotificationBarColor(
                getResources().getColor(R.color.notification_bar_color_top),
                getResources().getColor(R.color.notification_bar_color_bottom));
        intent.setNotificationBarTextColor(getResources().getColor(R.color.notification_bar_text_color));
        intent.setSeparatorColor(getResources().getColor(R.color.separator_color));

        intent.doNotColorSearchBar();

        intent.setButtonDrawableId(R.drawable.login_button);
        intent.setPopupAnimationIds(R.anim.slide_up_enter, R.anim.slide_up_exit);
        intent.setStoreLocationPopUpBubbleDrawable(R.drawable.img_bubble);
        intent.setStoreAddressTextviewSize(25);
        intent.setStoreLocationTextviewSize(30);
        intent.doShowStoreTimingInNextLine(true);

        intent.setCustomerSupportDrawableId(R.drawable.customer_support);
        // Both templates are passed as strings and are null if reading the raw resource fails.
        intent.setLocationTemplate(getRawResourceData(R.raw.location_template));
        intent.setWidgetNotFoundTemplate(getRawResourceData(R.raw.widget_not_found_template));

        intent.setNoTelephonyUrl(getResources().getString(R.string.no_telephony_url));

        intent.setTitle(getResources().getString(R.string.title));
        intent.setBrowserUseHtmlTitle(true);

        intent.setBannerBackgroundColor(getResources().getColor(R.color.banner_background));
        intent.setCenterBanner(false);
        intent.setBannerLeftPadding(20);
        intent.setDefaultBannerDrawableId(R.drawable.default_banner_edited);
        intent.setSeparatorHeight(0);
        intent.setTypeControlHint(getResources().getString(R.string.type_control_hint));
        intent.setMenuListDividerSolid();

        intent.setOfflineBarCustomize();
        intent.setMenuArrowIconId(R.drawable.arrow_edited);

        getAuthContext();

        // The push id is added only when it is non-empty, so without a registration no device
        // token is set.
        String token = PushManager.shared().getPreferences().getPushId();
        if(token != null && token.length() > 0)
            intent.setDeviceToken(token);

        String usingNewSecMethod =
                getResources().getString(R.string.UseSecurityEnhancements);
        // Exact, case-sensitive match: only "YES" turns the new security methods on.
        boolean useNewSecurity = usingNewSecMethod.equals("YES");

        intent.setUseNewSecurityMethods(useNewSecurity);
    }

    /**
     * Reads the whole raw resource into a buffer sized by available(), decodes it with the
     * platform default charset, and returns null if anything throws. The stream is closed in every
     * case.
     */
    private String getRawResourceData(int resourceId) {

        String data = null;
        InputStream is = null;

        try {
            is = getResources().openRawResource(resourceId);
            byte[] buffer;
            buffer = new byte[is.available()];
            is.read(buffer);
            data = new String(buffer);

        } catch(Exception e) {
        } finally {
            try {
                if(is != null)
                    is.close();
            } catch (IOException e) {
            }
        }

        return data;
    }

    /**
     * Builds a fresh context on each call from customer, application, locale and environment
     * strings. The user id is set only when the current token value is non-blank and is trimmed
     * first, so " abc " becomes "abc". Culture and environment are set only when they are
     * non-null.
     */
    private AuthContext getAuthContext() {

        Resources res = getResources();

        String customerId = res.getString(R.string.customer_id);
        String applicationId = res.getString(R.string.application_id);
        String culture = res.getString(R.string.locale);
        String environment = res.getString(R.string.environment);

        AuthContext authContext = new AuthContext(customerId, applicationId);

        SmartCareApp app = (SmartCareApp) getApplication();
        UserToken user = app.getCurrentUser();
        if(user != null && user.getValue() != null && user.getValue().trim().length() > 0)
            authContext.setUserId(user.getValue().trim());

        if(culture != null)
            authContext.setCulture(culture);

        if(environment != null)
            authContext.setEnvironment(environment);

        return authContext;
    }

    /**
     * Returns true only when an update dialog was shown, which tells launchApp not to start T3
     * itself. Any exception while fetching versions is logged, both versions stay null, and false
     * is returned so the app starts normally.
     */
    private boolean updateApp() {
        Version currentVersion = null;
        VersionRange versionRange = null;

        try {
            String environment = getResources().getString(R.string.environment);
            String customer = getResources().getString(R.string.customer_id);
            String isolation = getResources().getString(R.string.isolation_prefix);
            String url = getResources().getString(R.string.update_url);

            UpdateUtility updateUtil = new UpdateUtility(MainActivity.this, getAuthContext(),
                    environment, customer, isolation, url);

            currentVersion = updateUtil.getCurrentVersion();
            versionRange = updateUtil.getPublishedVersion();

        } catch (Exception e) {
            logger.logError(String.format(
                    "updateApp error. Exception: %s", Log.getStackTraceString(e)));
        }

        boolean updateAvailable = false;

        // An update is offered only when the installed version is below the published one. With
        // installed 1.2 and published 1.4, a minimum of 1.3 makes it required and a minimum of 1.0
        // makes it recommended.
        if (currentVersion != null &&
                versionRange != null &&
                currentVersion.compareTo(versionRange.getVersion()) < 0) {

            boolean requiresUpdate =
                    currentVersion.compareTo(versionRange.getMinVersion()) < 0;

            String updateMessage = (requiresUpdate) ?
                    getResources().getString(R.string.update_required) :
                    getResources().getString(R.string.update_recommended);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setMessage(updateMessage);
            // The dialog cannot be dismissed without a button, since dismissing it would leave the
            // activity with nothing launched.
            alert.setCancelable(false);

            //Open the play store after clicking update button if version available
            alert.setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(usePlayStoreUpdate) {

                        final String appPackageName = getPackageName(); // getPackageName() gives the current package name of the app
                        // Tries the store app first. If no activity handles that URI,
                        // ActivityNotFoundException leads to the web page of the same listing.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }

                    //Finishes the app immediately
                    setResult(Activity.RESULT_OK);
                    MainActivity.this.finish();
                    MainActivity.this.overridePendingTransition(0, 0);
                }
            });

            // Copied into a final local so the anonymous listener below can read it.
            final boolean quitApp = requiresUpdate;
            final String neutralText = (requiresUpdate) ? "Quit" : "Update later";

            // A required update offers "Quit", which finishes the activity. A recommended one
            // offers "Update later", which continues with launchT3.
            alert.setNegativeButton(neutralText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (quitApp) {
                        //Finishes the app immediately
                        setResult(Activity.RESULT_OK);
                        MainActivity.this.finish();
                        MainActivity.this.overridePendingTransition(0, 0);
                    } else {
                        launchT3();
                    }
                }
            });

            alert.show();
            updateAvailable = true;
        }

        return updateAvailable;
    }
}
