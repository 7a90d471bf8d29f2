package com.oblera.spt.tracking.sdk.models;

/**
 * Kinds of tracked events.
 */
public enum EventType {
    VIEW,
    NOTIFICATION,
    LAUNCH
}
