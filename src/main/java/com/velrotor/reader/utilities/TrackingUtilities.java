package com.velrotor.reader.utilities;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

import java.lang.reflect.Method;

public class TrackingUtilities {

    private static final String TAG = TrackingUtilities.class.getSimpleName();

    private static AbstractTracker sTracker;

    /**
     * The tracker named in tracker_class, loaded by reflection through its static getInstance()
     * (or its public constructor when it has none). An empty name gives a tracker that only logs.
     * A named class that does not load throws.
     */
    public static synchronized AbstractTracker getTracker() {
        if (sTracker == null) {
            String trackerClass = Application.getVR().getString(R.string.tracker_class);
            if (trackerClass.length() > 0) {
                try {
                    Class<?> cls = Class.forName(trackerClass);
                    Method getInstance = null;
                    try {
                        getInstance = cls.getMethod("getInstance");
                    } catch (NoSuchMethodException e) {
                        L.d(TAG, trackerClass + " has no getInstance()");
                    }
                    sTracker = (AbstractTracker) (getInstance != null ? getInstance.invoke(null) : cls.newInstance());
                } catch (Exception e) {
                    throw new RuntimeException("Tracker could not be instantiated: " + trackerClass, e);
                }
            } else {
                sTracker = new AbstractTracker() {
                    @Override
                    public void applicationStarted(boolean firstStartForApp, StartingMethods startingMethod, boolean firstStartForThisVersion) {
                        L.d(TAG, "applicationStarted " + startingMethod);
                    }

                    @Override
                    public void applicationStopped(long durationOfApplicationSession) {
                        L.d(TAG, "applicationStopped after " + durationOfApplicationSession + " ms");
                    }
                };
            }
        }
        return sTracker;
    }
}
