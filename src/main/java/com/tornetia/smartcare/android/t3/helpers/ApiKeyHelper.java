package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tornetia.smartcare.android.t3.models.IntentData;

/**
 * Util class for getting correct api Key for google maps screen
 */
public final class ApiKeyHelper {

    private ApiKeyHelper() {};

    /**
     * Finds correct api key based on build mode
     *
     * @param context - activity context
     * @param settings - SettingsHelper.get(context)
     * @return - api key from settings, chosen by whether the application is debuggable
     */
    public static String getKey(Context context, IntentData settings) {

        // Debuggable builds use index 0 and all others use index 1, so getMapsKeys() must hold at
        // least two entries.
        boolean isDebug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        String apiKey;

        if(isDebug) {
            apiKey = settings.getMapsKeys()[0];
        } else {
            apiKey = settings.getMapsKeys()[1];
        }

        return apiKey;
    }
}
