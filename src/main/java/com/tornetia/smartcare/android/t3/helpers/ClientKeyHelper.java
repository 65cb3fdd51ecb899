package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Retrieves the client's key from local storage.  Generates a new key if one hasn't been created before.
 */
public final class ClientKeyHelper {

    /**
     * Private constructor to hide the implicit public one.
     */
    private ClientKeyHelper() {
    }

    /**
     * gets the Guid client key from local storage, creating one if one
     * doesn't already exist.
     *
     * @param context the current Android context.
     * @return the UUID key.
     */
    public static UUID getOrGenerateKey(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        SharedPreferences prefs = context.getSharedPreferences("clientKey", Context.MODE_PRIVATE);
        String clientKey = prefs.getString("clientKey", null);
        // The key is created once and kept, so every later call returns the same UUID for this
        // install.
        if (clientKey == null) {
            clientKey = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("clientKey", clientKey);
            // commit writes synchronously, so the key is stored before it is returned.
            editor.commit();
        }

        // A stored value that is not a valid UUID makes fromString throw IllegalArgumentException.
        return UUID.fromString(clientKey);
    }
}
