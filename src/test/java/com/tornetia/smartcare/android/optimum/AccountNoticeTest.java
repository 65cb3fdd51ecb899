/*
 * Robolectric tests of the notices that can follow a sign-in. Each account id leads to a different
 * alert on the login screen. A test taps one of its buttons and follows the chain LoginActivity,
 * MainActivity, MenuActivity. setUp gives each test a server whose records, such as
 * registrations(), the test checks at the end.
 */
package com.tornetia.smartcare.android.optimum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.MenuActivity;
import com.tornetia.smartcare.android.widgets.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountNoticeTest {

    private StubServer server;

    @Before
    public void setUp() {
        // Kept in a field so tests can count registrations() on it.
        server = AppDriver.server();
    }

    /** Signs in from the launcher; returns the login screen with the answer shown. */
    private static LoginActivity signIn(String id) {
        LoginActivity login = AppDriver.launch();
        // The terms dialog is accepted only if one is showing, since a later sign-in in the same
        // test may not show it again.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            AppDriver.acceptTerms(login);
        }
        AppDriver.typeAndLogin(login, id, "Welcome1");
        return login;
    }

    /** Taps a button of the shown alert and waits for the sign-in to go on to MainActivity. */
    private static MainActivity tap(LoginActivity login, int button) {
        AppDriver.alertButton(button).performClick();
        // The sign-in goes on after the tap, so the test polls until MainActivity has been
        // started. peek leaves that activity queued for follow.
        AppDriver.waitUntil("MainActivity", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        return AppDriver.follow(login);
    }

    @Test
    public void disconnectNoticesCompleteTheSignInOnOk() {
        String[] ids = {"nonpay.primary", "nonpay.secondary", "disconnect.other"};
        int[][] texts = {
                {R.string.login_disconnect_title_nonpay_primary, R.string.login_disconnect_nonpay_primary},
                {R.string.login_disconnect_title_nonpay_secondary, R.string.login_disconnect_nonpay_secondary},
                {R.string.login_disconnect_title_other, R.string.login_disconnect_other}};
        // Each pass signs in again on a new login screen. The alert text is the title and message
        // joined by a newline, and for these notices OK is the negative button.
        for (int i = 0; i < ids.length; i++) {
            LoginActivity login = signIn(ids[i]);
            assertFalse("the notice waits for OK", login.isFinishing());
            assertEquals(login.getString(texts[i][0]) + "\n" + login.getString(texts[i][1]), AppDriver.alertText());
            assertEquals(login.getString(R.string.button_ok),
                    AppDriver.alertButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            // OK must complete the sign-in: MainActivity, then the menu.
            MainActivity main = tap(login, AlertDialog.BUTTON_NEGATIVE);
            assertTrue(AppDriver.follow(main) instanceof MenuActivity);
        }
        // The server holds 3 registrations after the three passes, one per completed sign-in.
        assertEquals(3, server.registrations().size());
    }

    @Test
    public void pastDueBalanceOffersPayLaterOrPayNow() {
        LoginActivity login = signIn("predeauth");
        // The message is formatted with the balance and the date the server returned for this
        // account.
        assertEquals(login.getString(R.string.login_pending_deauth_from_past_due_title) + "\n"
                + login.getString(R.string.login_pending_deauth_from_past_due, "$45.10", "12/15/2026"),
                AppDriver.alertText());
        // The positive button means paying later. The extra's default in the check is true, so the
        // assertion passes only if MainActivity set LAUNCH_PAYNOW to false.
        MainActivity main = tap(login, AlertDialog.BUTTON_POSITIVE);
        MenuActivity menu = AppDriver.follow(main);
        assertFalse(menu.getIntent().getBooleanExtra(MenuActivity.LAUNCH_PAYNOW, true));

        // Signs in again with the same id, this time to tap Pay now, the negative button.
        login = signIn("predeauth");
        assertEquals(login.getString(R.string.button_pay_now),
                AppDriver.alertButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        main = tap(login, AlertDialog.BUTTON_NEGATIVE);
        MenuActivity payMenu = AppDriver.follow(main);
        // With pay now, the menu finishes without further input and returns an action with
        // RESULT_OK. returnResult then hands that action to MainActivity.
        AppDriver.waitUntil("the menu to hand back Bill_Pay_Direct", payMenu::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payMenu).getResultCode());
        AppDriver.returnResult(payMenu, main);
        // MainActivity must answer with BrowserActivity, whose s_url action variable is the
        // bill-pay page carrying the account and source=login.
        Intent browser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Map<String, String> variables = (Map<String, String>) browser
                .getSerializableExtra("com.tornetia.smartcare.android.t3.action_variables");
        assertEquals("http://127.0.0.1:8765/pages/bill-pay?account=100005&source=login", variables.get("s_url"));
    }

    @Test
    public void aSecondaryLoginGetsNoPayNowOffer() {
        // The secondary login has no alert, so the login finishes at once and MainActivity comes
        // next.
        LoginActivity login = signIn("predeauth.secondary");
        assertTrue("straight on to the app", login.isFinishing());
        assertTrue(AppDriver.follow(login) instanceof MainActivity);
    }
}
