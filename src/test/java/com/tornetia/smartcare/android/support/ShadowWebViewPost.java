/*
 * Turns WebView.postUrl into a recorded load: the body is kept as text and the URL goes on to
 * loadUrl, so a test reads getLastLoadedUrl and getPostedForm together.
 */
package com.tornetia.smartcare.android.support;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * Robolectric's WebView keeps no record of WebView.postUrl; this records the URL and the posted
 * form as loadUrl's URL is recorded.
 */
@Implements(WebView.class)
public class ShadowWebViewPost extends ShadowWebView {

    /**
     * Overwritten by each postUrl; stays null until the first one.
     */
    private String postedForm;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // Decoded as UTF-8, so a URL-encoded form body reads back as the same characters that were
        // posted.
        postedForm = new String(postData, StandardCharsets.UTF_8);
        // Passing through loadUrl is what lets getLastLoadedUrl report the posted URL.
        loadUrl(url);
    }

    /** The form body of the last postUrl, or null. */
    public String getPostedForm() {
        return postedForm;
    }
}
