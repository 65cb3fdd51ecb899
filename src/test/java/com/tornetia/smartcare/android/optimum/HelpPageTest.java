/*
 * Robolectric tests of the help links. For each topic the help page shows a confirmation text.
 * Back returns to the help text, and Continue opens the matching account page outside the app with
 * ACTION_VIEW and finishes the help page. setUp leaves a login screen past the terms dialog, and
 * every expected URL ends with the same query.
 */
package com.tornetia.smartcare.android.optimum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.support.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {

    private LoginActivity login;
    /**
     * Ends every browsed URL and carries only the application and customer ids.
     */
    private String query;

    @Before
    public void setUp() {
        AppDriver.server();
        login = AppDriver.launch();
        AppDriver.acceptTerms(login);
        // Without the client key, which encrypts a saved password: a browser's URL is seen outside the app.
        query = "?applicationId=support-android&customerId=demo-customer";
    }

    private static void tap(Activity activity, String label) {
        View button = find(activity.getWindow().getDecorView(), label);
        // Asserts the button is shown before clicking, so a hidden button fails with its label in
        // the message.
        assertTrue(label + " shows", AppDriver.shown(button));
        button.performClick();
    }

    private static View find(View view, String label) {
        // Depth first, and the first match wins. contentEquals compares the characters of the
        // button's CharSequence text.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view;
        }
        // The ViewGroup check sits in the loop condition, so a leaf view skips the loop and
        // returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String browsed(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so each call checks the next
        // page opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void helpPagesConfirmThenOpenTheAccountSiteOrGoBack() {
        int[][] texts = {
                {R.string.create_account, R.string.create_account_string},
                {R.string.reset_password, R.string.reset_pswd_string},
                {R.string.remind_id, R.string.remind_id_string}};
        String[] pages = {"/create-account", "/reset-password", "/remind-id"};
        // Each topic runs twice: once backing out, then once continuing. texts and pages are in
        // the same topic order.
        for (int i = 0; i < pages.length; i++) {
            login.findViewById(R.id.help_link).performClick();
            HelpPageActivity help = AppDriver.follow(login);
            tap(help, help.getString(texts[i][0]));
            assertEquals(help.getString(texts[i][1]),
                    ((TextView) help.findViewById(R.id.get_help_display_editText1)).getText().toString());
            // This button goes back: the topic text is replaced by the help page's main text.
            help.findViewById(R.id.get_help_button1).performClick();
            assertEquals("Back returns to the help page", help.getString(R.string.help_page_text),
                    ((TextView) help.findViewById(R.id.helpPageContent)).getText().toString());

            tap(help, help.getString(texts[i][0]));
            help.findViewById(R.id.get_help_continue_button).performClick();
            assertEquals("http://127.0.0.1:8765/account" + pages[i] + query, browsed(help));
            // Continue finishes the help page, so the next pass opens a new one from the login
            // screen.
            assertTrue(help.isFinishing());
        }
    }

    @Test
    public void loginLinksOpenTheSamePages() {
        login.findViewById(R.id.create_account_link).performClick();
        assertEquals("http://127.0.0.1:8765/account/create-account" + query, browsed(login));
        login.findViewById(R.id.forgot_password_link).performClick();
        assertEquals("http://127.0.0.1:8765/account/reset-password" + query, browsed(login));
        // The login links open their pages directly, and the login screen stays open.
        assertFalse(login.isFinishing());
    }
}
