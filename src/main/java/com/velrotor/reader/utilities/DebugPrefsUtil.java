package com.velrotor.reader.utilities;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

/**
 * Build settings from resources that a preference can override for a test or debug run.
 */
public class DebugPrefsUtil {
    public static final String PREF_AUTH_PROVIDER = "debug_auth_provider";
    public static final String PREF_RSS_ENABLED = "debug_rss_enabled";

    /**
     * True when the authentication provider in force (resource auth_provider, or the preference)
     * is the named one, ignoring case.
     */
    public static boolean isAuthProvider(Context context, String name) {
        String provider = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_AUTH_PROVIDER, context.getResources().getString(R.string.auth_provider));
        return name.equalsIgnoreCase(provider);
    }

    public static boolean isRssEnabled() {
        return ReaderPreferenceUtilities.getPreferenceBoolean(PREF_RSS_ENABLED, Application.getVR().getBoolean(R.bool.rss_enabled));
    }
}
