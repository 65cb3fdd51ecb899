/*
 * Checks the version prompt that MainActivity shows before opening the menu, driven by the
 * published and minimum versions set on the StubServer. startMain builds MainActivity the way
 * LoginActivity starts it. offer reads the prompt's message and button labels, or, when no prompt
 * shows, checks that the menu was started instead. A newer published version offers Update later,
 * an app below the minimum offers only Update now or Quit, and the menu must not start while
 * either question is open.
 */
package com.tornetia.smartcare.android.optimum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.MenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The app is version 1.0.0; the stand-in answers the published and minimum versions. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    /** MainActivity as LoginActivity starts it (also without a sign-in, when offline). */
    private static MainActivity startMain() {
        // Clears earlier dialogs so that getLatestDialog refers only to what this start shows.
        ShadowDialog.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(LoginActivity.LOGIN_SETTING, true);
        // setup creates, starts and resumes the activity before returning it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The update question MainActivity shows, or null when it went straight on. */
    private static String offer(MainActivity main) {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        if (alert == null) {
            // No prompt means MainActivity went straight on, so the menu must already have been
            // started.
            assertTrue(AppDriver.follow(main) instanceof MenuActivity);
            return null;
        }
        assertTrue(alert.isShowing());
        assertFalse("the menu waits for the answer", menuStarted(main));
        // The message and both button labels are joined by slashes, matching the expected strings
        // the tests build.
        return shadowOf(alert).getMessage() + " / " + AppDriver.alertButton(AlertDialog.BUTTON_POSITIVE).getText()
                + " / " + AppDriver.alertButton(AlertDialog.BUTTON_NEGATIVE).getText();
    }

    private static boolean menuStarted(MainActivity main) {
        ShadowActivity.IntentForResult next = shadowOf(main).peekNextStartedActivityForResult();
        // Only a start for a result with request code 727272 counts as the menu.
        return next != null && next.requestCode == 727272;
    }

    @Test
    public void newerVersionOffersUpdateNowOrLaterAndBelowMinimumUpdateOrQuit() {
        // setVersions takes the published version, then the minimum; published 1.0.1 over minimum
        // 1.0.0 makes the update only recommended.
        server.setVersions("1.0.1", "1.0.0");
        MainActivity main = AppDriver.signIn("jsmith", "Welcome1");
        assertEquals(main.getString(R.string.update_recommended) + " / Update now / Update later", offer(main));
        // Update later lets the menu start.
        AppDriver.alertButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitUntil("the menu", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertTrue(AppDriver.follow(main) instanceof MenuActivity);

        MainActivity again = startMain();
        // On the next start, Update now must finish MainActivity and open this package's store
        // page.
        AppDriver.alertButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the store", again::isFinishing);
        Intent store = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + again.getPackageName(), store.getDataString());

        // With the minimum at 1.1.0, above the app's version, the update is required, and Quit
        // finishes without starting the menu.
        server.setVersions("2.0.0", "1.1.0");
        MainActivity old = startMain();
        assertEquals(old.getString(R.string.update_required) + " / Update now / Quit", offer(old));
        AppDriver.alertButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitUntil("Quit", old::isFinishing);
        assertFalse(menuStarted(old));
    }

    @Test
    public void versionsAreComparedPartByPart() {
        String recommended = RuntimeEnvironment.getApplication().getString(R.string.update_recommended)
                + " / Update now / Update later";
        String required = RuntimeEnvironment.getApplication().getString(R.string.update_required)
                + " / Update now / Quit";
        // Each row holds the published version, the minimum, and the expected prompt text, or null
        // when no prompt should show.
        String[][] cases = {
                {"1.0.0", "1.0.0", null},            // same version: straight on
                {"0.10.0", "0.9.0", null},           // older published: the major decides first
                {"1.0.1", "1.0.0", recommended},     // the build decides last
                {"1.1.0", "0.9.9", recommended},
                {"2.0.0", "1.0.0", recommended},
                {"1.1.0", "1.0.1", required},        // below the minimum
                {null, "1.0.0", recommended},        // a missing version counts as newer
                {"1.0.1", null, required}};          // a missing minimum counts as required
        for (String[] c : cases) {
            server.setVersions(c[0], c[1]);
            // startMain resets dialogs each round, so a row never sees the previous row's prompt;
            // the message names the failing row.
            assertEquals(c[0] + " min " + c[1], c[2], offer(startMain()));
        }
    }
}
