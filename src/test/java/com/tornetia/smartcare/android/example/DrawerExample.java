/*
 * Robolectric example. It signs in on the real login screen, puts a Caller in the main activity's
 * place that builds a fully configured T3Intent, then feeds the menu's answer back into the Caller
 * to reach the first widget. start must run after the local service is up. firstScreen must follow
 * start, because Caller reads the signed-in user from the application. firstScreen calls
 * onActivityResult itself, with the menu's result code and intent.
 */
package com.tornetia.smartcare.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.optimum.LoginActivity;
import com.tornetia.smartcare.android.optimum.SmartCareApp;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.T3Intent;
import com.tornetia.smartcare.android.t3.helpers.ActionLauncher;
import com.tornetia.smartcare.android.t3.helpers.AuthContext;
import com.tornetia.smartcare.android.t3.helpers.EnvironmentUtility;
import com.tornetia.smartcare.android.t3.models.ActionResult;
import com.tornetia.smartcare.android.t3.models.UserToken;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Plays the caller of the T3 part's slide-out drawer mode, as MainActivity plays the caller of the
 * menu: signs in through the app's login screen, then starts the drawer T3Intent and launches what
 * it hands back. Prints the texts on screen and saves a screenshot to target/drawer.png.
 * Run it with: mvn -q test -Dtest=DrawerExample
 *
 * It plays a 213 dpi (tvdpi) phone: the drawer headers are 40 dp tall with 15 raw pixels above
 * their Map / List label, which leaves too little room for it at 160 dpi. ImageLoader still reads
 * the mdpi/ assets at this density.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "tvdpi")
public class DrawerExample {

    /** The application id that the caller's requests carry; the stand-in serves it its own touch map. */
    public static final String APPLICATION_ID = "drawer-example";
    /** The top-level titles of that touch map, each of which gets a drawer icon. */
    public static final String[] TITLES = {"Billing", "Support", "Find a store", "My account", "Send feedback"};

    /** The caller that takes MainActivity's place after sign-in. */
    public static class Caller extends Activity {
        /**
         * Kept so that onActivityResult can start the same configured menu again.
         */
        private T3Intent intent;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Resources res = getResources();
            // One customer id feeds both the auth context and the URL builder, so requests and
            // URLs name the same customer.
            String customer = res.getString(R.string.customer_id);
            AuthContext auth = new AuthContext(customer, APPLICATION_ID);
            // getCurrentUser must be set by now, which is why start signs in before it builds the
            // Caller.
            auth.setUserId(((SmartCareApp) getApplication()).getCurrentUser().getValue());
            auth.setCulture(res.getString(R.string.locale));
            auth.setEnvironment(res.getString(R.string.environment));
            EnvironmentUtility urls = new EnvironmentUtility(this, res.getString(R.string.environment),
                    customer, res.getString(R.string.isolation_prefix));
            intent = new T3Intent(this, auth, true);
            intent.setServiceUrl(urls.getUrl(R.string.t3_url));
            intent.setReportingUrl(urls.getUrl(R.string.reporting_url));
            intent.setNotificationUrl(urls.getUrl(R.string.notification_url));
            intent.setNotificationInterval(300000);
            intent.setDeviceToken(PushManager.shared().getPreferences().getPushId());
            intent.setOfflineTouchMap(res.openRawResource(R.raw.touchmap));
            intent.setOfflineTimeout(5000);
            intent.setBackgroundDrawableId(R.color.background_color);
            intent.setPrimaryColor(res.getColor(R.color.primary_color_top), res.getColor(R.color.primary_color_bottom));
            intent.setSecondaryColor(res.getColor(R.color.secondary_color_top), res.getColor(R.color.secondary_color_bottom));
            intent.setPrimaryTextColor(res.getColor(R.color.primary_text_color));
            // The drawer screens draw their header in the background colour, its title in the primary
            // text colour and its Map / List label in the top bar button colour: a mid blue header with
            // white and dark text, and light framework icons on it.
            intent.setBackgroundColor(res.getColor(R.color.background_splash_color_bottom));
            intent.setBackgroundTextColor(res.getColor(R.color.background_text_color));
            intent.setBackgroundSplashColor(res.getColor(R.color.background_splash_color_top),
                    res.getColor(R.color.background_splash_color_bottom));
            intent.setMenuColor(res.getColor(R.color.menu_color_top), res.getColor(R.color.menu_color_bottom));
            intent.setMenuTextColor(res.getColor(R.color.menu_color_top_text), res.getColor(R.color.menu_color_bottom_text));
            intent.setTopBarButtonColor(res.getColor(R.color.background_text_color));
            intent.setSeparatorColor(res.getColor(R.color.separator_color));
            intent.setButtonDrawableId(R.drawable.login_button);
            intent.setStoreLocationPopUpBubbleDrawable(R.drawable.img_bubble);
            intent.setLocationTemplate(raw(R.raw.location_template));
            intent.setWidgetNotFoundTemplate(raw(R.raw.widget_not_found_template));
            intent.setNoTelephonyUrl(res.getString(R.string.no_telephony_url));
            intent.setTitle(res.getString(R.string.title));
            intent.setBrowserUseHtmlTitle(false);
            intent.setSlideoutMenuOpenIcon(android.R.drawable.ic_menu_sort_by_size);
            intent.setSlideoutMenuCloseIcon(android.R.drawable.ic_menu_close_clear_cancel);
            intent.setNotificationIcon(android.R.drawable.star_big_off);
            intent.setActiveNotificationIcon(android.R.drawable.star_big_on);
            // One icon pair per top-level title, keyed by the title text, in TITLES order.
            for (String title : TITLES) {
                intent.addSlideOutMenuIcon(title, R.drawable.customer_support, android.R.drawable.btn_star_big_on);
            }
            // Logout is added after the titles and uses the same drawable for both icons.
            intent.addSlideOutMenuIcon("Logout", R.drawable.arrow_edited, R.drawable.arrow_edited);
            // The answer is expected under T3Intent.REQUEST_CODE, the only code onActivityResult
            // acts on.
            intent.startActivity();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Every other request code is ignored. A widget that returns, for example under
            // ActionLauncher.BROWSER_RESULT_CODE, therefore does not restart the menu.
            if (requestCode != T3Intent.REQUEST_CODE) {
                return;
            }
            // data is null when the menu finishes without a result intent. results then stays null
            // and the code falls through to the later branches.
            ArrayList<ActionResult> results = data == null ? null : data.getParcelableArrayListExtra(T3Intent.RESULTS);
            UserToken user = ((SmartCareApp) getApplication()).getCurrentUser();
            // Only the first action is launched, together with the notification flag and search
            // phrase read from the same result intent.
            if (resultCode == RESULT_OK && results != null && !results.isEmpty()) {
                new ActionLauncher(this, user, true).launchWidget(results.get(0),
                        data.getBooleanExtra("com.tornetia.smartcare.android.t3.launch_notifications", false),
                        data.getStringExtra("com.tornetia.smartcare.android.t3.search_phrase"));
            } else if (resultCode == 1) {
                ((SmartCareApp) getApplication()).clearTokenAndTouchmap();
                // Result code 1 has just cleared the saved token and touch map, so the login
                // screen starts fresh with no transition. finish then removes the Caller, so it is
                // not left behind the login screen.
                startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                finish();
            } else {
                // A cancelled or empty result reopens the same configured menu.
                intent.startActivity();
            }
        }

        private String raw(int id) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // resource as one token. An empty resource would throw NoSuchElementException. Closing
            // the scanner closes the stream.
            try (Scanner scanner = new Scanner(getResources().openRawResource(id), "UTF-8")) {
                return scanner.useDelimiter("\\A").next();
            }
        }
    }

    /** Signs in as the given account and starts the caller in MainActivity's place. */
    public static Caller start(String id, String password) {
        // The terms dialog is accepted before typing, because the login form is only usable after
        // it.
        LoginActivity login = AppDriver.launch();
        AppDriver.acceptTerms(login);
        AppDriver.typeAndLogin(login, id, password);
        // Removes the activity the login started from the queue. The Caller is built directly in
        // its place, and the next activity followed is the Caller's menu.
        shadowOf(login).getNextStartedActivityForResult();
        return Robolectric.buildActivity(Caller.class).setup().get();
    }

    /** The screen that the drawer menu opens first: the touch map's first top-level item. */
    public static <T extends Activity> T firstScreen(Caller caller) {
        // The menu is the activity the Caller started in onCreate.
        Activity menu = AppDriver.follow(caller);
        AppDriver.waitUntil("the drawer menu to finish", menu::isFinishing);
        // Hands the menu's own result code and intent to the Caller. The Caller then launches the
        // chosen widget, which the second follow returns.
        caller.onActivityResult(T3Intent.REQUEST_CODE, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        return AppDriver.follow(caller);
    }

    @Test
    public void start() throws Exception {
        // Its return value is not needed here.
        AppDriver.server();
        Activity screen = firstScreen(start("jsmith", "Welcome1"));
        System.out.println("Started " + screen.getClass().getName());
        StartApp.printTexts(screen.getWindow().getDecorView());
        StartApp.screenshot(screen.getWindow().getDecorView(), new File("target/drawer.png"));
    }
}
