package com.velrotor.reader.spid;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.spid.android.sdk.SPiDClient;
import com.spid.android.sdk.logger.SPiDLogger;
import com.spid.android.sdk.request.SPiDRequest;
import com.spid.android.sdk.response.SPiDResponse;
import com.velrotor.reader.Application;
import com.velrotor.reader.utilities.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class SPiDUtilities {
    private static final String KEY_SPID_USER = "com.velrotor.reader.spid.user";

    /**
     * The SPiD client, configured on first use with the server URL and client id resources.
     */
    public static synchronized SPiDClient getClient() {
        SPiDClient client = SPiDClient.getInstance();
        if (client.getConfig() == null) {
            client.configure(new SPiDClient.Config(Application.getVR().getString(R.string.spid_client_id),
                    Application.getVR().getString(R.string.spid_server_url), Application.getAppContext()));
        }
        return client;
    }

    /**
     * True when the stored user is not the one the SPiD authorization was given to.
     */
    public static boolean hasUserCredentialsChanged(Context context) {
        String spidUser = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SPID_USER, "");
        return !spidUser.equals(User.getUsername());
    }

    /**
     * Logs in with SPiD's password grant and keeps the token on success. Email and password come
     * percent-encoded (as ValidateUser passes them). Null when the server cannot be reached.
     */
    public static SPiDResponse loginSync(String email, String password) {
        SPiDClient client = getClient();
        String username = Uri.decode(email);
        SPiDRequest request = new SPiDRequest("POST", client.getConfig().getServerURL() + "/oauth/token", null);
        request.addBodyParameter("grant_type", "password");
        request.addBodyParameter("client_id", client.getConfig().getClientID());
        request.addBodyParameter("username", username);
        request.addBodyParameter("password", Uri.decode(password));
        try {
            SPiDResponse response = request.executeSync();
            if (response.isSuccessful()) {
                JSONObject token = response.getJsonObject();
                client.setAccessToken(token.getString("access_token"), token.optLong("expires_in", 3600));
                PreferenceManager.getDefaultSharedPreferences(client.getConfig().getContext()).edit()
                        .putString(KEY_SPID_USER, username).commit();
            } else {
                SPiDLogger.log("SPiD login refused: " + response.getJsonObject().optString("error_description"));
            }
            return response;
        } catch (IOException | JSONException e) {
            SPiDLogger.log("SPiD login failed: " + e.getMessage());
            return null;
        }
    }
}
