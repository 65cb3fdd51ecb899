/*
 * Drives the login form through each way a sign-in can be refused and checks the alert that each
 * refusal shows. Every test starts from a freshly launched LoginActivity with the terms already
 * accepted and types through AppDriver.typeAndLogin. assertRefused then checks the alert's title
 * and message, and that the form is ready for another try. The StubServer records sign-ins, which
 * lets the length checks prove that a refusal happened before anything was sent.
 */
package com.tornetia.smartcare.android.optimum;

import static com.tornetia.smartcare.android.support.AppDriver.alertButton;
import static com.tornetia.smartcare.android.support.AppDriver.alertText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.support.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginRefusalTest {

    /**
     * Reset by AppDriver.server() at the start of each test, so signIns holds only this test's
     * attempts.
     */
    private StubServer server;
    private LoginActivity login;

    @Before
    public void setUp() {
        server = AppDriver.server();
        login = AppDriver.launch();
        // Accepting the terms leaves the login form showing, which every test here begins from.
        AppDriver.acceptTerms(login);
    }

    private String text(int id) {
        return login.getString(id);
    }

    /** Title and message of the shown alert, and that the form is ready for another try. */
    private void assertRefused(int title, int message) {
        // alertText joins title and message with a newline, so the expected value is built the
        // same way.
        assertEquals(text(title) + "\n" + text(message), alertText());
        // The password field must be empty after every refusal, so a retry always means typing the
        // password again.
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        Button loginButton = login.findViewById(R.id.login);
        // The login button must be enabled and carry the login label, so a new attempt can start
        // straight away.
        assertTrue(loginButton.isEnabled());
        assertEquals(text(R.string.login), loginButton.getText().toString());
    }

    @Test
    public void wrongPasswordsCountDownToTheLockAndOtherReasonsShowTheirOwnText() {
        // The assertions expect the server to count wrong passwords for lockme: the first gives
        // the plain invalid text, the second the one-remaining text, and the third the locked
        // text.
        AppDriver.typeAndLogin(login, "lockme", "wrong");
        assertRefused(R.string.login_fail_title_invalid, R.string.login_fail_invalid);
        assertEquals(text(R.string.help_login_button_label),
                alertButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button offers a retry; the positive one leads to help, as the next attempt
        // checks.
        assertEquals(text(R.string.try_again), alertButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        AppDriver.typeAndLogin(login, "lockme", "wrong");
        assertRefused(R.string.login_fail_title_invalid_one_remaining, R.string.login_fail_invalid_one_remaining);
        // Tapping the positive help button must start HelpPageActivity; getNextStartedActivity
        // removes that intent, so the check at the end sees only later starts.
        alertButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("Help to open the help page", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HelpPageActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        AppDriver.typeAndLogin(login, "lockme", "wrong");
        assertRefused(R.string.login_fail_title_locked, R.string.login_fail_locked);

        // Rows pair by index with ids below: expired gets the expired-password texts, business the
        // not-residential texts, and so on, so both arrays must keep the same order and length.
        int[][] reasons = {
                {R.string.login_fail_title_expired_password, R.string.login_fail_expired_password},
                {R.string.login_fail_title_not_residential, R.string.login_fail_not_residential},
                {R.string.login_fail_title_not_single_account, R.string.login_fail_not_single_account},
                {R.string.login_fail_title_paved, R.string.login_fail_paved},
                {R.string.login_fail_title_error, R.string.login_fail_error}};
        String[] ids = {"expired", "business", "multi", "paved", "broken"};
        for (int i = 0; i < ids.length; i++) {
            // Every ID is signed in with the same password, so the reason shown depends on the ID
            // alone.
            AppDriver.typeAndLogin(login, ids[i], "Welcome1");
            assertRefused(reasons[i][0], reasons[i][1]);
        }
        // With the help page intent already taken, no refusal may start another activity or close
        // the login screen.
        assertNull("no refusal goes on to the app", shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void anUnknownIdGetsThePlainInvalidText() {
        // The refusal's details are empty here: no attempt count, so the standard text shows.
        AppDriver.typeAndLogin(login, "nobody", "Welcome1");
        assertRefused(R.string.login_fail_title_invalid, R.string.login_fail_invalid);
    }

    @Test
    public void blankOrTooLongInputIsRefusedBeforeAnythingIsSent() {
        // An ID of only spaces counts as empty, like the empty password on the next attempt, and
        // both get the empty-field alert.
        AppDriver.typeAndLogin(login, "  ", "Welcome1");
        assertEquals(text(R.string.login_fail_title_invalid_empty) + "\n" + text(R.string.login_fail_invalid_empty),
                alertText());
        AppDriver.typeAndLogin(login, "jsmith", "");
        assertEquals(text(R.string.login_fail_title_invalid_empty) + "\n" + text(R.string.login_fail_invalid_empty),
                alertText());

        // Typing a long password: the field is cleared and the too-long dialog shows at once.
        ShadowDialog.reset();
        ((EditText) login.findViewById(R.id.password)).setText("p".repeat(40));
        // Setting 40 characters is enough for the field's own check to react without tapping
        // Login; the ShadowDialog.reset above makes the latest dialog the one this typing raised.
        assertEquals(text(R.string.password_too_long) + "\n" + text(R.string.password_2_long), alertText());
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());

        // 33 characters pass the field but not the 32-character limit at Login.
        AppDriver.typeAndLogin(login, "jsmith", "p".repeat(33));
        // The 33-character password gets the ordinary invalid text, and signIns stays empty, so
        // Login refused it before sending.
        assertRefused(R.string.login_fail_title_invalid, R.string.login_fail_invalid);
        assertTrue("nothing was sent", server.signIns().isEmpty());

        // Spaces around the password do not count toward the limit.
        AppDriver.typeAndLogin(login, "jsmith", " " + "p".repeat(32) + " ");
        // The padded password is 34 characters but 32 after trimming, so it passes the limit and
        // becomes the first and only recorded sign-in.
        assertEquals(1, server.signIns().size());
    }
}
