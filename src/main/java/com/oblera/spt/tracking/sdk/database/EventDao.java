/*
 * Every operation except isEmpty returns its outcome wrapped in a DaoResult. Rows are addressed by
 * the long ids that findById, updateRetryCount and delete take.
 */
package com.oblera.spt.tracking.sdk.database;

import com.oblera.spt.tracking.sdk.models.SPTEvent;

import java.util.Queue;

/**
 * The stored event queue.
 */
public interface EventDao {

    DaoResult<Long> save(SPTEvent event);

    DaoResult<Queue<EventRow>> findAll();

    DaoResult<EventRow> findById(long id);

    DaoResult<Boolean> updateRetryCount(long id, int retryCount);

    DaoResult<Boolean> delete(long id);

    DaoResult<Integer> deleteAll();

    /**
     * Keeps the newest max rows.
     */
    DaoResult<Integer> truncate(int max);

    boolean isEmpty();

    DaoResult<Long> eventCount();
}
