package com.oblera.spt.tracking.sdk;

/**
 * Switches for SDK behaviour.
 */
public final class FeatureToggles {

    /**
     * When true, only the application's tracking choice counts and the CIS doTracking flag is
     * ignored.
     */
    public final boolean disregardCisOptoutState;

    public FeatureToggles(boolean disregardCisOptoutState) {
        this.disregardCisOptoutState = disregardCisOptoutState;
    }

    /**
     * The CIS opt-out state is respected.
     */
    public static FeatureToggles getDefault() {
        return new FeatureToggles(false);
    }
}
