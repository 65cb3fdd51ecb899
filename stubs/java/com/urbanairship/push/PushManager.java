/*
 * Stand-in for the Urban Airship push SDK, com.urbanairship.
 * This is NOT that library: it is a small plain replacement, written from the app's
 * callers only. It never talks to any push service.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;

/**
 * One shared instance, never null. Keeps whether push is enabled and the receiver class for
 * notification intents; no notification is ever delivered.
 */
public final class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private static volatile boolean pushEnabled;

    private final PushPreferences preferences = new PushPreferences();
    private volatile Class<? extends BroadcastReceiver> intentReceiver;

    private PushManager() {
    }

    public static PushManager shared() {
        return INSTANCE;
    }

    public static void enablePush() {
        // Only records the flag; Urban Airship's enablePush also starts registering the device for
        // push.
        pushEnabled = true;
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
        intentReceiver = receiver;
    }

    public PushPreferences getPreferences() {
        return preferences;
    }
}
