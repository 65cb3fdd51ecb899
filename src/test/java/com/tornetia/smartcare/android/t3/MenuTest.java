/*
 * Exercises the menu screen against the stub server: each test signs in, or logs in through the
 * login screen, opens MenuActivity from main, and checks the item texts shown as the user moves
 * through levels, goes offline, uses the options menu or comes back from a launched screen.
 * Tapping a leaf finishes the menu and launchFromMenu follows what main starts from its result;
 * returnResult then passes the launched screen's result back, so openMenu can show the menu again.
 * The last test counts touch-map requests in the server log while editing the kept map's time
 * stamp and URL in preferences.
 */
package com.tornetia.smartcare.android.t3;

import static com.tornetia.smartcare.android.support.AppDriver.chooseOption;
import static com.tornetia.smartcare.android.support.AppDriver.findText;
import static com.tornetia.smartcare.android.support.AppDriver.launchFromMenu;
import static com.tornetia.smartcare.android.support.AppDriver.menuTexts;
import static com.tornetia.smartcare.android.support.AppDriver.openMenu;
import static com.tornetia.smartcare.android.support.AppDriver.shown;
import static com.tornetia.smartcare.android.support.AppDriver.tapMenuItem;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.optimum.LoginActivity;
import com.tornetia.smartcare.android.optimum.MainActivity;
import com.tornetia.smartcare.android.optimum.SmartCareApp;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.widgets.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * The top-level items seen online; several checks compare or wait for the menu to equal this
     * list.
     */
    private static final List<String> ROOT =
            asList("Billing", "Support", "Find a store", "My account", "Send feedback");

    /**
     * Its request log is read to count touch-map fetches.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void browsesSubmenusAndLaunchesALeafThenTheMenuComesBack() {
        MainActivity main = AppDriver.signIn("jsmith", "Welcome1");
        MenuActivity menu = openMenu(main);
        assertEquals(ROOT, menuTexts(menu));

        tapMenuItem(menu, "Billing");
        assertEquals(asList("Pay my bill", "View my bill", "Talk to billing"), menuTexts(menu));
        // Tapping a parent replaces the list with its children and names the level in the menu
        // bar.
        assertNotNull("the menu bar names the level", findText(menu.findViewById(menu.MENUBAR_ID), "Billing"));
        menu.findViewById(menu.MENUBAR_ID).performClick();
        // Clicking the bar goes back to the root; the wait lets the list redraw.
        AppDriver.waitUntil("the root level", () -> menuTexts(menu).equals(ROOT));

        tapMenuItem(menu, "Support");
        assertEquals("Call customer service", menuTexts(menu).get(2));
        // Home from the second level returns to the root and hides the menu bar.
        findText(menu.getWindow().getDecorView(), "Home").performClick();
        assertEquals(ROOT, menuTexts(menu));
        assertFalse(shown(menu.findViewById(menu.MENUBAR_ID)));

        tapMenuItem(menu, "Billing");
        tapMenuItem(menu, "View my bill");
        // A leaf finishes the menu; launchFromMenu then takes the screen started for it.
        assertTrue(menu.isFinishing());
        BrowserActivity browser = launchFromMenu(menu, main);
        assertTrue(shadowOf(AppDriver.webView(browser)).getLastLoadedUrl().startsWith(StubServer.BASE_URL + "/pages/bill?account=100001"));

        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.isFinishing());
        AppDriver.returnResult(browser, main);
        // A menu opened after the browser's result starts at the root again, not at Billing.
        assertEquals(ROOT, menuTexts(openMenu(main)));
    }

    @Test
    public void offlineShowsTheOfflineMapUntilTheNetworkReturns() {
        MainActivity main = AppDriver.signIn("jsmith", "Welcome1");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved before being cleared so it can be restored; null active info
        // means no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MenuActivity menu = openMenu(main);
        // Offline, the menu shows its own three-item list, with the offline bar shown and search
        // hidden.
        assertEquals(asList("Call customer service", "Find a store", "Pay my bill"), menuTexts(menu));
        assertTrue(shown(menu.findViewById(menu.OFFLINE_BAR_ID)));
        assertFalse("no search offline", shown(menu.findViewById(menu.SEARCHBAR_ID)));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The broadcast is what tells the menu the network is back; the wait covers the reload.
        menu.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.waitUntil("the online menu", () -> menuTexts(menu).equals(ROOT));
        assertFalse(shown(menu.findViewById(menu.OFFLINE_BAR_ID)));
        assertTrue(shown(menu.findViewById(menu.SEARCHBAR_ID)));
        // Also checks the wait screen has gone, so the list is not left hidden behind Loading....
        assertTrue("the menu is not hidden under the wait screen",
                shown(menu.findViewById(android.R.id.list)) && findText(menu.getWindow().getDecorView(), "Loading...") == null);
    }

    @Test
    public void aboutShowsTheVersionAndLogOutReturnsToTheLoginScreen() {
        MainActivity main = AppDriver.signIn("jsmith", "Welcome1");
        MenuActivity menu = openMenu(main);

        chooseOption(menu, "About");
        assertTrue(AppDriver.alertText().contains("Version: 1.0.0"));
        // The dialog is closed before the next option is chosen.
        AppDriver.alertButton(AlertDialog.BUTTON_POSITIVE).performClick();

        chooseOption(menu, "Log Out");
        assertTrue(menu.isFinishing());
        // Log Out finishes the menu and then main, clears the current user and leads to the login
        // screen.
        LoginActivity login = launchFromMenu(menu, main);
        assertTrue(main.isFinishing());
        assertNull(((SmartCareApp) main.getApplication()).getCurrentUser());
        assertTrue(shown(login.findViewById(R.id.username)));
    }

    @Test
    public void payNowAtSignInOpensBillPayDirect() {
        LoginActivity login = AppDriver.launch();
        AppDriver.acceptTerms(login);
        AppDriver.typeAndLogin(login, "predeauth", "Welcome1");
        // For predeauth an alert follows login; its negative button is pressed, then the looper is
        // idled so main starts.
        AppDriver.alertButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = AppDriver.follow(login);

        // main opens the menu itself, and the menu finishes on its own once the pay-now hand-off
        // is made.
        MenuActivity menu = AppDriver.follow(main);
        AppDriver.waitUntil("the pay-now hand-off", menu::isFinishing);
        BrowserActivity browser = launchFromMenu(menu, main);
        // The bill-pay page carries account 100005 and source=login.
        assertEquals(StubServer.BASE_URL + "/pages/bill-pay?account=100005&source=login",
                shadowOf(AppDriver.webView(browser)).getLastLoadedUrl());
    }

    @Test
    public void theTouchMapIsKeptForADayForTheSameServiceUrl() {
        MainActivity main = AppDriver.signIn("jsmith", "Welcome1");
        MenuActivity menu = openMenu(main);
        // Signing in and opening the menu fetch the touch map once.
        assertEquals(1, touchMapRequests());

        menu = viaSupportSite(menu, main);
        assertEquals("a fresh map is reused", 1, touchMapRequests());

        SharedPreferences kept = main.getSharedPreferences("t3touchmap", Context.MODE_PRIVATE);
        String updated = "com.tornetia.smartcare.android.t3.touchmap.updated";
        // A day is 86,400,000 ms: a stamp 23 hours old (82,800,000 ms) still counts as fresh,
        // while one 25 hours old (90,000,000 ms) makes the next menu fetch again.
        kept.edit().putLong(updated, System.currentTimeMillis() - 23 * 3600000L).commit();
        menu = viaSupportSite(menu, main);
        assertEquals(1, touchMapRequests());

        kept.edit().putLong(updated, System.currentTimeMillis() - 25 * 3600000L).commit();
        menu = viaSupportSite(menu, main);
        assertEquals("a map older than a day is fetched again", 2, touchMapRequests());

        // The kept URL is changed to another service's; the count rises to 3 and the fetch stores
        // the stub server's /t3 URL again.
        kept.edit().putString("com.tornetia.smartcare.android.t3.touchmap.url", "http://elsewhere.example/t3").commit();
        viaSupportSite(menu, main);
        assertEquals("a map from another service is fetched again", 3, touchMapRequests());
        assertEquals(StubServer.BASE_URL + "/t3", kept.getString("com.tornetia.smartcare.android.t3.touchmap.url", null));
    }

    /** Opens Support website (a URL target whose launcher finishes at once) and returns to the menu. */
    private static MenuActivity viaSupportSite(MenuActivity menu, MainActivity main) {
        tapMenuItem(menu, "Support");
        tapMenuItem(menu, "Support website");
        // Tapping the leaf finished the old menu, so the launch is followed from main.
        IntentLauncherActivity launcher = launchFromMenu(menu, main);
        AppDriver.returnResult(launcher, main);
        // Returns the newly opened menu, so callers always keep a live one.
        return openMenu(main);
    }

    private long touchMapRequests() {
        // Counts touch-map fetches in the server's request log.
        return server.requests().stream().filter(r -> r.get("Path").getAsString().equals("/t3/touch-map")).count();
    }
}
