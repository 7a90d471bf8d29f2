/*
 * Runs process start for the reader app. onCreate stores the application context and resources in
 * statics, then starts auto delete, an optional RSS prefetch and push registration, each on its
 * own thread, and registers a lifecycle listener. That listener turns activity starts and stops
 * into the tracker's applicationStarted and applicationStopped reports. It decides from stored
 * preferences whether this is the first start ever or for this version. Lifecycle callbacks run on
 * the main thread, so its counters are plain fields.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;

import com.velrotor.reader.activityhelper.AutoDelete;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.receivers.CloudMessaging;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.utilities.AbstractTracker.StartingMethods;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.io.IOException;

/**
 * Holds the app context and resources, and sets going what runs at start: auto delete, the RSS
 * prefetch, push registration and the start/stop reports to the tracker.
 */
public class Application extends android.app.Application {

    private static final String TAG = Application.class.getSimpleName();

    /**
     * Set once in onCreate; they are null before Application.onCreate has run.
     */
    private static Context sContext;
    private static Resources sResources;

    public static Context getAppContext() {
        return sContext;
    }

    public static Resources getVR() {
        return sResources;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any thread below starts, so anything started there finds getAppContext
        // and getVR set.
        sContext = getApplicationContext();
        sResources = getResources();

        // Runs off the main thread and is not awaited; onCreate returns while it may still be
        // running.
        new Thread(new AutoDelete(), "AutoDelete").start();

        // The RSS prefetch is skipped unless the debug preference enables it. An IOException is
        // only logged and not retried.
        if (DebugPrefsUtil.isRssEnabled()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FullRSS.saveRSSItemsToStorage(FullRSS.getFullRSSItems());
                    } catch (IOException ex) {
                        L.w(TAG, "RSS prefetch failed: " + ex.getMessage(), ex);
                    }
                }
            }, "RssPrefetch").start();
        }

        registerCloudMessaging();
        registerActivityLifecycleCallbacks(new ForegroundCallbacks());
    }

    /**
     * Registers for push once per install: only while no registration id is stored.
     */
    private void registerCloudMessaging() {
        final Context context = this;
        // A stored non-empty id skips registration, so registration is attempted on each process
        // start only until an id is stored.
        if (!CloudMessagingUtilities.getRegistrationId(context).isEmpty()) {
            return;
        }
        final CloudMessaging cloudMessaging = CloudMessagingUtilities.getCloudMessaging();
        // Read from resources on the main thread before the worker starts; the worker only calls
        // register.
        final String senderId = getString(R.string.gcm_sender_id);
        new Thread(new Runnable() {
            @Override
            public void run() {
                cloudMessaging.register(context, senderId);
            }
        }, "PushRegistration").start();
    }

    /**
     * Counts started activities: the app comes to the front when the count leaves 0 and leaves it
     * when the count returns to 0. The first start in this process is a user launch.
     */
    private static class ForegroundCallbacks implements ActivityLifecycleCallbacks {
        /**
         * Activities started and not yet stopped; the app is in the foreground while this is above
         * 0.
         */
        private int mStarted;
        /**
         * False only until the first foreground entry in this process; after that each entry is
         * reported as Resume.
         */
        private boolean mLaunched;
        private long mSessionStart;

        @Override
        public void onActivityStarted(Activity activity) {
            // The post-increment makes the block run only on the step from 0 to 1. Example: A
            // starts (0→1, reported), B starts (1→2), A stops (2→1), B stops (1→0, stop reported).
            if (mStarted++ == 0) {
                // elapsedRealtime is monotonic, so the session length reported on stop ignores
                // wall-clock changes.
                mSessionStart = SystemClock.elapsedRealtime();

                // Both first-start flags are read before the preferences below are written;
                // writing first would make every start look like a repeat.
                boolean firstStartForApp = !ReaderPreferenceUtilities.getPreferenceBoolean("app_started_before", false);
                String version = String.valueOf(versionCode(activity));
                // The stored value is compared with the current version code as a string, e.g.
                // "42"; a code of 0 from a missing package still counts as a version.
                boolean firstStartForVersion = !version.equals(ReaderPreferenceUtilities.getPreferencesString("app_started_version"));
                ReaderPreferenceUtilities.applyPreferenceValue("app_started_before", true);
                ReaderPreferenceUtilities.applyPreferenceValue("app_started_version", version);

                StartingMethods method = mLaunched ? StartingMethods.Resume : StartingMethods.User;
                mLaunched = true;
                TrackingUtilities.getTracker().applicationStarted(firstStartForApp, method, firstStartForVersion);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The pre-decrement reports only when the last started activity stops, giving
            // milliseconds since the matching entry.
            if (--mStarted == 0) {
                TrackingUtilities.getTracker().applicationStopped(SystemClock.elapsedRealtime() - mSessionStart);
            }
        }

        private static int versionCode(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
