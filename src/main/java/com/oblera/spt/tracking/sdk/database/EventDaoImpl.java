/*
 * Stores and reads tracking events through EventDatabaseAdapter, wrapping each operation in
 * doSafe. doSafe takes a class-wide fair lock, opens the database, runs one DaoCommand, then
 * closes the database and releases the lock. Lock timeouts, interrupts, open failures and
 * SQLException all become failed DaoResults. Events are saved as Gson JSON and read back as
 * EventRow objects; rows whose JSON cannot be parsed are left out.
 */
package com.oblera.spt.tracking.sdk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.oblera.spt.tracking.sdk.log.SPTLog;
import com.oblera.spt.tracking.sdk.models.SPTEvent;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class EventDaoImpl implements EventDao {
    public static final String TAG = EventDaoImpl.class.getSimpleName();

    /**
     * Static, so all instances in the process serialize their database access through one lock.
     * Fairness hands the lock to waiting threads in arrival order.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    private EventDatabaseAdapter databaseAdapter;
    private Gson gson;

    public EventDaoImpl(Context context) {
        databaseAdapter = new EventDatabaseAdapter(context);
        gson = new Gson();
    }

    @Override
    public DaoResult<Long> save(final SPTEvent event) {
        return doSafe(new DaoCommand<Long>() {
            @Override
            public DaoResult<Long> perform(EventDatabaseAdapter databaseAdapter) {
                return new DaoResult<Long>(databaseAdapter.storeEvent(event));
            }
        });
    }

    @Override
    @NonNull
    public DaoResult<Queue<EventRow>> findAll() {
        return doSafe(new DaoCommand<Queue<EventRow>>() {
            @Override
            public DaoResult<Queue<EventRow>> perform(EventDatabaseAdapter databaseAdapter) {
                Cursor cursor = null;
                // The cursor is closed in this finally, after the queue is built and before doSafe
                // closes the database.
                try {
                    cursor = databaseAdapter.findAllEvents();
                    return new DaoResult<Queue<EventRow>>(extractEvents(cursor));
                } finally {
                    close(cursor);
                }
            }
        });
    }

    /**
     * Rows that fail to deserialize are skipped, so the queue can be shorter than the table, and
     * those rows stay stored.
     */
    private Queue<EventRow> extractEvents(Cursor cursor) {
        final Queue<EventRow> eventQueue = new LinkedList<>();
        while (cursor.moveToNext()) {
            EventRow eventRow = extractEventRow(cursor);
            if (eventRow != null) {
                eventQueue.add(eventRow);
            }
        }
        return eventQueue;
    }

    @Override
    @Nullable
    public DaoResult<EventRow> findById(final long id) {
        return doSafe(new DaoCommand<EventRow>() {
            @Override
            public DaoResult<EventRow> perform(EventDatabaseAdapter databaseAdapter) {
                Cursor cursor = null;
                try {
                    cursor = databaseAdapter.findById(id);
                    // A missing row yields a failed result with NoSuchElementException. A matching
                    // row with unparsable JSON yields a successful result whose value is null.
                    if (cursor != null && cursor.moveToNext()) {
                        return new DaoResult<>(extractEventRow(cursor));
                    } else {
                        return new DaoResult<EventRow>(new NoSuchElementException());
                    }
                } finally {
                    close(cursor);
                }
            }
        });
    }

    private DaoResult<Queue<EventRow>> findById(Cursor cursor) {
        final Queue<EventRow> eventQueue = new LinkedList<>();
        while (cursor.moveToNext()) {
            EventRow eventRow = extractEventRow(cursor);
            if (eventRow != null) {
                eventQueue.add(eventRow);
            }
        }
        return new DaoResult<>(eventQueue);
    }

    @Nullable
    private EventRow extractEventRow(Cursor cursor) {
        // Id and retry count are read as strings and parsed. A null or non-numeric value throws
        // NumberFormatException, which doSafe does not convert, since it is not an SQLException.
        long id = Long.valueOf(cursor.getString(cursor.getColumnIndex(EventDatabaseAdapter.COLUMN_PRIMARY_KEY)));
        String jsonSptEvent = cursor.getString(cursor.getColumnIndex(EventDatabaseAdapter.COLUMN_EVENT));
        int retryCount = Integer.valueOf(cursor.getString(cursor.getColumnIndex(EventDatabaseAdapter.COLUMN_RETRY_COUNT)));
        EventRow eventRow = null;
        try {
            SPTEvent sptEvent = gson.fromJson(jsonSptEvent, SPTEvent.class);
            eventRow = new EventRow(id, sptEvent, retryCount);
        } catch (JsonSyntaxException e) {
            SPTLog.d(TAG, "Exception trying to deserialize jsonSptEvent: " + e.getMessage());
        }
        return eventRow;
    }

    @Override
    public DaoResult<Boolean> updateRetryCount(final long id, final int retryCount) {
        return doSafe(new DaoCommand<Boolean>() {
            @Override
            public DaoResult<Boolean> perform(EventDatabaseAdapter databaseAdapter) {
                return new DaoResult<>(databaseAdapter.updateRetryCount(id, retryCount));
            }
        });
    }

    @Override
    public DaoResult<Boolean> delete(final long id) {
        return doSafe(new DaoCommand<Boolean>() {
            @Override
            public DaoResult<Boolean> perform(EventDatabaseAdapter databaseAdapter) {
                return new DaoResult<>(databaseAdapter.deleteById(id));
            }
        });
    }

    @Override
    public DaoResult<Integer> deleteAll() {
        return doSafe(new DaoCommand<Integer>() {
            @Override
            public DaoResult<Integer> perform(EventDatabaseAdapter databaseAdapter) {
                return new DaoResult<>(databaseAdapter.deleteAllEvents());
            }
        });
    }

    @Override
    public DaoResult<Integer> truncate(final int max) {
        return doSafe(new DaoCommand<Integer>() {
            @Override
            public DaoResult<Integer> perform(EventDatabaseAdapter databaseAdapter) {
                return new DaoResult<>(databaseAdapter.truncate(max));
            }
        });
    }

    @Override
    public boolean isEmpty() {
        DaoResult<Boolean> result = doSafe(new DaoCommand<Boolean>() {
            @Override
            public DaoResult<Boolean> perform(EventDatabaseAdapter databaseAdapter) {
                return new DaoResult<>(databaseAdapter.isEmpty());
            }
        });

        // A failed check counts as empty, so when the lock or the database cannot be obtained,
        // callers see no pending events.
        return !result.isSuccess() || result.getValue();
    }

    @Override
    public DaoResult<Long> eventCount() {
        return doSafe(new DaoCommand<Long>() {
            @Override
            public DaoResult<Long> perform(EventDatabaseAdapter databaseAdapter) {
                return new DaoResult<>(databaseAdapter.count());
            }
        });
    }

    /**
     * Waits at most 10 seconds for the lock. The adapter is closed after every command, so each
     * operation reopens the database. Exceptions other than SQLException and InterruptedException
     * reach the caller, though the finally blocks still close the database and release the lock.
     */
    public <T> DaoResult<T> doSafe(DaoCommand<T> command) {
        try {
            if (lock.tryLock(10, TimeUnit.SECONDS)) {
                try {
                    if (databaseAdapter.open()) {
                        return command.perform(databaseAdapter);
                    } else {
                        return new DaoResult<>(new IllegalStateException("Unable to open database"));
                    }
                } catch (SQLException e) {
                    return new DaoResult<>(e);
                } finally {
                    databaseAdapter.close();
                }
            } else {
                return new DaoResult<>(new IllegalStateException("Unable to acquire lock"));
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting produces the same failure as a timeout.
            return new DaoResult<>(new IllegalStateException("Unable to acquire lock"));
        } finally {
            // Unlocks only when this thread holds the lock, because the timeout and interrupt
            // paths arrive here without acquiring it.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    private void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
