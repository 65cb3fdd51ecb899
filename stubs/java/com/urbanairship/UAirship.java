/*
 * Stand-in for the Urban Airship push SDK, com.urbanairship.
 * This is NOT that library: it is a small plain replacement, written from the app's
 * callers only. It never talks to any push service.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

/**
 * takeOff keeps the options and the application context (PushManager stores this install's push
 * id in that context's SharedPreferences); land() marks the service as stopped.
 */
public final class UAirship {
    private static Context applicationContext;
    private static AirshipConfigOptions options;
    private static boolean flying;

    private UAirship() {
    }

    public static synchronized void takeOff(Application application, AirshipConfigOptions airshipConfigOptions) {
        if (application == null) {
            throw new IllegalArgumentException("Application argument must not be null");
        }
        applicationContext = application.getApplicationContext();
        // A null is kept as null here, whereas Urban Airship's takeOff loads the default options
        // instead.
        options = airshipConfigOptions;
        flying = true;
    }

    /** Stops the service; the kept context and options stay so the push id remains readable. */
    public static synchronized void land() {
        flying = false;
    }

    /** The application context given to takeOff, or null if takeOff was never called. */
    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
