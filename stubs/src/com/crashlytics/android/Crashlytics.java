/*
 * Stand-in for Crashlytics crash reporting (com.crashlytics.android.Crashlytics), used because the
 * Fabric SDK and its service can't be had here. Everything goes to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(final Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setString(final String key, final String value) {
        Log.d(TAG, "setString " + key + "=" + value);
    }

    public static void setBool(final String key, final boolean value) {
        Log.d(TAG, "setBool " + key + "=" + value);
    }
}
