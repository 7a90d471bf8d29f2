/*
 * Keeps the push registration id in the default shared preferences. Tells the reader server when
 * an id is registered or unregistered, with a GET to a URL resource filled with the encoded id and
 * package name. getCloudMessaging creates the configured push implementation from its class name.
 */
package com.velrotor.reader.receivers;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;

/**
 * The push registration id kept in preferences, and the notices to the reader server.
 */
public class CloudMessagingUtilities {

    private static final String TAG = CloudMessagingUtilities.class.getSimpleName();
    private static final String PROPERTY_REG_ID = "cloud_messaging_registration_id";

    /**
     * The implementation named in cloud_messaging_class, loaded by reflection.
     */
    public static CloudMessaging getCloudMessaging() {
        String cls = Application.getVR().getString(R.string.cloud_messaging_class);
        try {
            // The named class needs a public no-argument constructor. Any failure, including a
            // class that is not a CloudMessaging, becomes a RuntimeException.
            return (CloudMessaging) Class.forName(cls).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cloud messaging could not be instantiated: " + cls, e);
        }
    }

    public static void sendRegisterNotification(String regId) throws IOException {
        sendNotification(R.string.url_push_register, regId);
    }

    public static void sendUnRegisterNotification(String regId) throws IOException {
        sendNotification(R.string.url_push_unregister, regId);
    }

    private static void sendNotification(int urlRes, String regId) throws IOException {
        String url = Application.getVR().getString(urlRes, Uri.encode(regId),
                Uri.encode(Application.getAppContext().getPackageName()));
        L.d(TAG, "Push notice " + url);
        // Only the status matters: the body is closed unread, and an error status throws from
        // getHttpResponse.
        Utils.closeResponse(URLHelper.getHttpResponse(url));
    }

    public static void storeRegistrationId(Context context, String regId) {
        // apply writes to disk asynchronously, but the new id is visible to getRegistrationId at
        // once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    public static String getRegistrationId(Context context) {
        // Returns an empty string, not null, when no id is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_REG_ID, "");
    }
}
