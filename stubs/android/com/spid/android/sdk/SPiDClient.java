// Stand-in for the SPiD Android SDK's client (the SPiD sign-in service's SDK): holds the
// configuration and the access token (kept in SharedPreferences, as the SDK keeps it).
package com.spid.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SPiDClient {
    private static final String PREFS = "spid_sdk";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_EXPIRES = "expires_at";
    private static SPiDClient sInstance;
    private Config mConfig;

    public static synchronized SPiDClient getInstance() {
        if (sInstance == null) {
            sInstance = new SPiDClient();
        }
        return sInstance;
    }

    public void configure(Config config) {
        mConfig = config;
    }

    public Config getConfig() {
        return mConfig;
    }

    /** A token is held and has not expired. */
    public boolean isAuthorized() {
        if (mConfig == null) {
            return false;
        }
        SharedPreferences prefs = prefs();
        return prefs.getString(KEY_TOKEN, null) != null && prefs.getLong(KEY_EXPIRES, 0) > System.currentTimeMillis();
    }

    public void setAccessToken(String token, long expiresInSeconds) {
        prefs().edit().putString(KEY_TOKEN, token)
                .putLong(KEY_EXPIRES, System.currentTimeMillis() + expiresInSeconds * 1000).commit();
    }

    public void clearAccessToken() {
        if (mConfig != null) {
            prefs().edit().remove(KEY_TOKEN).remove(KEY_EXPIRES).commit();
        }
    }

    private SharedPreferences prefs() {
        return mConfig.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static class Config {
        private final String mClientID;
        private final String mServerURL;
        private final Context mContext;

        public Config(String clientID, String serverURL, Context context) {
            mClientID = clientID;
            mServerURL = serverURL;
            mContext = context.getApplicationContext();
        }

        public String getClientID() {
            return mClientID;
        }

        public String getServerURL() {
            return mServerURL;
        }

        public Context getContext() {
            return mContext;
        }
    }
}
