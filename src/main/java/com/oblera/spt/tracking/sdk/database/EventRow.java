/*
 * Immutable snapshot of one stored event: its row id, the event and its retry count. No field can
 * be set after construction, so a changed retry count needs a new EventRow.
 */
package com.oblera.spt.tracking.sdk.database;

import com.oblera.spt.tracking.sdk.models.SPTEvent;

/**
 * One row of the event table.
 */
public class EventRow {
    private final long id;
    private final SPTEvent sptEvent;
    private final int retryCount;

    public EventRow(long id, SPTEvent sptEvent, int retryCount) {
        this.id = id;
        this.sptEvent = sptEvent;
        this.retryCount = retryCount;
    }

    public long getId() {
        return id;
    }

    public SPTEvent getSptEvent() {
        return sptEvent;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
