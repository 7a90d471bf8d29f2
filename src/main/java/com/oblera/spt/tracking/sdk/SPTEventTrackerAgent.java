/*
 * Builds tracking events on a background handler thread, stores them through the event DAO and
 * drives the dispatcher service by sending it intents. logEvent checks the effective tracking
 * choice on the caller's thread, then posts a runnable that builds an Event from fixed
 * organization, application and device fields plus the current user and type-specific data, saves
 * it with the last known fused location, and asks the service to schedule dispatching. The Google
 * API client is connected at construction only so a location can be read later. The effective
 * choice merges the application's own choice with the CisConfiguration value unless a feature
 * toggle ignores the latter.
 */
package com.oblera.spt.tracking.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.oblera.spt.tracking.sdk.configuration.CisConfiguration;
import com.oblera.spt.tracking.sdk.database.EventDao;
import com.oblera.spt.tracking.sdk.database.EventDaoImpl;
import com.oblera.spt.tracking.sdk.log.SPTLog;
import com.oblera.spt.tracking.sdk.models.Application;
import com.oblera.spt.tracking.sdk.models.Device;
import com.oblera.spt.tracking.sdk.models.Event;
import com.oblera.spt.tracking.sdk.models.EventType;
import com.oblera.spt.tracking.sdk.models.Location;
import com.oblera.spt.tracking.sdk.models.SPTEvent;
import com.oblera.spt.tracking.sdk.service.EventDispatcherService;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Main work class, singleton.
 * <p/>
 * Access to the instance can only be done through the {@link com.oblera.spt.tracking.sdk.SPTEventTracker#logEvent(EventType, String)}
 * or other event-specific logging methods.
 */
class SPTEventTrackerAgent implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = SPTEventTrackerAgent.class.getSimpleName();
    /**
     * Queue cap used by postEvent: once the stored count exceeds this, the store is truncated to
     * this size before the new event is saved, so with 5001 stored a truncate happens first, while
     * with exactly 5000 none does.
     */
    private static final int MAX_QUEUED_EVENTS = 5000;

    private final Context context;

    private final Device device;
    private final Application application;
    private final String organization;

    /**
     * Read inside the posted runnable, so an event carries the user set when the runnable runs,
     * not when logEvent was called.
     */
    private IdentifiedUser user = null;
    private final HandlerThread thread;
    private final Handler handler;
    /**
     * Counts events saved since construction or the last resetMetrics; atomic because it is
     * incremented on the handler thread and read or reset from other threads.
     */
    private AtomicLong eventsCount = new AtomicLong(0);
    private EventDao eventDao;

    private final FeatureToggles featureToggles;

    private final GoogleApiClient googleApiClient;

    /**
     * Starts as UNKNOWN, so until the application sets a choice the effective choice depends on
     * the CisConfiguration value (unless the toggle disregards it).
     */
    private TrackingChoice applicationTrackingChoice = TrackingChoice.UNKNOWN;

    SPTEventTrackerAgent(final Context context) {
        this(context, FeatureToggles.getDefault());
    }

    SPTEventTrackerAgent(final Context context, final FeatureToggles featureToggles) {
        super();
        this.context = context;
        this.featureToggles = featureToggles;

        // Connectivity is sampled once here and handed to CisUtils before anything else is built.
        CisUtils.setHasNetworkConnection(hasDeviceNetworkConnection(context));

        this.device = new Device.Builder().build();
        this.application = Application.currentApplication(context);
        this.organization = CisUtils.getQualifiedAppName(context);
        SPTLog.d(TAG, "SPT Event tracker registered for " + organization);

        // connect() returns before the connection completes, which is why getLastLocation checks
        // isConnected on every call.
        this.googleApiClient = buildGoogleApiClient();
        googleApiClient.connect();

        this.eventDao = new EventDaoImpl(context);

        // A single background thread means events are built and saved one at a time, in the order
        // logEvent posted them.
        thread = new HandlerThread("SPTEventTrackerAgent", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * True only when there is an active network that is connected or connecting; a null
     * NetworkInfo counts as no connection.
     */
    private boolean hasDeviceNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && (ni.isConnectedOrConnecting())) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the handler thread; the attached location may be null when the client is not
     * connected or has no cached fix.
     */
    private SPTEvent postEvent(Event event) {
        SPTEvent target = new SPTEvent(event, getLastLocation());
        long count = eventDao.eventCount().getValue();
        if (count > MAX_QUEUED_EVENTS) {
            eventDao.truncate(MAX_QUEUED_EVENTS);
        }
        eventDao.save(target);
        eventsCount.incrementAndGet();
        return target;
    }

    /**
     * Sent after every stored event and when the application allows tracking.
     */
    void scheduleDispatchService() {
        Intent intent = new Intent(context, EventDispatcherService.class);
        intent.setAction(EventDispatcherService.SCHEDULE_DISPATCHING);
        context.startService(intent);
    }

    /**
     * Used only when the application chooses DO_NOT_TRACK; the action name says the service also
     * clears queued events.
     */
    private void disableDispatchService() {
        Intent intent = new Intent(context, EventDispatcherService.class);
        intent.setAction(EventDispatcherService.DISABLE_AND_CLEAR_EVENTS);
        context.startService(intent);
    }

    /**
     * Public dispatch requests go straight to the service, without checking the tracking choice
     * here.
     */
    void dispatchEvents() {
        Intent intent = new Intent(context, EventDispatcherService.class);
        intent.setAction(EventDispatcherService.DISPATCH_EVENTS);
        context.startService(intent);
    }

    /**
     * Enqueue incoming event to datastore, and launch the EventDispatcherService.
     *
     * @param eventType Event data. Recommend to use event constants defined in {@link com.oblera.spt.tracking.sdk.models.EventType}.
     * @param data      Additional, optional data provided with some event types.
     */
    void logEvent(final EventType eventType, final Object data) {
        // Only DO_NOT_TRACK drops events; with UNKNOWN they are still stored and dispatching is
        // still scheduled.
        if (trackingChoice() == TrackingChoice.DO_NOT_TRACK) {
            SPTLog.d(TAG, "Do-not-track set, discarding event");
            return;
        }
        // Prepare the event
        handler.post(new Runnable() {
            @Override
            public void run() {
                SPTLog.d(TAG, "Stored for later possible dispatching " + eventType);

                Event.Builder eventBuilder = new Event.Builder();
                eventBuilder.organization(organization)
                        .application(application)
                        .device(device)
                        .eventType(eventType);

                if (user != null) {
                    eventBuilder.userUrn(user.toUrn());
                }

                // Store event-type-specific data
                switch (eventType) {
                    // VIEW expects ContentViewData; any other data, including null, still yields
                    // an event without content fields, only with a warning logged.
                    case VIEW:
                        if (data instanceof ContentViewData) {
                            ContentViewData cvdata = (ContentViewData) data;
                            eventBuilder.contentId(cvdata.getContentId()).category(cvdata.getCategory());
                        } else {
                            Log.w(TAG, "Unexpected content Id " + data);
                        }
                        break;
                    // NOTIFICATION likewise keeps the event without notification ids when the data
                    // is of the wrong type.
                    case NOTIFICATION:
                        if (data instanceof NotificationReceivedData) {
                            NotificationReceivedData ndata = (NotificationReceivedData) data;
                            eventBuilder.notificationId(ndata.getNotificationId());
                            eventBuilder.notificationSystemId(ndata.getNotificationSystemId());
                        } else {
                            Log.w(TAG, "Unexpected content Id " + data);
                        }
                        break;
                    // Every other type takes a String as the message; null data, as from
                    // logAppLaunch, or other types add nothing.
                    default:
                        if (data instanceof String) {
                            eventBuilder.message((String) data);
                        }
                        break;
                }

                // Post the event
                postEvent(eventBuilder.build());

                // Schedule event dispatcher
                scheduleDispatchService();
            }
        });
    }

    /**
     * Registers this agent for connection callbacks, which only log; location is the only API
     * added.
     */
    private synchronized GoogleApiClient buildGoogleApiClient() {
        return new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        SPTLog.d(TAG, "Connected to Google API client");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        SPTLog.d(TAG, "Connection to Google API client suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        SPTLog.d(TAG, "Failed to connect to Google API client: " + connectionResult.toString());
    }

    public void setUserId(String loginSystem, String id) {
        user = new IdentifiedUser(loginSystem, id);
    }

    private Location getLastLocation() {
        // Before the client connects, or after it failed to, there is no location to read.
        if (!googleApiClient.isConnected()) {
            return null;
        }
        // The fused provider may have no cached fix, so a null result is passed on as null rather
        // than wrapped.
        android.location.Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        return lastLocation != null ? new Location(lastLocation) : null;
    }

    /**
     * Besides dropping the in-memory user, user-related settings stored by CisConfiguration are
     * cleared too.
     */
    public void clearUserId() {
        user = null;
        CisConfiguration.clearUserRelatedSettings(context);
    }

    /**
     * Takes effect on the service at once: DO_NOT_TRACK disables it, ALLOW_TRACKING schedules it,
     * UNKNOWN leaves it untouched.
     */
    public void setApplicationTrackingChoice(TrackingChoice choice) {
        applicationTrackingChoice = choice;
        updateDispatcherService(choice);
    }

    private void updateDispatcherService(TrackingChoice trackingChoice) {
        switch (trackingChoice) {
            case UNKNOWN:
                SPTLog.d(TAG, "Not scheduling service, as tracking choice is unknown");
                break;
            case DO_NOT_TRACK:
                disableDispatchService();
                break;
            case ALLOW_TRACKING:
                scheduleDispatchService();
                break;
            default:
                break;
        }
    }

    public TrackingChoice getApplicationTrackingChoice() {
        return applicationTrackingChoice;
    }

    public long collectedEventCount() {
        return eventsCount.get();
    }

    /**
     * Reads the static counter kept by EventDispatcherService, so it is shared with the service
     * rather than owned by this agent.
     */
    public long dispatchedEventCount() {
        return EventDispatcherService.dispatchedEvents.get();
    }

    /**
     * Zeroes both the collected and the dispatched counters, the latter being static on
     * EventDispatcherService.
     */
    public void resetMetrics() {
        Log.d(TAG, "Metrics reset");
        eventsCount.set(0);
        EventDispatcherService.dispatchedEvents.set(0);
    }

    /**
     * Prohibition wins: app ALLOW_TRACKING with a CIS value of "false" gives DO_NOT_TRACK; app
     * UNKNOWN with "TRUE" gives ALLOW_TRACKING; app UNKNOWN with no or another value gives
     * UNKNOWN.
     */
    public TrackingChoice trackingChoice() {
        if (featureToggles.disregardCisOptoutState) {
            return applicationTrackingChoice;
        } else {
            boolean appAllows = applicationTrackingChoice == TrackingChoice.ALLOW_TRACKING;
            boolean appProhibits = applicationTrackingChoice == TrackingChoice.DO_NOT_TRACK;
            String cisDoTracking = CisConfiguration.readDoTracking(context);
            // equalsIgnoreCase returns false for a null argument, so a missing CIS value counts as
            // neither allowing nor prohibiting.
            boolean cisAllows = Boolean.TRUE.toString().equalsIgnoreCase(cisDoTracking);
            boolean cisProhibits = Boolean.FALSE.toString().equalsIgnoreCase(cisDoTracking);
            return appProhibits || cisProhibits ? TrackingChoice.DO_NOT_TRACK
                    : appAllows || cisAllows ? TrackingChoice.ALLOW_TRACKING : TrackingChoice.UNKNOWN;
        }
    }
}
