/*
 * Stand-in for Google Play services (maps), com.google.android.gms.
 * This is NOT that library: it is a small plain replacement, written from the app's
 * callers only, so the app builds and runs under Robolectric without Play services.
 */
package com.google.android.gms.common;

/** Only the result code the app compares against. */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
