/*
 * Stand-in for the Urban Airship push SDK, com.urbanairship.
 * This is NOT that library: it is a small plain replacement, written from the app's
 * callers only. It never talks to any push service.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.UAirship;

import java.util.UUID;

/**
 * Gives this install's push id: a random UUID made once and kept in SharedPreferences of the
 * context given to UAirship.takeOff. getPushId never returns null: before takeOff there is no
 * context to store it in, so an id is made and held in memory, and that same id is written to
 * the preferences once takeOff has given a context (unless one was stored there already).
 */
public final class PushPreferences {
    private static final String PREFS_NAME = "com.urbanairship.push";
    private static final String KEY_PUSH_ID = "push_id";

    private String unsavedId;

    PushPreferences() {
    }

    public synchronized String getPushId() {
        Context context = UAirship.getApplicationContext();
        if (context == null) {
            if (unsavedId == null) {
                unsavedId = UUID.randomUUID().toString();
            }
            return unsavedId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_PUSH_ID, null);
        if (id == null) {
            id = unsavedId != null ? unsavedId : UUID.randomUUID().toString();
            prefs.edit().putString(KEY_PUSH_ID, id).commit();
        }
        unsavedId = null;
        return id;
    }
}
