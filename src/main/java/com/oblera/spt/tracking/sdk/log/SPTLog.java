/*
 * Wraps android.util.Log behind one volatile debug switch. The switch both gates debug lines and
 * picks Retrofit's log level, so turning it on also makes adapters built afterwards log full
 * requests and responses.
 */
package com.oblera.spt.tracking.sdk.log;

import android.util.Log;

import retrofit.RestAdapter;

/**
 * SDK logging: debug lines only in debug mode, warnings and errors always.
 */
public final class SPTLog {

    private static volatile boolean debugMode = false;

    public static void setDebugMode(boolean isDebugMode) {
        debugMode = isDebugMode;
    }

    public static void d(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static RestAdapter.LogLevel getRetrofitLogLevel() {
        return debugMode ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE;
    }
}
