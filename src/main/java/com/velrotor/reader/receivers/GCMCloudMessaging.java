/*
 * Registers and unregisters this device with Google Cloud Messaging through the
 * GoogleCloudMessaging client. On success it reports the registration ID through
 * CloudMessagingUtilities and stores it, and unregistration later reads that stored ID back.
 */
package com.velrotor.reader.receivers;

import android.content.Context;
import android.support.annotation.Keep;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velrotor.reader.utilities.L;

import java.io.IOException;

@Keep
public class GCMCloudMessaging implements CloudMessaging {
    private static final String TAG = GCMCloudMessaging.class.getSimpleName();

    @Override
    public void register(Context context, String senderId) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The notification is sent before the ID is stored, so if sending throws, the ID is never
        // stored and a later unregister finds nothing to remove.
        try {
            String regID = gcm.register(senderId);
            CloudMessagingUtilities.sendRegisterNotification(regID);
            CloudMessagingUtilities.storeRegistrationId(context, regID);
        } catch (Exception e) {
            L.e(TAG, "GCM registration failed: " + e.getMessage());
        }
    }

    @Override
    public void unregister(Context context) {
        String regID = CloudMessagingUtilities.getRegistrationId(context);
        if (!regID.isEmpty()) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            try {
                gcm.unregister();
                CloudMessagingUtilities.sendUnRegisterNotification(regID);
                CloudMessagingUtilities.storeRegistrationId(context, "");
            } catch (IOException e) {
                L.e(TAG, "GCM unregistration failed: " + e.getMessage());
            }
        }
    }
}
