package com.velrotor.reader.utilities;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

public class TrackingUtilities {

    private static AbstractTracker sTracker;

    /**
     * The tracker named in tracker_class, loaded by reflection through its static getInstance().
     * A named class that does not load throws.
     */
    public static synchronized AbstractTracker getTracker() {
        if (sTracker == null) {
            String trackerClass = Application.getVR().getString(R.string.tracker_class);
            try {
                sTracker = (AbstractTracker) Class.forName(trackerClass).getMethod("getInstance").invoke(null);
            } catch (Exception e) {
                throw new RuntimeException("Tracker could not be instantiated: " + trackerClass, e);
            }
        }
        return sTracker;
    }
}
