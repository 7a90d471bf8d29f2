/*
 * Android service that uploads stored tracking events to a data collector, driven by three intent
 * actions. Each start posts two steps to one background HandlerThread: first a configuration
 * download when the configuration is missing or outdated and a network exists, then routing of the
 * intent's action. Scheduling arms a one-shot alarm that restarts the service with the dispatch
 * action after a delay. Dispatching cancels that alarm, checks network, configuration and
 * identification, then hands each stored row not already in flight to a single-thread executor for
 * posting. Post callbacks delete the row or raise its retry count and release its id from
 * pendingRowIds, which the handler thread also reads.
 */
package com.oblera.spt.tracking.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import com.oblera.spt.tracking.sdk.CisUtils;
import com.oblera.spt.tracking.sdk.configuration.CisConfiguration;
import com.oblera.spt.tracking.sdk.configuration.Config;
import com.oblera.spt.tracking.sdk.database.DaoResult;
import com.oblera.spt.tracking.sdk.database.EventDao;
import com.oblera.spt.tracking.sdk.database.EventDaoImpl;
import com.oblera.spt.tracking.sdk.database.EventRow;
import com.oblera.spt.tracking.sdk.log.SPTLog;
import com.oblera.spt.tracking.sdk.models.SPTEvent;
import com.oblera.spt.tracking.sdk.rest.ConfigurationProvider;
import com.oblera.spt.tracking.sdk.rest.DataCollector;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventDispatcherService extends Service {

    private static final String TAG = EventDispatcherService.class.getSimpleName();
    public static final String DISABLE_AND_CLEAR_EVENTS = "com.oblera.spt.tracking.sdk.service.DISABLE_AND_CLEAR_EVENTS";
    public static final String SCHEDULE_DISPATCHING = "com.oblera.spt.tracking.sdk.service.SCHEDULE_DISPATCHING";
    public static final String DISPATCH_EVENTS = "com.oblera.spt.tracking.sdk.service.DISPATCH_EVENTS";
    private static final int BATCH_JOB_DELAY = 5000;
    /**
     * Static, so it counts across service instances; it rises only on a successful post and is
     * never reset here.
     */
    public static AtomicLong dispatchedEvents = new AtomicLong(0);
    /**
     * A row whose stored retry count is already above this (5 or more) is deleted on its next
     * failure instead of counted again; if counting starts at 0, that is the sixth failed attempt.
     */
    private static final int FAIL_COUNT_THRESHOLD = 4;
    private AlarmManager alarmManager;
    /**
     * Non-null means an alarm counts as armed; it is set and cleared only from code running on the
     * handler thread.
     */
    private PendingIntent nextAlarmIntent;
    private EventDao eventDao;
    private ExecutorService threadPool;
    private Handler handler;
    /**
     * Rows submitted for posting whose answer has not come yet; a later dispatch skips them.
     */
    private final Set<Long> pendingRowIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    @Override
    public void onCreate() {
        SPTLog.d(TAG, "Creating EventDispatcherService...");
        // One looper thread runs every start request one after another in arrival order, off the
        // main thread.
        HandlerThread thread = new HandlerThread("EventDispatcherServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
        eventDao = new EventDaoImpl(this);
        // A single worker means posts start one at a time, in the order dispatchEvents submitted
        // them.
        threadPool = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Both runnables go to the same looper in this order, so the configuration check always
        // runs before the intent's action is handled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isInitialized() == false || ConfigurationProvider.isConfigNeedsUpdate()) {
                    SPTLog.d(TAG, "Configuration not present or outdated, attempting to update");
                    if (CisUtils.hasNetworkConnection()) {
                        SPTLog.d(TAG, "Loading configuration from network ");
                        initialize();
                    }
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                onHandleIntent(intent);
            }
        });
        // If the process dies, the system does not restart the service with a null intent; a later
        // alarm or caller starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops runnables still queued; shutdown stops new submissions but
        // lets already submitted post tasks run.
        handler.getLooper().quit();
        threadPool.shutdown();
        SPTLog.d(TAG, "Destroyed");
    }

    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            SPTLog.d(TAG, "EventDispatcherService started with no action, ignored");
            return;
        }
        // Only a loaded configuration that disables tracking deletes every stored event whatever the
        // action; before any configuration has loaded, the events are kept.
        if (isInitialized() && isEnabledInConfig() == false) {
            // Deletion happens here for any action, including SCHEDULE_DISPATCHING and
            // DISPATCH_EVENTS, without touching an armed alarm.
            eventDao.deleteAll();
            return;
        }
        switch (intent.getAction()) {
            case SCHEDULE_DISPATCHING: {
                SPTLog.d(TAG, "onStartCommand SCHEDULE_DISPATCHING");
                scheduleDispatching();
                break;
            }
            case DISPATCH_EVENTS: {
                SPTLog.d(TAG, "onStartCommand DISPATCH_EVENTS");
                handleDispatchEvents();
                break;
            }
            case DISABLE_AND_CLEAR_EVENTS: {
                SPTLog.d(TAG, "onStartCommand DISABLE_AND_CLEAR_EVENTS");
                handleDisableAndClearEvents();
                break;
            }
            default: {
                SPTLog.d(TAG, "Could not recognize event '" + intent.getAction() + "'");
            }
        }
    }

    private void handleDisableAndClearEvents() {
        disableAlarms();
        eventDao.deleteAll();
    }

    private boolean isAlarmScheduled() {
        return nextAlarmIntent != null;
    }

    private void disableAlarms() {
        if (alarmManager != null && nextAlarmIntent != null) {
            alarmManager.cancel(nextAlarmIntent);
        }
        // Cleared even when no manager exists yet, so the next scheduling request is not blocked
        // by a stale reference.
        nextAlarmIntent = null;
        SPTLog.d(TAG, "Alarm disabled.");
    }

    private void scheduleAlarm() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        }
        Intent service = new Intent(this, EventDispatcherService.class);
        service.setAction(DISPATCH_EVENTS);
        // Request code 0 and the same intent give back a matching PendingIntent each time, which
        // is what lets cancel in disableAlarms find it.
        nextAlarmIntent = PendingIntent.getService(this, 0, service, 0);
        long triggerAtMillis = SystemClock.elapsedRealtime() + BATCH_JOB_DELAY;
        // ELAPSED_REALTIME does not wake the device: scheduled at elapsed 100000 ms, it fires at
        // 105000 ms or at the next wake after that.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerAtMillis, nextAlarmIntent);
        SPTLog.d(TAG, "Scheduled alarm in " + BATCH_JOB_DELAY + " ms");
    }

    private void handleDispatchEvents() {
        // The alarm that led here has fired once, so it is cleared first; otherwise
        // isAlarmScheduled would stay true and block every later schedule.
        disableAlarms();
        if (isReadyToDispatchEvents()) {
            SPTLog.d(TAG, "Ready to dispatch events");
            dispatchEvents();
        } else {
            SPTLog.d(TAG, "Not ready to dispatch events");
            if (!eventDao.isEmpty()) {
                // Rows stay stored when not ready; only the flag records that some are waiting.
                CisUtils.setHasQueuedUpEvents(true);
            }
        }
    }

    private boolean isEnabledInConfig() {
        Config config = ConfigurationProvider.getConfig(this);
        // Also false before any configuration has loaded, which is why onHandleIntent checks
        // isInitialized first.
        return isInitialized() && config != null && config.isEnabled;
    }

    private void initialize() {
        ConfigurationProvider.downloadConfig(this);
    }

    private boolean isInitialized() {
        Config config = ConfigurationProvider.getConfig(this);
        return config != null && config.cis != null && config.datacollector != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void dispatchEvents() {
        // Read once per dispatch and written into each event just before it is queued for posting.
        String environmentId = CisConfiguration.readEnvironmentId(getApplicationContext());

        Config config = ConfigurationProvider.getConfig(this);
        // config.datacollector is non-null here because isReadyToDispatchEvents only holds when
        // isInitialized() does.
        DataCollector dataCollector = new DataCollector(config.datacollector, CisUtils.getQualifiedAppName(getApplicationContext()));

        DaoResult<Queue<EventRow>> findAllResult = eventDao.findAll();

        if (!findAllResult.isSuccess()) {
            SPTLog.d(TAG, "Error while querying findAll():" + findAllResult.getException());
        } else {
            Queue<EventRow> events = findAllResult.getValue();
            for (EventRow eventRow : events) {
                // add returns false for an id still awaiting its answer, so overlapping dispatches
                // never post the same row twice; every path in PostEventTask removes the id again.
                if (!pendingRowIds.add(eventRow.getId())) {
                    continue;
                }
                SPTEvent sptEvent = eventRow.getSptEvent();
                sptEvent.setEnvironmentID(environmentId);
                threadPool.submit(new PostEventTask(eventRow, dataCollector));
            }
        }
        // Runs after every dispatch, even when findAll failed or no row was submitted.
        CisUtils.identify(getApplicationContext(), ConfigurationProvider.getConfig(this));
    }

    private boolean isReadyToDispatchEvents() {
        Config config = ConfigurationProvider.getConfig(getApplicationContext());
        boolean hasConfig = isInitialized();
        boolean hasNetwork = CisUtils.hasNetworkConnection();
        boolean identified = CisUtils.isIdentified(this, config);
        // All three must hold; missing network alone keeps events stored.
        boolean isReady = hasNetwork && hasConfig && identified;
        SPTLog.d(TAG, "Checking if ready to dispatch: " + isReady + "( network=" + hasNetwork
                + ", config=" + hasConfig + ", identifed=" + identified + " )");
        return isReady;
    }

    private void scheduleDispatching() {
        SPTLog.d(TAG, "Scheduling dispatching");
        // Only one alarm is armed at a time, so repeated scheduling requests inside the delay lead
        // to a single dispatch.
        if (!isAlarmScheduled()) {
            scheduleAlarm();
        }
    }

    private class PostEventTask implements Runnable {
        private final EventRow eventRow;
        private final DataCollector dataCollector;

        public PostEventTask(EventRow eventRow, DataCollector dataCollector) {
            this.eventRow = eventRow;
            this.dataCollector = dataCollector;
        }

        @Override
        public void run() {
            // Checked again at run time because the task may have waited in the executor queue
            // while the network went away.
            if (CisUtils.hasNetworkConnection()) {
                dataCollector.postEvent(eventRow.getSptEvent(), new Callback<JSONObject>() {
                    @Override
                    public void success(JSONObject jsonObject, Response response) {
                        dispatchedEvents.incrementAndGet();
                        SPTLog.d(TAG, "Successfully sent request with status " + response.getStatus());
                        // The success path deletes the row and clears the queued flag before
                        // releasing the id, so a later dispatch cannot find the row and post it
                        // again.
                        eventDao.delete(eventRow.getId());
                        CisUtils.setHasQueuedUpEvents(false);
                        pendingRowIds.remove(eventRow.getId());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        SPTLog.d(TAG, "Failed to send request: " + error.getMessage());
                        if (isBadRequest(error)) {
                            eventDao.delete(eventRow.getId());
                        } else {
                            // The new count is built from the value read when the row was fetched,
                            // e.g. a row read with count 2 is stored as 3.
                            eventDao.updateRetryCount(eventRow.getId(), eventRow.getRetryCount() + 1);
                        }
                        // Releasing the id lets the next dispatch pick up a retried row again.
                        pendingRowIds.remove(eventRow.getId());

                    }

                    // An event is dropped on HTTP 400 or once it has failed too many times
                    private boolean isBadRequest(RetrofitError error) {
                        // Either a 400 reply or a stored retry count above 4 deletes the row; a
                        // failure with no response, such as a network error, counts only toward
                        // the threshold.
                        return (error.getResponse() != null && error.getResponse().getStatus() == 400)
                                || eventRow.getRetryCount() > FAIL_COUNT_THRESHOLD;
                    }
                });
            } else {
                SPTLog.d(TAG, "Skipped sending event as network went away.");
                // The row stays stored, and freeing its id lets a later dispatch submit it again.
                pendingRowIds.remove(eventRow.getId());
            }
        }
    }
}
