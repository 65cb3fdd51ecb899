/*
 * Stand-in for Google Play services (maps), com.google.android.gms.
 * This is NOT that library: it is a small plain replacement, written from the app's
 * callers only, so the app builds and runs under Robolectric without Play services.
 */
package com.google.android.gms.maps;

/** Carries no settings in the stand-in. */
public final class GoogleMapOptions {

    public GoogleMapOptions() {
    }
}
