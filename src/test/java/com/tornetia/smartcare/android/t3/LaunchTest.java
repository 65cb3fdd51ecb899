/*
 * Checks how menu items are launched after sign-in: setUp signs in and opens the menu, each test
 * taps items, and launchFromMenu follows the screen that main starts from the menu's result.
 * Browser targets are read back through the shadow web view, intent targets through the launcher's
 * next started activity, and native widgets through main's next activity started for result.
 * returnResult hands a finished screen back to main before openMenu is called again, an order
 * every multi-step test keeps. The server's event log shows which actions were reported.
 */
package com.tornetia.smartcare.android.t3;

import static com.tornetia.smartcare.android.support.AppDriver.launchFromMenu;
import static com.tornetia.smartcare.android.support.AppDriver.openMenu;
import static com.tornetia.smartcare.android.support.AppDriver.tapMenuItem;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.tornetia.smartcare.android.optimum.MainActivity;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.support.ShadowWebViewPost;
import com.tornetia.smartcare.android.t3.helpers.ActionLauncher;
import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;
import com.tornetia.smartcare.android.widgets.BrowserActivity;
import com.tornetia.smartcare.android.widgets.LocationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Its event log is read for the reported actions.
     */
    private StubServer server;
    /**
     * The screen that starts each launched target from the menu's result.
     */
    private MainActivity main;
    /**
     * Replaced by a freshly opened menu after each launch, since a launching menu finishes.
     */
    private MenuActivity menu;

    @Before
    public void setUp() {
        server = AppDriver.server();
        main = AppDriver.signIn("jsmith", "Welcome1");
        menu = openMenu(main);
    }

    @Test
    public void webUrlAndNativeTargetsOpenTheirScreensAndReportTheAction() {
        tapMenuItem(menu, "Billing");
        tapMenuItem(menu, "View my bill");
        // launchFromMenu returns the started screen typed by the caller's variable, here a
        // browser.
        BrowserActivity browser = launchFromMenu(menu, main);
        assertTrue(shadowOf(AppDriver.webView(browser)).getLastLoadedUrl()
                .startsWith(StubServer.BASE_URL + "/pages/bill?account=100001&month="));
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back finishes the browser, and its result goes to main before the menu is opened again.
        AppDriver.returnResult(browser, main);

        menu = openMenu(main);
        tapMenuItem(menu, "Support");
        tapMenuItem(menu, "Support website");
        IntentLauncherActivity launcher = launchFromMenu(menu, main);
        Intent viewer = shadowOf(launcher).getNextStartedActivity();
        String session = new WidgetHelper(launcher.getIntent()).getVariableOrConstant("s_sessionId");
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer's URL carries the same session id the launcher was given as s_sessionId.
        assertEquals(StubServer.BASE_URL + "/pages/support?session=" + session, viewer.getDataString());
        // The launcher finishes as soon as it has handed the URL on.
        assertTrue(launcher.isFinishing());
        AppDriver.returnResult(launcher, main);

        menu = openMenu(main);
        tapMenuItem(menu, "Find a store");
        // The menu's result goes straight to main, which starts the native widget for result
        // itself.
        AppDriver.returnResult(menu, main);
        IntentForResult widget = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("the Android target wins over the Default one",
                LocationActivity.class.getName(), widget.intent.getComponent().getClassName());
        // The request code marks this start as the native launcher's.
        assertEquals(ActionLauncher.NATIVE_LAUNCHER_RESULT_CODE, widget.requestCode);
        assertEquals("Find a Store", new WidgetHelper(widget.intent).getTitleString());

        // Events reach the server later; waiting for all three first keeps the ordered check from
        // racing.
        AppDriver.waitUntil("three Action events", () -> actionsReported().size() == 3);
        assertEquals(asList("Bill_View", "Support_Site", "Store_Locator"), actionsReported());
    }

    @Test
    public void aCallDialsOrWithoutTelephonyOpensTheNoTelephonyPage() {
        tapMenuItem(menu, "Support");
        tapMenuItem(menu, "Call customer service");
        IntentLauncherActivity launcher = launchFromMenu(menu, main);
        // With the default telephony the call item dials the number.
        assertEquals("tel:18005550100", shadowOf(launcher).getNextStartedActivity().getDataString());
        AppDriver.returnResult(launcher, main);

        TelephonyManager phone = (TelephonyManager) main.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE sends the same item to the no-telephony page, with the number in its
        // query.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu = openMenu(main);
        tapMenuItem(menu, "Support");
        tapMenuItem(menu, "Call customer service");
        BrowserActivity page = launchFromMenu(menu, main);
        assertEquals(StubServer.BASE_URL + "/pages/no-telephony?number=18005550100",
                shadowOf(AppDriver.webView(page)).getLastLoadedUrl());
    }

    @Test
    public void aUrlThatNoInstalledAppCanViewFinishesTheLauncherQuietly() {
        // No installed app views the page: a start that nothing resolves throws, as on a device.
        shadowOf(main.getApplication()).checkActivities(true);
        tapMenuItem(menu, "Support");
        tapMenuItem(menu, "Support website");
        IntentLauncherActivity launcher = launchFromMenu(menu, main);
        // Finishing shows the throw from the unresolved start did not escape the launcher.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void aSecuredWebTargetPostsTheSystemValuesInsteadOfPuttingThemInTheUrl() {
        tapMenuItem(menu, "My account");
        BrowserActivity browser = launchFromMenu(menu, main);
        // Cast to ShadowWebViewPost, the web view's shadow here, to read the posted form.
        ShadowWebViewPost page = Shadow.extract(AppDriver.webView(browser));
        // The URL is bare; the system values travel only in the form.
        assertEquals(StubServer.BASE_URL + "/pages/account", page.getLastLoadedUrl());
        String form = page.getPostedForm();
        assertTrue(form, form.startsWith("s_userName=jsmith&s_userId=100001&s_applicationId=support-android"
                + "&s_customerId=demo-customer&s_sessionId="));
        // %2C is an encoded comma, so the additional values are comma-joined before encoding,
        // starting 2,Primary,Active,.
        assertTrue(form, form.contains("&s_additionalValues=2%2CPrimary%2CActive%2C"));
        // The token is present; its value is not checked.
        assertTrue(form, form.contains("&s_t3token="));
    }

    @Test
    public void constantsThatAreNullOrUnnamedArePassedOverWhenLaunching() {
        SharedPreferences kept = main.getSharedPreferences("t3touchmap", Context.MODE_PRIVATE);
        String key = "com.tornetia.smartcare.android.t3.touchmap";
        // String.replace changes every empty constants list in the kept map, adding a null entry
        // and one with no name.
        kept.edit().putString(key, kept.getString(key, "").replace("\"Constants\":[]",
                "\"Constants\":[null,{\"Value\":\"unnamed\"}]")).commit();
        // The open menu holds the map as it came; the menu opened after the first launch reads the edited one.
        for (int menus = 0; menus < 2; menus++) {
            tapMenuItem(menu, "Support");
            tapMenuItem(menu, "Support website");
            IntentLauncherActivity launcher = launchFromMenu(menu, main);
            // Both passes must still reach the support page, so the bad constants cannot break a
            // launch.
            assertTrue(shadowOf(launcher).getNextStartedActivity().getDataString()
                    .startsWith(StubServer.BASE_URL + "/pages/support?session="));
            AppDriver.returnResult(launcher, main);
            menu = openMenu(main);
        }
    }

    private List<String> actionsReported() {
        // Keeps events whose EventID is Action and maps each to its T3 action name, in log order.
        return server.events().stream().filter(e -> e.getAsJsonObject("Event").get("EventID").getAsString().equals("Action"))
                .map(e -> e.getAsJsonObject("T3").get("Action").getAsString()).collect(Collectors.toList());
    }
}
