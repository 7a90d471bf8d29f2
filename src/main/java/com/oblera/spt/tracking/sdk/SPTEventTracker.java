package com.oblera.spt.tracking.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.oblera.spt.tracking.sdk.log.SPTLog;
import com.oblera.spt.tracking.sdk.models.EventType;
import com.oblera.spt.tracking.sdk.receivers.ConnectivityReceiver;
import com.oblera.spt.tracking.sdk.rest.DataCollector;

import retrofit.client.ApacheClient;
import retrofit.client.Client;

/**
 * Primary interface to the SPT Event Tracker.
 */
@SuppressWarnings("unused")
public final class SPTEventTracker {

    /**
     * Identifies the method of log-in.
     */
    public static class LoginSystem {
        public final static String SPID_SE = "spid.se";
        public final static String SPID_NO = "spid.no";
        public final static String FACEBOOK = "facebook";
        public final static String TWITTER = "twitter";
        public final static String YAHOO = "yahoo";
        public final static String GOOGLE = "google";
        public final static String TEST_SPT_SDK = "spt-sdk-test";
    }

    private static final String TAG = SPTEventTracker.class.getSimpleName();

    /**
     * Set once by the first successful init and never cleared, so isInitialized stays true for the
     * life of the process.
     */
    private static SPTEventTrackerAgent agent;

    private SPTEventTracker() {
        // hide the default constructor
    }

    static SPTEventTrackerAgent getAgent() {
        return agent;
    }

    /**
     * Initialize the Event Tracker.
     *
     * @param context            Application context, must not be null.
     * @param retrofitHttpClient HTTP client used for submitting events. Apache clients are rejected.
     * @param isDebugMode        Enables debug logging.
     */
    public static void init(Context context, Client retrofitHttpClient, boolean isDebugMode) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // Checked before the agent is created, so a rejected client leaves the tracker
        // uninitialized when this is the first call.
        if (retrofitHttpClient instanceof ApacheClient) {
            throw new IllegalArgumentException("Apache Http Client not supported in this version.");
        }
        // A repeated init keeps the existing agent and its first context, but still replaces debug
        // mode and HTTP client and re-checks the receiver.
        if (agent == null) {
            agent = new SPTEventTrackerAgent(context);
        }
        SPTLog.setDebugMode(isDebugMode);
        DataCollector.setHttpClient(retrofitHttpClient);
        enableBroadcastReceiver(context);
    }

    /**
     * Enables the connectivity broadcast receiver if it is not already enabled.
     */
    private static void enableBroadcastReceiver(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // A missing PackageManager is only logged; init still completes and the receiver keeps
        // whatever state it had.
        if (packageManager == null) {
            SPTLog.e(TAG, "Encountered null PackageManager when trying to enable BroadcastReceiver!");
        } else {
            ComponentName componentName = new ComponentName(context, ConnectivityReceiver.class);
            int enabledFlag = packageManager.getComponentEnabledSetting(componentName);
            SPTLog.d(TAG, "BroadcastReceiver enabled flag is :" + enabledFlag);
            // The default state also differs from ENABLED, so a receiver that was never toggled is
            // enabled explicitly here. DONT_KILL_APP keeps the running process alive while the
            // setting changes.
            if (enabledFlag != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                packageManager.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                SPTLog.d(TAG, "BroadcastReceiver enabled was set:" + packageManager.getComponentEnabledSetting(componentName));
            }
        }
    }

    /**
     * True after the first init, even if later init calls threw.
     */
    static boolean isInitialized() {
        return agent != null;
    }

    /**
     * Logs Event Notification Received.
     */
    public static void logNotificationReceived(String notificationId, String notificationSystemId) {
        logEventInternal(EventType.NOTIFICATION, new NotificationReceivedData(notificationId, notificationSystemId));
    }

    /**
     * Log Content Viewed event.
     *
     * @param contentId Identifier for the viewed content.
     * @param category  Optional category for the viewed object.
     */
    public static void logContentView(String contentId, String category) {
        logEventInternal(EventType.VIEW, new ContentViewData(contentId, category));
    }

    /**
     * Log Application Launched event.
     */
    public static void logAppLaunch() {
        // Launch events carry no extra data.
        logEventInternal(EventType.LAUNCH, null);
    }

    /**
     * Log a custom event.
     *
     * @param eventType {@link com.oblera.spt.tracking.sdk.models.EventType}
     * @param message   String
     */
    public static void logEvent(EventType eventType, String message) {
        // The message is kept only for event types other than VIEW and NOTIFICATION; for those two
        // it is dropped and a warning is logged.
        logEventInternal(eventType, message);
    }

    private static void logEventInternal(EventType eventType, Object data) {
        // Throws IllegalStateException rather than silently dropping events before init.
        checkAndFailIfNotInitialized();
        agent.logEvent(eventType, data);
    }

    /**
     * Set the user identifier.
     *
     * @param loginSystem Unique Login System identifier. Recommend to use the constants defined in
     *                    {@link LoginSystem}.
     * @param id          String Unique identifier at the Login System.
     */
    public static void setUserId(String loginSystem, String id) {
        checkAndFailIfNotInitialized();
        agent.setUserId(loginSystem, id);
    }

    /**
     * Clear the user id if set by #setUserId, and restore data collection to un-authenticated state.
     */
    public static void clearUserId() {
        checkAndFailIfNotInitialized();
        agent.clearUserId();
    }

    private static void checkAndFailIfNotInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException("Tracker must be initialized before use.");
        }
    }

    /**
     * Set application-wide Tracking Choice.
     *
     * @param choice
     */
    @SuppressWarnings("unused")
    public static void setApplicationTrackingChoice(TrackingChoice choice) {
        checkAndFailIfNotInitialized();
        agent.setApplicationTrackingChoice(choice);
    }

    /**
     * @return TrackingChoice, the tracking choice set by the application.
     * @see com.oblera.spt.tracking.sdk.TrackingChoice
     */
    @SuppressWarnings("unused")
    public static TrackingChoice getApplicationTrackingChoice() {
        checkAndFailIfNotInitialized();
        return agent.getApplicationTrackingChoice();
    }

    /**
     * Attempt to dispatch all events enqueued.
     */
    public static void dispatchEvents() {
        checkAndFailIfNotInitialized();
        agent.dispatchEvents();
    }

    /**
     * For testing use only.
     */
    @SuppressWarnings("unused")
    static int getCisCallCounter() {
        return CisUtils.getCallCount();
    }
}
