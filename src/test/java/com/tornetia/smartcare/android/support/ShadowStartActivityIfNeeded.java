/*
 * Sends Activity.startActivityIfNeeded through startActivityForResult, so each launch lands in the
 * shadow's record of activities started for result, with its request code.
 */
package com.tornetia.smartcare.android.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's host drops Activity.startActivityIfNeeded; this records it as the host records
 * startActivityForResult, so the app's hand-offs can be followed.
 */
@Implements(Activity.class)
public class ShadowStartActivityIfNeeded extends ShadowActivity {

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        realActivity.startActivityForResult(intent, requestCode, options);
        // Always true: under this shadow, a caller's branch for a start that did not happen never
        // runs.
        return true;
    }
}
