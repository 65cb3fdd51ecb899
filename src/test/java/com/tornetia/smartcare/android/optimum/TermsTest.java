/*
 * Checks the first-start terms dialog, which loads the bundled EULA page and keeps Accept
 * unclickable until the text is scrolled to the end. Once accepted, it reports a Terms event and
 * is skipped on later starts. Declining finishes LoginActivity.
 */
package com.tornetia.smartcare.android.optimum;

import static com.tornetia.smartcare.android.support.AppDriver.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.midarix.optimumsupportapp.R;
import com.tornetia.smartcare.android.support.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = AppDriver.server();
    }

    @Test
    public void termsMustBeReadThenAcceptedOnceAndReported() {
        LoginActivity login = launch();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertNotNull(terms.findViewById(R.id.terms_text_view));
        assertEquals("file:///android_asset/Eula.html",
                shadowOf((WebView) terms.findViewById(R.id.terms_text_view)).getLastLoadedUrl());

        WebView page = terms.findViewById(R.id.terms_text_view);
        // The page-finished callback is sent by hand, in the same order acceptTerms uses, so only
        // the scroll remains before Accept becomes clickable.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/Eula.html");
        assertFalse("Accept waits until the terms are scrolled to the end",
                terms.findViewById(R.id.accept_terms_button).isClickable());
        AppDriver.scrollToBottom(login, terms);
        assertTrue(terms.findViewById(R.id.accept_terms_button).isClickable());

        terms.findViewById(R.id.accept_terms_button).performClick();
        assertFalse(terms.isShowing());
        assertNotNull("the login form shows", login.findViewById(R.id.username));
        // The Terms event is sent in the background, so the looper is idled until an event
        // containing the quoted Terms text arrives.
        AppDriver.waitUntil("the Terms event", () -> server.events().stream()
                .anyMatch(e -> e.toString().contains("\"Terms\"")));

        // The next start goes straight to the login form.
        ShadowDialog.reset();
        LoginActivity again = launch();
        // After the reset, a null latest dialog means the second launch raised no terms dialog at
        // all.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertNotNull(again.findViewById(R.id.username));
    }

    @Test
    public void declineClosesTheApp() {
        LoginActivity login = launch();
        // Decline works without the page finishing or the text being scrolled.
        ShadowDialog.getLatestDialog().findViewById(R.id.decline_terms_button).performClick();
        assertTrue(login.isFinishing());
    }
}
