/*
 * Asks the CIS server who this install is and keeps the answer, and holds two process-wide flags.
 * identify builds a JSON request from the stored environment id and the package name, and posts it
 * through a Retrofit adapter built for that call. On success it writes the environment id, JWE,
 * tracking flag and time through CisConfiguration. isIdentified later reads the stored id and time
 * back from there. The network and queue flags are plain volatile statics that other threads set
 * and read through the accessors.
 */
package com.oblera.spt.tracking.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.oblera.spt.tracking.sdk.configuration.CisConfiguration;
import com.oblera.spt.tracking.sdk.configuration.Config;
import com.oblera.spt.tracking.sdk.log.SPTLog;
import com.oblera.spt.tracking.sdk.models.Application;
import com.oblera.spt.tracking.sdk.models.UserAgent;
import com.oblera.spt.tracking.sdk.rest.CisDefaultHeadersInterceptor;
import com.oblera.spt.tracking.sdk.rest.TypedJsonString;
import com.oblera.spt.tracking.sdk.rest.models.IdentifyData;
import com.oblera.spt.tracking.sdk.rest.service.CisRestService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Identifies this install with the CIS server and holds the process-wide network and queue flags.
 */
public final class CisUtils {

    private static final String TAG = CisUtils.class.getSimpleName();

    /**
     * Counts identify calls that got past the config check, including any whose request then
     * failed to build; getCallCount reads it without resetting it.
     */
    private static final AtomicInteger callCount = new AtomicInteger(0);
    /**
     * Volatile so a value set on one thread is seen by readers on others; both flags start false
     * and are written only through their setters.
     */
    private static volatile boolean hasNetworkConnection = false;
    private static volatile boolean hasQueuedUpEvents = false;

    /**
     * Asks the CIS server at config.cis for this install's environment id, JWE and tracking flag,
     * sending the stored environment id when there is one, and stores the answer with the
     * identify time. Asynchronous: the answer is stored on Retrofit's callback executor.
     */
    public static void identify(final Context context, Config config) {
        // A null config or cis URL ends the call before anything is counted or sent.
        if (config == null || config.cis == null) {
            SPTLog.d(TAG, "No cis endpoint, not identifying");
            return;
        }
        callCount.incrementAndGet();
        JSONObject request = new JSONObject();
        try {
            // If readEnvironmentId gives null, org.json's put drops the key, so the request then
            // carries only appId.
            request.put("environmentId", CisConfiguration.readEnvironmentId(context));
            request.put("appId", Application.currentApplication(context).getId());
        } catch (JSONException e) {
            SPTLog.w(TAG, "Failed to build identify request: " + e.getMessage());
            return;
        }
        // A fresh adapter is built on each call, so the endpoint, the log level from the current
        // debug mode and the User-Agent match this moment's config and package.
        CisRestService service = new RestAdapter.Builder()
                .setEndpoint(config.cis)
                .setLogLevel(SPTLog.getRetrofitLogLevel())
                .setRequestInterceptor(new CisDefaultHeadersInterceptor(UserAgent.create(getQualifiedAppName(context))))
                .build()
                .create(CisRestService.class);
        service.identify(new TypedJsonString(request.toString()), new Callback<IdentifyData>() {
            @Override
            public void success(IdentifyData identifyData, Response response) {
                // An answer without an environment id stores nothing, so the earlier id and
                // timestamp stay and isIdentified keeps giving its earlier answer.
                if (identifyData == null || identifyData.getEnvironmentId() == null) {
                    SPTLog.w(TAG, "Identify answered without environment id");
                    return;
                }
                SPTLog.d(TAG, "Identified: " + identifyData);
                CisConfiguration.writeEnvironmentId(identifyData.getEnvironmentId(), context);
                CisConfiguration.writeJweToken(identifyData.getJwe(), context);
                CisConfiguration.writeDoTracking(identifyData.getDoTracking(), context);
                // The identify time is taken when the answer arrives, not when the request was
                // sent.
                CisConfiguration.writeLastIdentifyTimestamp(context, System.currentTimeMillis());
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure only logs: stored values are left as they were and nothing here
                // retries.
                SPTLog.d(TAG, "Identify failed: " + error.getMessage());
            }
        });
    }

    /**
     * True when an environment id is stored and the last identify is younger than the config's
     * refresh interval.
     */
    public static boolean isIdentified(Context context, Config config) {
        if (config == null || CisConfiguration.readEnvironmentId(context) == null) {
            return false;
        }
        // Example: with cisRefreshInterval 3600000 and the last identify 3599999 ms ago, age <
        // interval gives true; one millisecond later it gives false.
        long age = System.currentTimeMillis() - CisConfiguration.readLastIdentifyTimestamp(context);
        return age < config.cisRefreshInterval;
    }

    public static int getCallCount() {
        return callCount.get();
    }

    public static boolean hasNetworkConnection() {
        return hasNetworkConnection;
    }

    public static void setHasNetworkConnection(boolean hasNetworkConnection) {
        CisUtils.hasNetworkConnection = hasNetworkConnection;
    }

    public static boolean hasQueuedUpEvents() {
        return hasQueuedUpEvents;
    }

    public static void setHasQueuedUpEvents(boolean hasQueuedUpEvents) {
        CisUtils.hasQueuedUpEvents = hasQueuedUpEvents;
    }

    /**
     * The package name, followed by ":" and the version name when the package has one.
     */
    public static String getQualifiedAppName(Context context) {
        // Flag 0 asks for no extra package data, since only versionName is used. A missing version
        // name and a NameNotFoundException both fall through to the bare package name, e.g.
        // "x.reader" instead of "x.reader:2.1".
        String packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            if (info.versionName != null) {
                return packageName + ":" + info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SPTLog.d(TAG, "Package not found: " + packageName);
        }
        return packageName;
    }
}
