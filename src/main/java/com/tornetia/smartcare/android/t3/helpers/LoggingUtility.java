/*
 * Wraps android.util.Log with a default tag and a debug switch. Debug and info output need both
 * the switch and Log.isLoggable at that level, while warn and error depend only on isLoggable. The
 * one-argument log methods forward to the tag forms with the default tag. Static helpers derive a
 * tag from a class's simple name, cut to 23 characters.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class LoggingUtility {

    /**
     * Log.isLoggable can reject tags longer than 23 characters on some Android versions, so longer
     * names keep only their first 23 characters.
     */
    private static final int MAX_TAG_LENGTH = 23;
    private final String MISSING_DEFAULT_TAG = "Default tag must be specified.";

    private boolean debug;
    private String defaultTag;

    public LoggingUtility(String defaultTag) {
        this(true, defaultTag);
    }

    /**
     * The Context is not used; this builds the same logger as the tag-only constructor, with debug
     * on.
     */
    public LoggingUtility(Context context, String defaultTag) {
        this(defaultTag);
    }

    public LoggingUtility(boolean debug, String defaultTag) {
        this.debug = debug;
        this.defaultTag = defaultTag;
    }

    public Boolean isLoggableDebug() {
        return debug && Log.isLoggable(defaultTag, Log.DEBUG);
    }

    public Boolean isLoggableDebug(String tag) {
        return debug && Log.isLoggable(tag, Log.DEBUG);
    }

    public void logDebug(String message) {
        // A null or empty default tag makes each one-argument log call throw
        // IllegalArgumentException, even when that level would be filtered out.
        if (TextUtils.isEmpty(defaultTag)) {
            throw new IllegalArgumentException(MISSING_DEFAULT_TAG);
        }
        logDebug(defaultTag, message);
    }

    public void logDebug(String tag, String message) {
        // Log.isLoggable checks the tag's configured level, which is INFO by default, so debug
        // output usually needs that tag's level lowered.
        if (debug && Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    public Boolean isLoggableInfo() {
        return debug && Log.isLoggable(defaultTag, Log.INFO);
    }

    public Boolean isLoggableInfo(String tag) {
        return debug && Log.isLoggable(tag, Log.INFO);
    }

    public void logInfo(String message) {
        if (TextUtils.isEmpty(defaultTag)) {
            throw new IllegalArgumentException(MISSING_DEFAULT_TAG);
        }
        logInfo(defaultTag, message);
    }

    public void logInfo(String tag, String message) {
        if (debug && Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, message);
        }
    }

    public Boolean isLoggableWarn() {
        // Warn and error checks ignore the debug switch, so they follow only the tag's level.
        return Log.isLoggable(defaultTag, Log.WARN);
    }

    public Boolean isLoggableWarn(String tag) {
        return Log.isLoggable(tag, Log.WARN);
    }

    public void logWarn(String message) {
        if (TextUtils.isEmpty(defaultTag)) {
            throw new IllegalArgumentException(MISSING_DEFAULT_TAG);
        }
        logWarn(defaultTag, message);
    }

    public void logWarn(String tag, String message) {
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, message);
        }
    }

    public Boolean isLoggableError() {
        return Log.isLoggable(defaultTag, Log.ERROR);
    }

    public Boolean isLoggableError(String tag) {
        return Log.isLoggable(tag, Log.ERROR);
    }

    public void logError(String message) {
        if (TextUtils.isEmpty(defaultTag)) {
            throw new IllegalArgumentException(MISSING_DEFAULT_TAG);
        }
        logError(defaultTag, message);
    }

    public void logError(String tag, String message) {
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message);
        }
    }

    public static String getTagFromClass(Class<?> classObject) {
        String tag = classObject.getSimpleName();

        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }

        return tag;
    }

    /**
     * Uses the runtime class, so a subclass instance gets the subclass's name, and an anonymous
     * class gets an empty name.
     */
    public static String getTagFromObject(Object object) {
        String tag = object.getClass().getSimpleName();

        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }

        return tag;
    }

    /**
     * Reads a public static boolean field by reflection from the package's BuildConfig class; a
     * missing class, a missing field or no access is logged as an error and gives false.
     */
    private boolean getBuildConfigValue(Context context, String fieldName) {
        boolean value = false;

        try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            value = clazz.getField(fieldName).getBoolean(null);
        } catch (ClassNotFoundException e) {
            logError(String.format("Could not get value from Build Config %s. Exception: %s", fieldName, Log.getStackTraceString(e)));
        } catch (NoSuchFieldException e) {
            logError(String.format("Could not get value from Build Config %s. Exception: %s", fieldName, Log.getStackTraceString(e)));
        } catch (IllegalAccessException e) {
            logError(String.format("Could not get value from Build Config %s. Exception: %s", fieldName, Log.getStackTraceString(e)));
        }

        return value;
    }
}
