package com.oblera.spt.tracking.sdk.rest;

import android.os.Process;
import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.oblera.spt.tracking.sdk.log.SPTLog;
import com.oblera.spt.tracking.sdk.models.SPTEvent;
import com.oblera.spt.tracking.sdk.models.UserAgent;
import com.oblera.spt.tracking.sdk.rest.service.DataCollectorService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;

/**
 * This class represents a client that communicates with the SPT Tracker's data collector.
 * It provides an interface to the the service's POST endpoint.
 */
public class DataCollector {

    public static final String TAG = DataCollector.class.getSimpleName();
    private static Client httpClient = null;
    private DataCollectorService dataCollectorService;

    /**
     * Shared by all instances: one service for the most recent endpoint.
     */
    private static DataCollectorService cachedDataCollectorService = null;
    private static String serviceUrl = null;
    /**
     * Created once and shared by every service, so a new endpoint starts no new threads.
     */
    private static ExecutorService httpExecutor = null;
    private static ExecutorService callbackExecutor = null;

    /**
     * Prepares a new HttpClient instance if the endpoint has changed (or none exists) and keeps
     * using the cached instance otherwise.
     * Creates a DataCollectorService on the Retrofit HttpClient.
     * @param endpoint
     * @param qualifiedAppName application name, version and user agent info
     */
    public DataCollector(String endpoint, String qualifiedAppName) {
        if (endpoint == null) {
            throw new IllegalArgumentException("An endpoint must be provided.");
        }

        /* Prepare a new HttpClient instance if the endpoint has changed, otherwise leave in place */
        if ((serviceUrl == null) || !serviceUrl.equals(endpoint)) {
            RestAdapter.Builder builder = new RestAdapter.Builder();
            // Without a client set through setHttpClient, Retrofit chooses its default client.
            if (httpClient != null) {
                builder.setClient(httpClient);
            }
            if (httpExecutor == null) {
                httpExecutor = createRetrofitDefaultAndroidHttpExecutor();
                callbackExecutor = createCallbackExecutor();
            }
            builder.setEndpoint(endpoint)
                   .setLogLevel(SPTLog.getRetrofitLogLevel())
                   .setRequestInterceptor(new CisDefaultHeadersInterceptor(UserAgent.create(qualifiedAppName)))
                   .setExecutors(httpExecutor, callbackExecutor);
            RestAdapter restAdapter = builder.build();

            // The cache is updated only after the adapter builds, so a failed build leaves the
            // previous service in place.
            serviceUrl = endpoint;
            cachedDataCollectorService = restAdapter.create(DataCollectorService.class);
        }

        // This instance keeps the service current at construction, for both variants of postEvent.
        this.dataCollectorService = cachedDataCollectorService;
    }

    /**
     * Send an {@link SPTEvent}, in a synchronous fashion to Tracker data collector.
     * @see #postEvent(SPTEvent, Callback) to handle the response in the callback.
     * @param event the track event
     * @return result
     */
    public Response postEvent(SPTEvent event) {
        return postEvent(event, this.dataCollectorService);
    }

    /**
     * Send an {@link SPTEvent}, in a synchronous fashion to Tracker data
     * collector, using a {@link DataCollectorService} param.
     * @see #postEvent(SPTEvent, Callback) to handle the response in the callback.
     * @param event the track event
     * @param svc the data collector service
     * @return json data
     */
    Response postEvent(SPTEvent event, DataCollectorService svc) {
        Response result;

        try {
            String data = event.dataCollectorCompatibleEvent();
            if (data != null) {
                // Blocks the calling thread. A RetrofitError, from network or HTTP failure,
                // becomes an ERROR response; other exceptions propagate.
                JsonObject jsonObject = svc.postEvent(new TypedJsonString(data));
                result = new Response(Response.Type.OK, jsonObject.toString());
            } else {
                result = new Response(Response.Type.ERROR, "Error constructing dataCollectorCompatibleEvent (null returned)");
            }
        } catch (RetrofitError e) {
            result = new Response(e);
        }

        return result;
    }

    /**
     * Dispatch an {@link SPTEvent} to Tracker backend.
     * @param event the track event
     * @param callback a callback that should be called when then response arrives
     */
    public void postEvent(SPTEvent event, Callback<JSONObject> callback) {
        // When the event cannot be serialized, the callback is never invoked; only a warning is
        // logged.
        String data = event.dataCollectorCompatibleEvent();
        if (data != null) {
            dataCollectorService.postEvent(new TypedJsonString(data), callback);
        } else {
            SPTLog.w(TAG, "Error constructing dataCollectorCompatibleEvent (null returned)");
        }
    }

    private ExecutorService createRetrofitDefaultAndroidHttpExecutor() {
        // Background-priority HTTP thread whose name carries the "Retrofit-" prefix.
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Set inside the new thread because setThreadPriority affects the calling
                        // thread.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        r.run();
                    }
                }, "Retrofit-Idle");
            }
        });
    }

    @NonNull
    private ExecutorService createCallbackExecutor() {
        // Callbacks run in order on one dedicated thread, not on the main thread.
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "DataCollectorRetrofitCallback");
            }
        });
    }

    /**
     * This method will force anyone that creates a DataCollector to use the
     * same Retrofit HttpClient instance.
     * This is convenient in cases where we want precise control over the
     * connection pool that executes all the Retrofit calls (e.g. to shutdown
     * the client at the end of our tests).
     * @param retrofitHttpClient The HttpClient used to execute Retrofit calls.
     */
    public static void setHttpClient(Client retrofitHttpClient) {
        httpClient = retrofitHttpClient;
    }
}
