/*
 * Static helpers over the app's default SharedPreferences, looked up afresh through the
 * application context on each call. The applyPreferenceValue methods queue the write and return at
 * once. The setPreferenceValue methods use commit, which writes synchronously before returning.
 */
package com.velrotor.reader.activityhelper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrotor.reader.Application;

/**
 * The app's default shared preferences.
 */
public class ReaderPreferenceUtilities {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
    }

    public static String getPreferencesString(String key) {
        // A missing key reads as an empty string, not null.
        return getPreferencesString(key, "");
    }

    public static String getPreferencesString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static boolean getPreferenceBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static long getPreferencesLong(String key) {
        // A missing key reads as 0.
        return prefs().getLong(key, 0);
    }

    public static void applyPreferenceValue(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void applyPreferenceValue(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void setPreferenceValue(String key, long value) {
        // commit blocks until the value is written, and its boolean result is not returned.
        prefs().edit().putLong(key, value).commit();
    }

    public static void setPreferenceValue(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }
}
