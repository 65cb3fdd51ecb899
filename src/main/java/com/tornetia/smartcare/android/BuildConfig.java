package com.tornetia.smartcare.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
