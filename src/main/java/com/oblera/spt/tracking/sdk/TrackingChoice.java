package com.oblera.spt.tracking.sdk;

/**
 * The application's choice about tracking; UNKNOWN leaves the decision to the CIS server.
 */
public enum TrackingChoice {
    UNKNOWN,
    DO_NOT_TRACK,
    ALLOW_TRACKING
}
