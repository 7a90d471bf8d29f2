/*
 * Wraps the SQLite table that queues serialized tracking events; each row holds the event JSON, a
 * retry count and a creation time. The helper and open database are static, so every adapter
 * instance shares one connection. open() creates that connection lazily and close() closes it
 * through the helper. Callers must call open() before any query method, because those methods use
 * the shared database directly.
 */
package com.oblera.spt.tracking.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.oblera.spt.tracking.sdk.log.SPTLog;
import com.oblera.spt.tracking.sdk.models.SPTEvent;

public class EventDatabaseAdapter {
    private static final String TAG = EventDatabaseAdapter.class.getSimpleName();

    private static final String DATABASE_NAME = "TrackingDatabase";
    private static final String EVENT_TABLE = "Event";

    /**
     * Raising this version runs onUpgrade, which drops the table and every stored event.
     */
    private static final int DATABASE_VERSION = 2;

    public static final String COLUMN_PRIMARY_KEY = "_id";
    public static final String COLUMN_EVENT = "event";
    public static final String COLUMN_RETRY_COUNT = "retrycount";
    public static final String COLUMN_CREATED = "created";

    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + EVENT_TABLE
            + " ("
            + COLUMN_PRIMARY_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_EVENT + " TEXT,"
            + COLUMN_RETRY_COUNT + " INTEGER DEFAULT 0,"
            + COLUMN_CREATED + " DATETIME DEFAULT CURRENT_TIMESTAMP"
            + ");";

    private static final String DATABASE_WHERE_ID_EQUALS = COLUMN_PRIMARY_KEY + " = ?";

    /**
     * The where clause "1" matches every row, so delete returns the number of rows removed.
     */
    private static final String DATABASE_WHERE_ALL_ROWS = "1";

    private static final String DATABASE_EVENT_ROW_COUNT = "SELECT COUNT(*) FROM " + EVENT_TABLE;

    public static final String[] COLUMNS = {
            COLUMN_PRIMARY_KEY,
            COLUMN_EVENT,
            COLUMN_RETRY_COUNT,
            COLUMN_CREATED
    };

    /**
     * Shared by all instances, so one adapter's close() closes the database for every adapter.
     */
    private static EventDatabaseHelper databaseHelper;
    private static SQLiteDatabase sqliteDatabase;
    private final Context context;
    private static Gson gson = new Gson();

    public EventDatabaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Builds a new helper only when the shared database is missing or closed. getWritableDatabase
     * runs onCreate or onUpgrade as needed and may throw SQLException.
     */
    public boolean open() throws SQLException {
        if (!isOpened()) {
            databaseHelper = new EventDatabaseHelper(context);
            sqliteDatabase = databaseHelper.getWritableDatabase();
        }
        return isOpened();
    }

    private boolean isOpened() {
        return (databaseHelper != null
                && sqliteDatabase != null
                && sqliteDatabase.isOpen());
    }

    public void close() {
        if (databaseHelper != null) {
            databaseHelper.close();
        }
    }

    public long storeEvent(SPTEvent sptEvent) {
        SPTLog.d(TAG, "Storing event " + sptEvent);

        ContentValues eventValues = new ContentValues();
        eventValues.put(COLUMN_EVENT, gson.toJson(sptEvent));

        // Returns the new row id, or -1 when the insert fails. The retry count and creation time
        // come from the column defaults.
        return sqliteDatabase.insert(EVENT_TABLE, null, eventValues);
    }

    public boolean updateRetryCount(long id, int retryCount) {
        ContentValues eventValues = new ContentValues();
        eventValues.put(COLUMN_RETRY_COUNT, retryCount);

        // True only when exactly one row changed; a missing id gives false.
        return sqliteDatabase.update(EVENT_TABLE, eventValues, DATABASE_WHERE_ID_EQUALS, new String[]{String.valueOf(id)}) == 1;
    }

    public Cursor findAllEvents() {
        return sqliteDatabase.query(EVENT_TABLE, COLUMNS, null, null, null, null, null);
    }

    @Nullable
    public Cursor findById(long id) {
        return sqliteDatabase.query(EVENT_TABLE, COLUMNS, DATABASE_WHERE_ID_EQUALS, new String[]{String.valueOf(id)}, null, null, null);
    }

    public boolean deleteById(long id) {
        return sqliteDatabase.delete(EVENT_TABLE, DATABASE_WHERE_ID_EQUALS, new String[]{String.valueOf(id)}) == 1;
    }

    public int deleteAllEvents() {
        return sqliteDatabase.delete(EVENT_TABLE, DATABASE_WHERE_ALL_ROWS, null);
    }

    /**
     * Keeps the newest max rows, ordered by creation time and then ROWID. The ROWID breaks ties,
     * which are common because CURRENT_TIMESTAMP has one-second resolution. Example: five rows
     * with max 3 delete the two oldest and return 2. max 0 deletes every row, and a negative max
     * means no limit in SQLite, so nothing is deleted.
     */
    public int truncate(int max) {
        return sqliteDatabase.delete(EVENT_TABLE, "ROWID NOT IN ( " +
                "SELECT ROWID FROM " + EVENT_TABLE + " " +
                "ORDER BY " + COLUMN_CREATED + " DESC, ROWID DESC " +
                " LIMIT " + max + " " +
                ")", new String[0]);
    }

    public boolean isEmpty() {
        Cursor count = null;
        try {
            count = sqliteDatabase.rawQuery(DATABASE_EVENT_ROW_COUNT, null);
            // A null cursor, a result with no first row and a count of 0 are all treated as empty.
            return count == null || !count.moveToFirst() || count.getInt(0) == 0;
        } finally {
            if (count != null) {
                count.close();
            }
        }
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(sqliteDatabase, EVENT_TABLE);
    }

    private static class EventDatabaseHelper extends SQLiteOpenHelper {

        EventDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            SPTLog.d(TAG, DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            SPTLog.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            // Upgrades discard all queued events instead of migrating them.
            db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
            onCreate(db);
        }
    }
}
