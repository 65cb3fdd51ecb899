/*
 * Tests the notification screen reached from a drawer screen's header: each test starts the stub
 * server, signs in through DrawerExample, clicks BaseActivity.notificationButton and follows the
 * NotificationDrawerActivity it starts. Lists are checked through shown, which advances the main
 * looper 50 ms before each look, and swipes and taps are played by drag as six touch events
 * through the window. Results flow back by hand: the notification screen returns to the drawer
 * screen, whose result is fed to the caller's onActivityResult.
 */
package com.tornetia.smartcare.android.t3;

import static com.tornetia.smartcare.android.support.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tornetia.smartcare.android.drawerwidgets.BaseActivity;
import com.tornetia.smartcare.android.example.DrawerExample;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.helpers.WidgetHelper;
import com.tornetia.smartcare.android.t3.models.ActionResult;
import com.tornetia.smartcare.android.widgets.DrawerBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The drawer mode's notification screen, reached through the example caller; a tall phone, so both lists show whole. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class DrawerNotificationTest {

    @Test
    public void theHeaderOpensInboxAndNoticesASwipeDeletesAndATapLaunchesThroughTheCaller() {
        StubServer server = AppDriver.server();
        DrawerExample.Caller caller = DrawerExample.start("jsmith", "Welcome1");
        Activity shown = DrawerExample.firstScreen(caller);
        // A touch map may leave out an action's constants: the cached one has none for Bill_View.
        SharedPreferences cache = caller.getSharedPreferences("t3touchmap", 0);
        String map = "com.tornetia.smartcare.android.t3.touchmap";
        // Strips Bill_View's constants from the kept map; the next line proves the edit took
        // effect.
        cache.edit().putString(map, cache.getString(map, "").replace("\"Constants\":[{\"Name\":\"title\",\"Value\":\"My Bill\"}],", "")).commit();
        assertTrue(cache.getString(map, "").contains("\"Name\":\"Bill_View\",\"Variables\":[\"q_month\"],\"Targets\""));
        // A new drawer screen is built from the first one's intent after the edit; the
        // notification result comes back to it.
        DrawerBrowserActivity billing = Robolectric.buildActivity(DrawerBrowserActivity.class, shown.getIntent()).setup().get();

        BaseActivity.notificationButton.performClick();
        NotificationDrawerActivity list = AppDriver.follow(billing);
        AppDriver.waitUntil("the lists", () -> shown(list, "Payment received") != null);
        List<String> texts = AppDriver.texts(list);
        for (String text : new String[] {"YOUR INBOX", "Your bill is ready", "Payment received",
                "YOUR NOTICES", "Service work in your area", "New store open"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }

        // A row is its title text's parent; dragging from 0.8 to 0.1 of its width swipes it to the
        // left.
        View bill = (View) shown(list, "Your bill is ready").getParent();
        drag(list, bill, 0.8f, 0.1f);
        // The delete button is found by an id offset from ACTIVITY_ID_SEED.
        View delete = bill.findViewById(NotificationDrawerActivity.ACTIVITY_ID_SEED + 4);
        assertTrue("the delete button shows", delete.isShown());
        delete.performClick();
        // The server logs the deletion as 100001/3; the list then refreshes without that row while
        // the other one stays.
        AppDriver.waitUntil("the delete on the service", () -> server.deletedNotifications().contains("100001/3"));
        AppDriver.waitUntil("the list without it", () -> shown(list, "Your bill is ready") == null
                && shown(list, "Payment received") != null);

        // From 0.5 to 0.5 there is no sideways travel, so the gesture acts as a tap and finishes
        // the list with its choice.
        drag(list, (View) shown(list, "Payment received").getParent(), 0.5f, 0.5f);
        assertTrue(list.isFinishing());
        AppDriver.returnResult(list, billing);
        assertTrue(billing.isFinishing());
        ArrayList<ActionResult> results = shadowOf(billing).getResultIntent().getParcelableArrayListExtra(T3Intent.RESULTS);
        // Bill_View comes back even though its constants were removed from the map.
        assertEquals("Bill_View", results.get(0).getAction().Name);
        caller.onActivityResult(T3Intent.REQUEST_CODE, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        // The caller launches from the result as it would from the menu, so the next screen is
        // followed from the caller.
        DrawerBrowserActivity statement = AppDriver.follow(caller);
        assertTrue(shadowOf(AppDriver.webView(statement)).getLastLoadedUrl().startsWith(StubServer.BASE_URL + "/pages/bill?account=100001"));
        // The chosen notification's id, 4, travels on to the launched screen as s_notificationId.
        assertEquals("4", new WidgetHelper(statement.getIntent()).getVariableOrConstant("s_notificationId"));
    }

    @Test
    public void withoutAPushIdTheScreenSaysThereAreNoNotificationsInsteadOfWaitingForever() {
        // Only the server is needed; the push id is blanked before sign-in.
        AppDriver.server();
        // The push service has not given this install an id yet.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.urbanairship.push", 0).edit().putString("push_id", "").commit();
        // Started after the blank id is stored, so the screen sees it from its first fetch.
        DrawerBrowserActivity billing = DrawerExample.firstScreen(DrawerExample.start("jsmith", "Welcome1"));
        BaseActivity.notificationButton.performClick();
        NotificationDrawerActivity list = AppDriver.follow(billing);
        // Passes only once the empty-state message is laid out.
        AppDriver.waitUntil("the message", () -> shown(list, "No Notifications") != null);
    }

    @Test
    public void aDestroyedScreenIsNoLongerRefreshedByItsPolling() throws InterruptedException {
        AppDriver.server();
        DrawerBrowserActivity billing = DrawerExample.firstScreen(DrawerExample.start("jsmith", "Welcome1"));
        BaseActivity.notificationButton.performClick();
        NotificationDrawerActivity list = AppDriver.follow(billing);
        AppDriver.waitUntil("the lists", () -> shown(list, "Payment received") != null);
        // Held before destroy so the identity check afterwards can tell whether the lists were
        // rebuilt.
        ListAdapter lists = list.getListAdapter();
        list.finish();
        // Destroyed through instrumentation, so onDestroy runs as on a device.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(list);
        Thread.sleep(1500); // its first poll was due a second after it opened
        AppDriver.waitUntil("the lists", () -> shown(list, "Payment received") != null);
        // The same adapter object means no poll after destroy fetched and rebuilt the lists.
        assertSame("fetched and built again", lists, list.getListAdapter());
    }

    /** The shown text view with this text once the screen is laid out, or null. */
    private static View shown(Activity activity, String text) {
        // Advances the main looper 50 ms first, so posted layout and list updates are applied
        // before looking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return withText(activity, text);
    }

    /** A finger goes down on the view at this share of its width and lifts at that one, through the window. */
    private static void drag(Activity activity, View view, float from, float to) {
        int[] at = new int[2];
        // Window coordinates, so the events line up with dispatchTouchEvent on the activity.
        view.getLocationInWindow(at);
        // The finger moves along the view's vertical middle.
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Down at from, four moves, up at to, each a fifth of the span apart and 20 ms apart
            // in time; from 0.8 to 0.1 on a 100 px wide view gives x of 80, 66, 52, 38, 24, 10.
            float x = at[0] + view.getWidth() * (from + (to - from) * step / 5);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, action, x, y, 0));
        }
        // 200 ms idle lets work posted after the lift run before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
