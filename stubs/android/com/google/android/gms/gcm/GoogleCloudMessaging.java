// Stand-in for Google Play services' GoogleCloudMessaging (the GCM push service on a device):
// register gives a registration id made of the sender id and this install's id, kept until unregister.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String install = prefs.getString("install", null);
        if (install == null) {
            install = UUID.randomUUID().toString();
        }
        String id = "gcm-" + String.join(",", senderIds) + "-" + install;
        prefs.edit().putString("install", install).putString("registered", id).apply();
        return id;
    }

    public void unregister() throws IOException {
        prefs.edit().remove("registered").apply();
    }
}
