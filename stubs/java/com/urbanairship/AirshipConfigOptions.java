/*
 * Stand-in for the Urban Airship push SDK, com.urbanairship.
 * This is NOT that library: it is a small plain replacement, written from the app's
 * callers only. It never talks to any push service.
 */
package com.urbanairship;

import android.content.Context;

/** The settings the app fills in before takeOff. */
public class AirshipConfigOptions {
    public boolean inProduction;
    public String transport;
    public String gcmSender;
    public String productionAppKey;
    public String productionAppSecret;

    public AirshipConfigOptions() {
    }

    /** Fresh options with every field at its default; nothing is read from the context. */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        // Urban Airship reads these from the airshipconfig.properties asset; here every field
        // stays false or null.
        return new AirshipConfigOptions();
    }
}
