/*
 * Follows a good sign-in from the launcher to the menu and checks what it leaves behind: the
 * current user, the encrypted token in default preferences, and the registration and events the
 * StubServer receives. The expiry test signs in, opens the menu, drops the user, and hands the
 * menu's result back to MainActivity to see it send the user to LoginActivity. The Wi-Fi test
 * keeps the shared AsyncTask serial executor busy to show that the start-up connection check does
 * not queue behind it.
 */
package com.tornetia.smartcare.android.optimum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.MenuActivity;
import com.tornetia.smartcare.android.t3.models.ServiceItem;
import com.urbanairship.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void goodSignInRegistersReportsAndOpensTheMenu() {
        MainActivity main = AppDriver.signIn("jsmith", "Welcome1");
        SmartCareApp app = (SmartCareApp) main.getApplication();
        // The server's answer for jsmith sets the current user's value to 100001, and a sign-in
        // time is recorded.
        assertEquals("100001", app.getCurrentUser().getValue());
        assertTrue(app.getLastLogin() > 0);
        String stored = PreferenceManager.getDefaultSharedPreferences(app)
                .getString("com.tornetia.smartcare.user_key", "");
        // The token under user_key must be non-empty and must not contain the account number, so
        // it is not stored as plain text.
        assertFalse("the token is kept encrypted", stored.isEmpty() || stored.contains("100001"));
        // Registration and the Login event arrive from background work, so the main looper is
        // idled until both reach the server.
        AppDriver.waitUntil("the device registration and Login event",
                () -> !server.registrations().isEmpty() && eventIds(server).contains("Login"));
        assertEquals("100001", server.registrations().get(0).get("AccountID").getAsString());
        assertEquals(PushManager.shared().getPreferences().getPushId(),
                server.registrations().get(0).get("DeviceID").getAsString());
        // The Terms event from accepting the terms comes first, which is why events().get(1) below
        // is the Login event.
        assertEquals("Terms then Login", List.of("Terms", "Login"), eventIds(server));
        assertEquals("100001", server.events().get(1).getAsJsonObject("T3").get("AccountID").getAsString());

        // peek leaves the menu start queued, so follow below can still build it; 727272 is the
        // request code the menu is started with.
        assertEquals(727272, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        MenuActivity menu = AppDriver.follow(main);
        assertTrue(menu != null);
    }

    @Test
    public void lostTokenAfterSignInAsksToLogInAgain() {
        MainActivity main = AppDriver.signIn("jsmith", "Welcome1");
        MenuActivity menu = AppDriver.follow(main);
        ListView list = findList(menu.getWindow().getDecorView());
        AppDriver.waitUntil("the menu", () -> list.getAdapter() != null && list.getCount() > 0);

        ((SmartCareApp) main.getApplication()).setUser(null);
        // With the user cleared, tapping the Account_Summary row makes the menu finish; every row
        // with that action is tapped.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Account_Summary".equals(((ServiceItem) list.getItemAtPosition(i)).Action)) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(menu.isFinishing());
        // Hands the finished menu's result to MainActivity, which then shows the session-expired
        // alert.
        AppDriver.returnResult(menu, main);

        assertTrue(AppDriver.alertText().endsWith(main.getString(R.string.user_session_expired)));
        // Confirming the alert must close MainActivity and start LoginActivity.
        AppDriver.alertButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the expired session to close the menu host", main::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onWifiTheStartsConnectionCheckDoesNotWaitForOtherBackgroundWork() throws InterruptedException {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is made active, so the app sees Wi-Fi when it starts.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CountDownLatch otherWork = new CountDownLatch(1), drained = new CountDownLatch(1);
        // AsyncTask.execute runs on the shared serial executor; this task holds it for up to 15
        // seconds unless otherWork is counted down, so any start-up work queued there would wait
        // behind it.
        AsyncTask.execute(() -> { // e.g. a report still being sent
            try {
                otherWork.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        long start = System.currentTimeMillis();
        AppDriver.acceptTerms(AppDriver.launch());
        // Measured before otherWork is released, so only work that avoids the blocked executor can
        // finish in time.
        long took = System.currentTimeMillis() - start;
        otherWork.countDown();
        // Queued behind the blocking task, this runnable counts drained down only once the
        // executor has emptied, so later tests start with it free.
        AsyncTask.execute(drained::countDown);
        drained.await(20, TimeUnit.SECONDS);
        // The 10-second bound sits well below the 15-second hold, so waiting behind the blocking
        // task fails the check.
        assertTrue("took " + took + " ms", took < 10000);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The loop condition skips leaf views; the search is depth first and returns the first
        // ListView found, or null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<String> eventIds(StubServer server) {
        // Lists each recorded event's Event.EventID in arrival order.
        return server.events().stream()
                .map(e -> e.getAsJsonObject("Event").get("EventID").getAsString())
                .collect(Collectors.toList());
    }
}
