/*
 * Persists the SDK's remote configuration, environment id, token, tracking flag and last sync time
 * in a single private SharedPreferences file. Each write opens an editor, stores one key and
 * commits with apply(), so the next read sees the new value at once while the disk write happens
 * in the background. The config object is stored as a Gson JSON string, the sync time as a long,
 * and every other value as a string.
 */
package com.oblera.spt.tracking.sdk.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

public final class CisConfiguration {

    /**
     * Every read and write here targets this one private preferences file, so renaming it leaves
     * previously stored values unread.
     */
    public static final String CIS_PREFERENCE_FILE = "com.oblera.spt.tracking.sdk.CIS_PREFERENCE_FILE";

    public static final String CONFIG = "config";
    public static final String ENVIRONMENT_ID = "environmentId";
    public static final String JWE_TOKEN = "jweToken";
    public static final String TRACKING = "doTracking";
    public static final String CIS_SYNC_TIME = "cisSyncTime";

    /**
     * Returns null when no config was ever written, because Gson turns a null JSON string into a
     * null result. Fields absent from the stored JSON keep the values set by Config's no-argument
     * constructor. The stored timestamp and isEnabled are restored as saved, not recomputed.
     */
    public static synchronized Config readConfig(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(CIS_PREFERENCE_FILE, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPref.getString(CONFIG, null);
        return gson.fromJson(json, Config.class);
    }

    public static synchronized void writeConfig(Context context, Config config) {
        SharedPreferences.Editor prefsEditor = getSharedPreferenceEditor(context);
        Gson gson = new Gson();
        String json = gson.toJson(config);
        prefsEditor.putString(CONFIG, json);
        prefsEditor.apply();
    }

    @Nullable
    public static synchronized String readEnvironmentId(Context context) {
        return getSharedPreferenceString(context, ENVIRONMENT_ID);
    }

    public static synchronized void writeEnvironmentId(String environmentId, Context context) {
        SharedPreferences.Editor prefsEditor = getSharedPreferenceEditor(context);
        prefsEditor.putString(ENVIRONMENT_ID, environmentId);
        prefsEditor.apply();
    }

    public static String readJweToken(Context context) {
        return getSharedPreferenceString(context, JWE_TOKEN);
    }

    public static void writeJweToken(String jweToken, Context context) {
        SharedPreferences.Editor prefsEditor = getSharedPreferenceEditor(context);
        prefsEditor.putString(JWE_TOKEN, jweToken);
        prefsEditor.apply();
    }

    public static String readDoTracking(Context context) {
        return getSharedPreferenceString(context, TRACKING);
    }

    public static void writeDoTracking(String tracking, Context context) {
        SharedPreferences.Editor prefsEditor = getSharedPreferenceEditor(context);
        prefsEditor.putString(TRACKING, tracking);
        prefsEditor.apply();
    }

    /**
     * Returns 0 when no sync time was ever written, so a caller comparing it with the current time
     * sees the last sync as dating from the epoch.
     */
    public static long readLastIdentifyTimestamp(Context context) {
        return getSharedPreferenceLong(context, CIS_SYNC_TIME);
    }

    public static void writeLastIdentifyTimestamp(Context context, long timestamp) {
        writeSharedPreferenceLong(context, CIS_SYNC_TIME, timestamp);
    }

    /**
     * Putting null for a key removes it, so afterwards the token and tracking reads return null.
     * The config, environment id and sync time are left in place.
     */
    public static void clearUserRelatedSettings(Context context) {
        writeJweToken(null, context);
        writeDoTracking(null, context);
    }

    private static SharedPreferences.Editor getSharedPreferenceEditor(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(CIS_PREFERENCE_FILE, Context.MODE_PRIVATE);
        return sharedPref.edit();
    }

    private static String getSharedPreferenceString(Context context, String keyName) {
        SharedPreferences sharedPref = context.getSharedPreferences(CIS_PREFERENCE_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(keyName, null);
    }

    private static void writeSharedPreferenceLong(Context context, String keyName, Long value) {
        SharedPreferences.Editor prefsEditor = getSharedPreferenceEditor(context);
        prefsEditor.putLong(keyName, value);
        prefsEditor.apply();
    }

    private static long getSharedPreferenceLong(Context context, String keyName) {
        SharedPreferences sharedPref = context.getSharedPreferences(CIS_PREFERENCE_FILE, Context.MODE_PRIVATE);
        return sharedPref.getLong(keyName, 0);
    }
}
