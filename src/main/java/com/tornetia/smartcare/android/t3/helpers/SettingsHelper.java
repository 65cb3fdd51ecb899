package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.tornetia.smartcare.android.t3.models.IntentData;

/**
 * This helper class is responsible for loading T3 Core 
 * settings from persisted local storage.
 *
 */
public final class SettingsHelper {

        /**
         * Must be private, this class should only ever be referenced statically.
         */
        private SettingsHelper() {}
        
        /**
         * Returns the current T3 Core settings for this application
         * @param context the calling application context
         * @return the T3 Core settings for this application
         */
        public static IntentData get(Context context) {
                // The preferences file and the key inside it are both named "t3settings".
                SharedPreferences prefs = context.getSharedPreferences("t3settings", Context.MODE_PRIVATE);
                String settingsDataString = prefs.getString("t3settings", null);
                IntentData t3Settings;
                // Missing or blank stored settings give a fresh default IntentData.
                if (settingsDataString == null || settingsDataString.trim().length() == 0) {
                        t3Settings = new IntentData();
                }
                else {
                        try {
                                // A string that fails to deserialize, or holds something other
                                // than an IntentData (ClassCastException), is caught below and
                                // replaced by a default.
                                t3Settings = (IntentData)ObjectSerializer.deserialize(settingsDataString);
                        }
                        catch (Exception ex) {
                                t3Settings = new IntentData();
                        }
                }
                return t3Settings;
        }
}
