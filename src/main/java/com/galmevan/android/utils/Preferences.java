package com.galmevan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences, the same store the settings screens and
 * the preference change listeners use. Every whole number is stored as a long. A null context
 * reads as the default and writes nothing.
 */
public class Preferences {

    private static SharedPreferences getPreferences(final Context context) {
        if (context == null) {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setSharedPreference(final Context context, final String key, final String value) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static void setSharedPreference(final Context context, final String key, final boolean value) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Also takes int and Integer values, which widen to long.
     */
    public static void setSharedPreference(final Context context, final String key, final long value) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    /**
     * Returns the stored string, or null when the key is absent.
     */
    public static String getSharedPreference(final Context context, final String key) {
        return getSharedPreference(context, key, null);
    }

    public static String getSharedPreference(final Context context, final String key, final String defaultValue) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBooleanSharedPreference(final Context context, final String key, final boolean defaultValue) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getBoolean(key, defaultValue);
    }

    public static Long getLongSharedPreference(final Context context, final String key, final long defaultValue) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Adds one to the stored long; an absent key counts as 0.
     */
    public static void incLongSharedPreference(final Context context, final String key) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            prefs.edit().putLong(key, prefs.getLong(key, 0L) + 1).apply();
        }
    }

    public static void deleteSharedPreference(final Context context, final String... keys) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void registerListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public static void unregisterListener(final Context context, final SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }
}
