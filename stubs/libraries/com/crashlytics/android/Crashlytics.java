/*
 * Keeps no key or user field, so a later logException line carries none, unlike Crashlytics
 * reports.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-report SDK: writes to android.util.Log (tag "Crashlytics")
 * instead of sending reports.
 */
public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() { }

    public static void start(Context context) {
        Log.i(TAG, "start");
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id: " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email: " + email);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setBool(String key, boolean value) {
        Log.i(TAG, key + " = " + value);
    }
}
