package com.velrotor.reader.utilities;

import com.velrotor.reader.model.content.Catalog;

/**
 * What the app reports to a tracker. Start and stop are the tracker's own; the rest is logged
 * unless a tracker overrides it.
 */
public abstract class AbstractTracker {

    private static final String TAG = AbstractTracker.class.getSimpleName();

    /**
     * How the app came to the front: User for a launch, Resume for a return from the background.
     */
    public enum StartingMethods {
        User("User"),
        Resume("Resume");

        private final String text;

        StartingMethods(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public abstract void applicationStarted(boolean firstStartForApp, StartingMethods startingMethod, boolean firstStartForThisVersion);

    public abstract void applicationStopped(long durationOfApplicationSession);

    public void trackDeletePublication(Catalog catalog, boolean automatic) {
        L.i(TAG, "Deleted publication " + catalog.getCustomer() + "/" + catalog.getCatalog() + (automatic ? " (auto delete)" : ""));
    }
}
