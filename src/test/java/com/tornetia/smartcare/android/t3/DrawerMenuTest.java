/*
 * Drives the drawer screens against the stub server: setUp signs in through DrawerExample and
 * holds the first drawer screen, and each test then opens the drawer, chooses rows, or replays
 * broadcasts and results before checking loaded URLs, icons, reported events or feed polls. Rows
 * and icons are read from the first ListView in the window's decor view, and icons are compared by
 * the resource id their drawable was made from. The poll tests sleep in real time and count feed
 * requests in the server's log.
 */
package com.tornetia.smartcare.android.t3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.drawerwidgets.BaseActivity;
import com.tornetia.smartcare.android.drawerwidgets.DrawerMenuHelper;
import com.tornetia.smartcare.android.drawerwidgets.DrawerTouchMapHelper;
import com.tornetia.smartcare.android.example.DrawerExample;
import com.tornetia.smartcare.android.optimum.LoginActivity;
import com.tornetia.smartcare.android.optimum.SmartCareApp;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.helpers.SettingsHelper;
import com.tornetia.smartcare.android.t3.models.ActionResult;
import com.tornetia.smartcare.android.widgets.DrawerBrowserActivity;
import com.tornetia.smartcare.android.widgets.FeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The slide-out drawer mode, driven through the example caller as an app built on it runs it; a
 * tall phone, so the whole drawer shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class DrawerMenuTest {

    /**
     * Its request and event logs are what the poll and event checks read.
     */
    private StubServer server;
    /**
     * Receives the drawer screens' results and starts the next screen from them, as the tests
     * replay by hand.
     */
    private DrawerExample.Caller caller;
    /**
     * The screen DrawerExample shows first after sign-in, where most tests begin.
     */
    private DrawerBrowserActivity first;

    /**
     * Runs before each test, so every test starts signed in as jsmith with a fresh server.
     */
    @Before
    public void setUp() {
        server = AppDriver.server();
        caller = DrawerExample.start("jsmith", "Welcome1");
        first = DrawerExample.firstScreen(caller);
    }

    @Test
    public void startsOnTheFirstItemsPageWithTheHeaderAndTheDrawerOfTopLevelItems() {
        // Row 0 is the current item, so its page is what the first screen has loaded.
        assertEquals(StubServer.BASE_URL + "/pages/help-topics?topic=billing",
                shadowOf(AppDriver.webView(first)).getLastLoadedUrl());
        assertTrue(AppDriver.shown(BaseActivity.notificationButton));
        // Closed, the menu button shows the sort icon; opening the drawer swaps it for the close
        // icon.
        assertEquals(android.R.drawable.ic_menu_sort_by_size, iconOf(menuButton(first)));

        AppDriver.openDrawer(first);
        assertEquals(android.R.drawable.ic_menu_close_clear_cancel, iconOf(menuButton(first)));
        // rowTexts leaves out the adapter's last entry, so the rows are the top-level titles plus
        // Logout, and About is checked separately by text.
        List<String> rows = new ArrayList<>(asList(DrawerExample.TITLES));
        rows.add("Logout");
        assertEquals(rows, rowTexts(first));
        // The star marks the row of the screen now shown, whatever that row's own icon is.
        assertEquals("the current item is marked active", android.R.drawable.btn_star_big_on, iconOf(rowIcon(first, 0)));
        assertEquals(R.drawable.customer_support, iconOf(rowIcon(first, 3)));
        assertEquals(R.drawable.arrow_edited, iconOf(rowIcon(first, 5)));
        assertTrue(AppDriver.texts(first).contains("About"));
    }

    @Test
    public void aLeafChosenInTheDrawerIsHandedToTheCallerAndLaunched() {
        // The choice goes through the caller, which starts the next screen; the Action event
        // reaches the server later, hence waitUntil.
        DrawerBrowserActivity account = AppDriver.chooseInDrawer(caller, first, "My account");
        assertEquals(StubServer.BASE_URL + "/pages/account",
                shadowOf(AppDriver.webView(account)).getLastLoadedUrl());
        AppDriver.waitUntil("the Action event", () -> server.events().toString().contains("\"Action\":\"Account_Summary\""));

        AppDriver.openDrawer(account);
        // Back with the drawer open must not finish the screen; the drawer is then slid shut and
        // the screen is still running.
        account.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.slideDrawer(account, false);
        assertFalse(account.isFinishing());

        // A feedback item opens FeedbackActivity rather than a browser screen, even from a screen
        // reached through the drawer.
        assertTrue(AppDriver.chooseInDrawer(caller, account, "Send feedback") instanceof FeedbackActivity);
    }

    @Test
    public void logoutFromTheDrawerClearsTheTokenAndShowsTheLoginScreen() {
        assertTrue(AppDriver.chooseInDrawer(caller, first, "Logout") instanceof LoginActivity);
        // The drawer screen ends with result code 1, and by then the app's current user is
        // cleared.
        assertEquals(1, shadowOf(first).getResultCode());
        assertNull(((SmartCareApp) caller.getApplication()).getCurrentUser());
    }

    @Test
    public void aParentMenuAskedForWhileTheTouchMapIsStillLoadingOpensItsFirstItem() {
        caller.getSharedPreferences("t3touchmap", 0).edit().clear().commit(); // the kept copy has expired
        // A cancelled result makes the caller start the menu again; the test takes that intent,
        // adds a parent menu and builds the menu itself.
        caller.onActivityResult(T3Intent.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        Intent restart = shadowOf(caller).getNextStartedActivityForResult().intent.putExtra(T3Intent.PARENT_MENU, "Support_Menu");
        Activity menu = Robolectric.buildActivity(MenuActivityClone.class, restart).setup().get();
        AppDriver.waitUntil("the menu to finish", menu::isFinishing);
        ArrayList<ActionResult> results = shadowOf(menu).getResultIntent().getParcelableArrayListExtra(T3Intent.RESULTS);
        // With the map still loading, asking for Support_Menu returns its first item,
        // Outage_Check, in the RESULTS extra.
        assertEquals("Outage_Check", results.get(0).getAction().Name);
    }

    @Test
    public void theConnectivityPollDoesNotHoldTheMainThreadWhileABroadcastsCheckWaits() {
        caller.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // its check waits 5 s
        // Runs the receiver now, so its 5 s check is under way before the clock moves.
        shadowOf(Looper.getMainLooper()).idle();
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the menu's poll is due
        long held = System.currentTimeMillis() - start;
        // Advancing 30 s of looper time must take under 2000 ms of wall time; a main thread held
        // by the 5 s check would go past that.
        assertTrue(held + " ms", held < 2000);
    }

    /** A caller's own drawer screen, its drawer made with ids of its choosing. */
    @Test
    public void aDrawerBuiltWithTheCallersOwnIdsListsTheTopLevelItems() {
        // A drawer made by hand on the first screen, with the caller's own ids 7200001 and 7200002
        // given to drawDrawer.
        DrawerMenuHelper menu = new DrawerMenuHelper(first, (SmartCareApp) first.getApplication(),
                SettingsHelper.get(first), new ImageView(first), null);
        // The drawn drawer replaces the screen's whole content, so its ListView is the only one
        // rowTexts can find.
        first.setContentView(menu.drawDrawer(new FrameLayout(first), 7200001, 7200002));
        menu.declareLayouts();
        DrawerTouchMapHelper touchMap = new DrawerTouchMapHelper(first, null);
        touchMap.getTouchmap();
        // getTouchmap fills the items handed to the drawer; the 100 ms idle lets the list lay out
        // its rows before they are read.
        menu.setItemsInDrawer(touchMap.getItems());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> rows = new ArrayList<>(asList(DrawerExample.TITLES));
        rows.add("Logout");
        assertEquals(rows, rowTexts(first));
    }

    @Test
    public void aClosedScreenNoLongerPollsForNotifications() throws InterruptedException {
        Thread.sleep(1500); // the screens' first polls, 1 s after each starts
        long polls = feedPolls();
        // This screen is destroyed within its first second, before its first poll is due, so no
        // feed request from it may appear in the next 1.5 s.
        Robolectric.buildActivity(DrawerBrowserActivity.class, first.getIntent()).setup().pause().stop().destroy();
        Thread.sleep(1500);
        assertEquals("no poll after the screen closed", polls, feedPolls());
    }

    private long feedPolls() {
        // Counts requests for the notification feed path in the server's log.
        return server.requests().stream().filter(r -> r.get("Path").getAsString().equals("/notify/feed.atom")).count();
    }

    private static ImageView menuButton(Activity screen) {
        // The first ImageView in the window is taken as the menu button, so this depends on the
        // layout's order.
        return AppDriver.views(screen.getWindow().getDecorView(), ImageView.class).get(0);
    }

    /**
     * The drawer is the first ListView in the window.
     */
    private static ListView drawer(Activity screen) {
        return AppDriver.views(screen.getWindow().getDecorView(), ListView.class).get(0);
    }

    private static List<String> rowTexts(Activity screen) {
        List<String> texts = new ArrayList<>();
        // Stops one short of the adapter count, leaving out the last entry; only rows laid out are
        // children, which the tall-screen qualifier ensures for all of them.
        for (int i = 0; i < drawer(screen).getAdapter().getCount() - 1; i++) {
            texts.add(AppDriver.views(drawer(screen).getChildAt(i), TextView.class).get(0).getText().toString());
        }
        return texts;
    }

    private static ImageView rowIcon(Activity screen, int row) {
        return AppDriver.views(drawer(screen).getChildAt(row), ImageView.class).get(0);
    }

    private static int iconOf(ImageView view) {
        // The shadow records the resource id a drawable was made from, so icons compare as plain
        // ints.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
