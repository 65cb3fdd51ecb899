/*
 * Drives the app under Robolectric against a stub server, from sign-in through the menu's
 * notification bar, the notification list and opened push notifications, and also reads the feed
 * with the parser directly. The tests share three fields: setUp takes the stub server, and
 * signInToMenu, signInFrom and several tests reassign main and menu as activities finish and
 * return. The helpers bar, tapBar and openList all read menu, so menu must hold the live
 * MenuActivity before any of them runs. The usual order is to sign in, wait for the bar to show
 * the count, then tap the bar to reach the list.
 */
package com.tornetia.smartcare.android.t3;

import static com.tornetia.smartcare.android.support.AppDriver.findText;
import static com.tornetia.smartcare.android.support.AppDriver.launchFromMenu;
import static com.tornetia.smartcare.android.support.AppDriver.openMenu;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tornetia.smartcare.android.optimum.LoginActivity;
import com.tornetia.smartcare.android.optimum.MainActivity;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.helpers.NotificationParser;
import com.tornetia.smartcare.android.t3.helpers.NotificationRetriever;
import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;
import com.tornetia.smartcare.android.t3.models.Notification;
import com.tornetia.smartcare.android.widgets.BrowserActivity;
import com.tornetia.smartcare.android.widgets.LocationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

/** A tall phone, so that both lists show whole. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class NotificationTest {

    /**
     * Titles expected in list order: INBOX holds the feed entries owned by the account (ids 3 and
     * 4), and NOTICES holds the entries with no owner (ids 1 and 2), as the parser test further
     * down checks.
     */
    private static final List<String> INBOX = asList("Your bill is ready", "Payment received");
    private static final List<String> NOTICES = asList("Service work in your area", "New store open");

    private StubServer server;
    /**
     * Reassigned whenever a test comes back to a fresh MainActivity, so it always refers to the
     * activity that a result was last returned to.
     */
    private MainActivity main;
    private MenuActivity menu;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void theBarCountsTheFeedAndCountsAgainWhenTheMenuReturns() throws IOException {
        signInToMenu();
        // The bar shows the count as "(4)  ", trailing spaces included, once all four feed entries
        // have arrived.
        AppDriver.waitUntil("the count", () -> findText(bar(), "(4)  ") != null);
        // Takes the first recorded feed request; get() would throw if the feed had not been
        // fetched, which the wait above rules out.
        String feed = server.requests().stream().filter(r -> r.get("Path").getAsString().equals("/notify/feed.atom"))
                .findFirst().get().get("Query").getAsString();
        // The device id in the middle varies between runs, so only the fixed start and end of the
        // query are compared.
        assertTrue(feed, feed.startsWith("account=100001&deviceId=") && feed.endsWith("&application=support-android&customer=demo-customer"));

        // Deleting id 1 on the server and then pausing and resuming the menu makes it fetch the
        // feed again, so the count drops from 4 to 3.
        deleteOnTheService(1);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        AppDriver.waitUntil("the new count", () -> findText(bar(), "(3)  ") != null);
    }

    @Test
    public void withNoNotificationsTheBarSaysSoAndATapDoesNothing() throws IOException {
        // All four ids are removed before sign-in, so the first fetch already returns an empty
        // feed.
        for (int id = 1; id <= 4; id++) {
            deleteOnTheService(id);
        }
        signInToMenu();
        // With no count to wait for, the test waits until the fetched feed is stored under this
        // preferences key.
        AppDriver.waitUntil("the feed", () -> menu.getSharedPreferences("t3notifications", 0)
                .contains("com.tornetia.smartcare.android.t3.notification_data"));
        assertNotNull(findText(bar(), "No "));
        bar().performClick();
        // Null means the tap on an empty bar started nothing.
        assertNull(shadowOf(menu).peekNextStartedActivityForResult());
    }

    @Test
    public void theListShowsTheInboxAndNoticesAndALinkLaunchesItsAction() {
        NotificationActivity list = openList();
        assertEquals(INBOX, titles(inbox(list)));
        assertEquals(asList("Your December statement is ready to view.", "Thank you. We received your payment of $89.99."),
                descriptions(inbox(list)));
        assertEquals(NOTICES, titles(notices(list)));

        // Tapping the first inbox row (the bill, id 3) finishes the list. Its result then makes
        // the menu finish, and main launches the browser.
        row(inbox(list), 0).performClick();
        assertTrue(list.isFinishing());
        AppDriver.returnResult(list, menu);
        assertTrue(menu.isFinishing());
        BrowserActivity bill = launchFromMenu(menu, main);
        assertTrue(shadowOf(AppDriver.webView(bill)).getLastLoadedUrl().startsWith(StubServer.BASE_URL + "/pages/bill?account=100001"));
        // The launched action carries the tapped notification's id, 3 for the bill.
        assertEquals("3", new WidgetHelper(bill.getIntent()).getVariableOrConstant("s_notificationId"));

        AppDriver.returnResult(bill, main);
        menu = openMenu(main);
        list = tapBar();
        // The first notice is id 1, so that id reaches the launched intent even though its action
        // has no constants.
        row(notices(list), 0).performClick();
        AppDriver.returnResult(list, menu);
        IntentLauncherActivity site = launchFromMenu(menu, main);
        assertEquals("its action has no constants in the touch map",
                "1", new WidgetHelper(site.getIntent()).getVariableOrConstant("s_notificationId"));
    }

    @Test
    public void offlineTheKeptListShowsAndOnlyActionsKeptOfflineOpen() {
        signInToMenu();
        AppDriver.waitUntil("the count", () -> findText(bar(), "(4)  ") != null);
        ConnectivityManager connectivity = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline after the feed was already fetched,
        // so the kept list still shows.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        NotificationActivity list = tapBar();
        assertEquals(INBOX, titles(inbox(list)));
        // The bill's action needs the network: an alert shows and the list stays open.
        row(inbox(list), 0).performClick();
        assertTrue(AppDriver.alertText().contains("Your device is not connected to any network."));
        assertFalse(list.isFinishing());

        // The second notice opens the store locator. Its result passes from the list through the
        // menu to main, which then starts LocationActivity.
        row(notices(list), 1).performClick();
        assertTrue("the store locator works offline", list.isFinishing());
        AppDriver.returnResult(list, menu);
        AppDriver.returnResult(menu, main);
        assertEquals(LocationActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void swipingLeftDeletesAnInboxItemButANoticeCannotBeDeleted() {
        NotificationActivity list = openList();
        View bill = row(inbox(list), 0);
        // A leftward swipe reveals the row's Delete button. Tapping it removes the row and records
        // the deletion on the server as "account/id".
        swipeLeft(bill);
        findText(bill, "Delete").performClick();
        AppDriver.waitUntil("the list without it", () -> titles(inbox(list)).equals(asList("Payment received")));
        assertEquals(asList("100001/3"), new ArrayList<>(server.deletedNotifications()));
        assertEquals(NOTICES, titles(notices(list)));

        View notice = row(notices(list), 0);
        // A long press also reveals Delete on an inbox row, but it must not on a notice.
        notice.performLongClick();
        assertNull("no Delete on a notice", findText(notice, "Delete"));
    }

    @Test
    public void aRowWithDeleteShownThatTheListReusesForAnotherNotificationShowsNoDelete() {
        NotificationActivity list = openList();
        View bill = row(inbox(list), 0);
        bill.performLongClick();
        // The list hands a row that scrolled out of sight back to the adapter for the next item.
        View payment = inbox(list).getAdapter().getView(1, bill, inbox(list));
        // The reused row now shows the second notification, and the Delete revealed on the bill
        // must not carry over to it.
        assertEquals("Payment received", AppDriver.views(payment, TextView.class).get(0).getText().toString());
        assertNull(findText(payment, "Delete"));
    }

    @Test
    public void anOpenedPushNamingAnActionOpensItAfterSignIn() {
        // The push names the Outage_Check action with a q_zip value. After sign-in the menu
        // finishes itself, and the browser gets the value as zip=11801 together with the customer.
        MainActivity opened = openPush("t3://action/Outage_Check?q_zip=11801");
        signInFrom(opened);
        MenuActivity handOff = AppDriver.follow(main);
        AppDriver.waitUntil("the menu hands the action on", handOff::isFinishing);
        BrowserActivity page = launchFromMenu(handOff, main);
        assertEquals(StubServer.BASE_URL + "/pages/outages?zip=11801&customer=demo-customer",
                shadowOf(AppDriver.webView(page)).getLastLoadedUrl());
    }

    @Test
    public void otherOpenedPushesOpenTheNotificationListAfterSignIn() {
        // A reserved target, an action name with a space, a non-app link and a push with no link
        // all end on the list: main starts the menu, which starts the list.
        for (String t3Url : asList("t3://reserved/NOTIFICATION_BAR", "t3://action/Bill View", "http://example.com/", null)) {
            signInFrom(openPush(t3Url));
            assertTrue(t3Url, AppDriver.follow(AppDriver.follow(main)) instanceof NotificationActivity);
        }

        MainActivity opened = openPush("t3://action/Outage_Check");
        ConnectivityManager connectivity = (ConnectivityManager) opened.getSystemService(Context.CONNECTIVITY_SERVICE);
        LoginActivity login = AppDriver.follow(opened);
        // Empties the login screen's queue of started activities before sign-in, so only what
        // sign-in starts is left in it.
        shadowOf(login).clearNextStartedActivities();
        AppDriver.typeAndLogin(login, "jsmith", "Welcome1");
        // The network is cut after the credentials are entered and before main is built, so even a
        // push naming an action falls back to the list.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main = AppDriver.follow(login);
        assertTrue("offline", AppDriver.follow(AppDriver.follow(main)) instanceof NotificationActivity);
    }

    @Test
    public void theFeedIsReadByElementNameWithItsTimesAndOwners() {
        // Fetches the feed from the stub server and parses it. Entries come out in feed order,
        // with the bill first.
        ArrayList<Notification> feed = new NotificationParser(RuntimeEnvironment.getApplication(),
                StubServer.BASE_URL + "/notify/feed.atom?account=100001&deviceId=d1&application=a&customer=c").parse();
        Notification bill = feed.get(0);
        assertEquals(3, bill.ID);
        assertEquals("Your bill is ready", bill.Title);
        assertEquals("Your December statement is ready to view.", bill.Description);
        assertEquals(Instant.parse("2026-12-01T10:00:00Z"), bill.Time.toInstant());
        assertEquals("t3://action/Bill_View", bill.Url);
        assertEquals("100001", bill.AccountID);
        assertEquals(UUID.fromString("6f1c2a10-0003-4b6e-9a51-3c2d1e000003"), bill.Reference);
        assertNull("a notice for everyone has no owner", feed.get(1).AccountID);
        // The feed is split by owner: entries with an account id are personal, and entries without
        // one are global.
        assertEquals(asList(3, 4), ids(NotificationRetriever.getPersonalNotifications(feed)));
        assertEquals(asList(1, 2), ids(NotificationRetriever.getGlobalNotifications(feed)));
    }

    /** A push notification is opened: the receiver starts MainActivity, which is built. */
    private static MainActivity openPush(String t3Url) {
        // The push-opened broadcast, with the link, if any, in the t3Url extra.
        Intent opened = new Intent("com.urbanairship.push.NOTIFICATION_OPENED");
        // A null link sends the broadcast with no extra at all, which is how the no-link case is
        // built.
        if (t3Url != null) {
            opened.putExtra("t3Url", t3Url);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(opened);
        // Idling the main looper lets the receiver run, and the receiver starts MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // Builds MainActivity from the intent the receiver started, and setup() runs it through
        // create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    /** MainActivity hands the push to the login screen; the user signs in there. */
    private void signInFrom(MainActivity opened) {
        LoginActivity login = AppDriver.follow(opened);
        assertTrue(opened.isFinishing());
        shadowOf(login).clearNextStartedActivities();
        // A terms dialog may be showing on the login screen; it is accepted only when present.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            AppDriver.acceptTerms(login);
        }
        AppDriver.typeAndLogin(login, "jsmith", "Welcome1");
        main = AppDriver.follow(login);
    }

    /**
     * Notification ids in list order, for comparing against plain integer lists.
     */
    private static List<Integer> ids(List<Notification> notifications) {
        List<Integer> ids = new ArrayList<>();
        notifications.forEach(n -> ids.add(n.ID));
        return ids;
    }

    /** Signs in as jsmith and opens the notification list from the menu's bar once it counts. */
    private NotificationActivity openList() {
        signInToMenu();
        AppDriver.waitUntil("the count", () -> findText(bar(), "(4)  ") != null);
        return tapBar();
    }

    private NotificationActivity tapBar() {
        bar().performClick();
        NotificationActivity list = AppDriver.follow(menu);
        AppDriver.waitUntil("the list", () -> list.getListAdapter() != null);
        return list;
    }

    private void signInToMenu() {
        main = AppDriver.signIn("jsmith", "Welcome1");
        menu = openMenu(main);
    }

    private View bar() {
        return menu.findViewById(menu.NOTIFICATION_LAYOUT_ID);
    }

    private static ListView inbox(NotificationActivity list) {
        return list.getListView();
    }

    /** The notices list: the sixth view id the list screen hands out. */
    private static ListView notices(NotificationActivity list) {
        return list.findViewById(NotificationActivity.ACTIVITY_ID_SEED + 5);
    }

    /** The row shown at this position, once the list is laid out. */
    private static View row(ListView list, int position) {
        // getChildAt counts visible children, so position matches the adapter position only while
        // the list sits at its top; the tall screen in the config keeps every row on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildAt(position);
    }

    private static List<String> titles(ListView list) {
        return lines(list, 0);
    }

    private static List<String> descriptions(ListView list) {
        return lines(list, 1);
    }

    private static List<String> lines(ListView list, int line) {
        List<String> texts = new ArrayList<>();
        // One text per adapter item: child 0 of a row is its title and child 1 its description.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row not laid out yet reads as null, so a wait on the list goes on waiting.
            View row = row(list, i);
            texts.add(row == null ? null : ((TextView) ((ViewGroup) row).getChildAt(line)).getText().toString());
        }
        return texts;
    }

    /** A finger moves right to left across the row. */
    private static void swipeLeft(View row) {
        // Down at x=280 and up at x=60 on the same y, 80 ms apart, gives a 220-pixel leftward
        // move. The looper then idles 200 ms so that posted work finishes.
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 280, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 60, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The account's notification is deleted on the service, as from another of its devices. */
    private static void deleteOnTheService(int id) throws IOException {
        // The path names the id, another device and the account, and the stub server must answer
        // 200.
        HttpURLConnection delete = (HttpURLConnection) new URL(
                StubServer.BASE_URL + "/notify/notification/" + id + "/other-device/100001").openConnection();
        delete.setRequestMethod("DELETE");
        assertEquals(200, delete.getResponseCode());
        delete.disconnect();
    }
}
