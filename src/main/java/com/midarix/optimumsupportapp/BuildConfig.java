package com.midarix.optimumsupportapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
