package com.oblera.spt.tracking.sdk.rest;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.oblera.spt.tracking.sdk.CisUtils;
import com.oblera.spt.tracking.sdk.configuration.CisConfiguration;
import com.oblera.spt.tracking.sdk.configuration.Config;
import com.oblera.spt.tracking.sdk.log.SPTLog;
import com.oblera.spt.tracking.sdk.models.UserAgent;
import com.oblera.spt.tracking.sdk.rest.service.ConfigurationRestService;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * Manages the download of the configuration file from {@link #SDK_CONFIG_ENDPOINT} and
 * maintains the config cache.
 *
 * A call to {@link #downloadConfig(Context)} will start off download and enable of new config.
 */
public class ConfigurationProvider {

    private static final String SDK_CONFIG_ENDPOINT = "https://s3-eu-west-1.amazonaws.com/spt-mobile-sdk-config/";
    public static final String TAG = ConfigurationProvider.class.getSimpleName();
    /**
     * A fair lock: waiting threads acquire it in arrival order.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Set before a request starts and cleared in both the success and failure callbacks; while
     * set, further download calls return at once.
     */
    private static volatile boolean isConfigBeingDownloaded = false;

    private static Config config;


    /**
     * Initiate an asynchronous download of new sdk config from s3 config endpoint.
     * @param context current context
     */
    public static void downloadConfig(Context context) {
        downloadConfig(context, SDK_CONFIG_ENDPOINT);
    }

    /**
     * Initiate an asynchronous download of new SDK config from provided endpoint.
     * @param context current context
     * @param endpoint where SDK config is to be downloaded from
     */
    public static void downloadConfig(Context context, String endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("An endpoint must be provided.");
        }

        synchronized (ConfigurationProvider.class) {
            if (isConfigBeingDownloaded) {
                SPTLog.d(TAG, "Download of config already in progress, ignore this");
                return;
            } else {
                isConfigBeingDownloaded = true;
            }
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setLogLevel(SPTLog.getRetrofitLogLevel())
                .setRequestInterceptor(
                        new CisDefaultHeadersInterceptor(UserAgent.create(CisUtils.getQualifiedAppName(context))))
                .build();

        ConfigurationRestService service = restAdapter.create(ConfigurationRestService.class);
        service.configuration(new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, retrofit.client.Response response) {

                // Null when neither the package block nor the default block parses.
                Config newConfig = parseConfig(jsonObject);

                String configType = newConfig != null ? "app specific config " : "default config ";
                // Cleared before the new config is applied, so a later download may start while
                // enableNewConfig is still waiting for the lock.
                isConfigBeingDownloaded = false;
                if (newConfig == null) {
                    SPTLog.d(TAG, "Failed to parse config from result");
                } else if (newConfig.cis == null) {
                    SPTLog.d(TAG, "Parsed new config missing cis endpoint, unable to download environmentId");
                } else {
                    SPTLog.d(TAG, "Downloaded new config file, using " + configType + newConfig);
                    enableNewConfig(newConfig, context);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                SPTLog.d(TAG, "Failed to download config file " + error.getMessage());
                isConfigBeingDownloaded = false;
            }

            private Config parseConfig(JsonObject jsonObject) {
                Gson gson = new Gson();
                /* First try to parse default values */
                Config.Builder defaultConfigBuilder = gson.fromJson(jsonObject.getAsJsonObject("default"), Config.Builder.class);
                Config defaultConfig = defaultConfigBuilder != null ? defaultConfigBuilder.build() : null;

                /* Look for an app-specific application id config */
                String packageName = context.getApplicationContext().getPackageName();
                Config.Builder appSpecificConfigBuilder =
                        gson.fromJson(jsonObject.getAsJsonObject(packageName), Config.Builder.class);
                Config appSpecificConfig =
                        appSpecificConfigBuilder != null ? appSpecificConfigBuilder.build() : null;

                /* If we have an app-specific application id use this, if not use the default one */
                return appSpecificConfig != null ? appSpecificConfig : defaultConfig;
            }
        });
    }

    /**
     * Switch to using new configuration
     * @param newConfig new configuration
     */
    private static boolean enableNewConfig(Config newConfig, Context context) {
        try {
            // Waits at most 10 s; on timeout or interrupt the new config is dropped and false
            // returned. Order: memory, then disk, then identify with the new config.
            if (lock.tryLock(10, TimeUnit.SECONDS)) {
                config = newConfig;
                CisConfiguration.writeConfig(context, config);
                CisUtils.identify(context, config);
                return true;
            } else {
                SPTLog.d(TAG, "Timeout while acquiring lock for config change.");
                return false;
            }
        } catch (InterruptedException e) {
            SPTLog.d(TAG, "Interrupted while acquiring lock for config change." + e.getMessage());
            return false;
        } finally {
            // Unlock only if acquired here; unlocking a ReentrantLock not held by this thread
            // throws IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Does the caching config data needs to be redownloaded?
     *
     * @return true if we never got a config file before, the minimum available version of the
     * sdk rendered caching config templates invalid or the existing config is expired.
     */
    public static boolean isConfigNeedsUpdate() {
        // An update is due when there is no config, when minVersion equals Integer.MAX_VALUE, or
        // when the config is more than a day old.
        return config == null ||
                config.minVersion == Integer.MAX_VALUE ||
                isConfigOutdated(config.timestamp);
    }

    /**
     * Is config outdated with respect to config timout constant.
     *
     * @param configTimestamp time when config was downloaded
     * @return true if config is more than 24 hours old
     * @see Config#timestamp
     */
    private static boolean isConfigOutdated(long configTimestamp) {
        // A config stamped at T (ms) is outdated once now passes T + 86,400,000; exactly at that
        // instant it is not yet outdated.
        return new Date(TimeUnit.DAYS.toMillis(1) + configTimestamp).before(new Date());
    }

    /**
     * Returns the current configuration or loads it from disk if none have been downloaded.
     * @param context current context
     * @return {@link Config} or {@code null} if none is available
     */
    @Nullable
    public static Config getConfig(Context context) {
        // Loaded from disk lazily; the result may still be null, in which case the disk is read
        // again on the next call.
        if (config == null) {
            config = CisConfiguration.readConfig(context);
        }
        return config;
    }
}
