/*
 * Checks that a password saved at sign-in is kept encrypted in shared preferences, filled in on
 * the next start, and handled on the login form by its own focus and show rules. signInSaving goes
 * through the real UI, ticking Save password and confirming its alert. stored reads back the
 * serialized Credentials the app keeps, so each assertion compares what the screen shows with what
 * was written. The second test replaces the install's client key to show that a saved password
 * then stops being filled in.
 */
package com.tornetia.smartcare.android.optimum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.support.AppDriver;
import com.tornetia.smartcare.android.t3.helpers.ObjectSerializer;
import com.tornetia.smartcare.android.t3.models.Credentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SavePasswordTest {

    @Before
    public void setUp() {
        // Only resets the server; each test launches its own LoginActivity.
        AppDriver.server();
    }

    /** Starts the app, checks Save password and confirms it, then signs in. */
    private static void signInSaving(String id, String password) {
        LoginActivity login = AppDriver.launch();
        AppDriver.acceptTerms(login);
        // Checking Save password raises an alert titled with the save_password string, which must
        // be confirmed with the positive button before signing in.
        login.findViewById(R.id.save_password_button).performClick();
        assertTrue(AppDriver.alertText().startsWith(login.getString(R.string.save_password) + "\n"));
        AppDriver.alertButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.typeAndLogin(login, id, password);
        // Builds the MainActivity that the good sign-in started, completing the hand-off from the
        // login form.
        AppDriver.follow(login);
    }

    private static Credentials stored() throws Exception {
        // Reads the string stored under data in the smartcare_app preferences and deserializes it
        // as Credentials, so the app must have written it first.
        return (Credentials) ObjectSerializer.deserialize(RuntimeEnvironment.getApplication()
                .getSharedPreferences("smartcare_app", Context.MODE_PRIVATE).getString("data", null));
    }

    private static String field(LoginActivity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    @Test
    public void savedPasswordIsKeptEncryptedAndFilledInOnTheNextStart() throws Exception {
        signInSaving("jsmith", "Welcome1");
        assertEquals("jsmith", stored().getID());
        // The saved password must be neither empty nor contain the typed text, so it is not kept
        // as plain text.
        assertFalse(stored().getPassword().isEmpty() || stored().getPassword().contains("Welcome1"));

        LoginActivity again = AppDriver.launch();
        EditText password = again.findViewById(R.id.password);
        ToggleButton show = again.findViewById(R.id.show_password);
        ToggleButton save = again.findViewById(R.id.save_password_button);
        assertEquals("jsmith", field(again, R.id.username));
        // The new launch fills in both fields and keeps Save password checked.
        assertEquals("Welcome1", field(again, R.id.password));
        assertTrue(save.isChecked());
        // The show-password toggle stays hidden while the saved password is filled in.
        assertFalse("the saved password cannot be shown", AppDriver.shown(show));

        password.requestFocus();
        // Focusing the password field clears the saved value and brings the show toggle back, so a
        // saved password is never revealed.
        assertEquals("focusing clears the saved password", "", field(again, R.id.password));
        assertTrue(AppDriver.shown(show));
        password.setText("Welcome1");
        again.findViewById(R.id.username).requestFocus();
        // Moving focus away and back shows that only a saved password is cleared, not one typed by
        // hand.
        password.requestFocus();
        assertEquals("a typed password stays on refocus", "Welcome1", field(again, R.id.password));
        // Each tap toggles between plain text, which has no transformation method, and the masked
        // password form.
        show.performClick();
        assertNull("shown as plain text", password.getTransformationMethod());
        show.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Unchecking Save password and signing in again rewrites the credentials with the ID and
        // an empty password, so the third start fills in only the ID.
        save.performClick();
        assertFalse(save.isChecked());
        AppDriver.typeAndLogin(again, "jsmith", "Welcome1");
        assertEquals("jsmith", stored().getID());
        assertEquals("unchecked, only the ID is kept", "", stored().getPassword());
        LoginActivity third = AppDriver.launch();
        assertEquals("jsmith", field(third, R.id.username));
        assertEquals("", field(third, R.id.password));
    }

    @Test
    public void aPasswordSavedUnderAnotherKeyIsNotFilledIn() throws Exception {
        signInSaving("jsmith", "Welcome1");
        // The install's client key changes (e.g. its storage is restored without it).
        RuntimeEnvironment.getApplication().getSharedPreferences("clientKey", Context.MODE_PRIVATE)
                .edit().putString("clientKey", UUID.randomUUID().toString()).commit();

        // With a new value under clientKey, the saved password is not filled in: only the ID shows
        // and the show toggle stays visible.
        LoginActivity again = AppDriver.launch();
        assertEquals("jsmith", field(again, R.id.username));
        assertEquals("", field(again, R.id.password));
        assertTrue(AppDriver.shown(again.findViewById(R.id.show_password)));
    }
}
