/*
 * Opens the reader's SQLite database through one shared helper and maps catalog rows, their
 * sections and their categories to model objects and back. getDatabaseHelper hands out the helper.
 * The query methods read through a cursor closed in a finally block, and writes that touch several
 * rows run in one transaction. Sections and categories are tied to a catalog only by its database
 * id, so a catalog must have been stored with insertCatalog, which sets that id, before its
 * sections are written or its data deleted.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reader's database: stored catalogs with their sections and categories.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "reader.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The child tables carry no key of their own; their rows are found, replaced and deleted by
     * the catalog id column alone.
     */
    private static final String SECTIONS_CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS sections ("
            + Catalog.CATALOG_ID + " INTEGER NOT NULL, title VARCHAR(40), firstPage INT, lastPage INT);";
    private static final String CATEGORIES_CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS categories ("
            + Catalog.CATALOG_ID + " INTEGER NOT NULL, name VARCHAR(40), page INT);";

    /**
     * Selection shared by the child-table methods; its one argument is the catalog's database id
     * as a string.
     */
    private static final String BY_ID = Catalog.CATALOG_ID + " = ?";

    private static DatabaseHelper sInstance;

    private final Context mContext;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public static DatabaseHelper getDatabaseHelper() {
        return getDatabaseHelper(Application.getAppContext());
    }

    /**
     * One helper, kept open, for the application context; a new application context (a new
     * process under test) closes the old one.
     */
    public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity: the helper is rebuilt only when a different application context
        // object arrives.
        if (sInstance == null || sInstance.mContext != appContext) {
            if (sInstance != null) {
                // The old helper's open database is closed before a new helper replaces it.
                sInstance.close();
            }
            sInstance = new DatabaseHelper(appContext);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Catalog.CATALOG_CREATE_TABLE_SQL);
        db.execSQL(SECTIONS_CREATE_TABLE_SQL);
        db.execSQL(CATEGORIES_CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The sections and categories statements use IF NOT EXISTS, so rerunning onCreate leaves
        // those tables and their rows as they are.
        onCreate(db);
    }

    /**
     * Catalogs matching the where clause (null for all), in orderBy order, at most limit rows
     * (null for no limit).
     */
    public List<Catalog> getCatalogs(String limit, String orderBy, String where) {
        return queryCatalogs(where, null, orderBy, limit);
    }

    public Catalog getCatalog(String customer, int catalog) {
        List<Catalog> catalogs = queryCatalogs("customer = ? AND catalog = ?",
                new String[]{customer, String.valueOf(catalog)}, null, "1");
        // The limit of 1 keeps at most one row; null when no stored catalog has that customer and
        // number.
        return catalogs.isEmpty() ? null : catalogs.get(0);
    }

    private List<Catalog> queryCatalogs(String where, String[] args, String orderBy, String limit) {
        List<Catalog> catalogs = new ArrayList<>();
        // A null column list reads every column, which the constructor call below looks up by
        // name.
        Cursor c = getReadableDatabase().query("catalogs", null, where, args, null, null, orderBy, limit);
        try {
            while (c.moveToNext()) {
                // Columns are found with getColumnIndexOrThrow, so a missing column throws instead
                // of reading the wrong one. The archive flag is true only for the exact type text
                // archive, and the auto-delete flag only for the value 1.
                catalogs.add(new Catalog(
                        c.getLong(c.getColumnIndexOrThrow(Catalog.CATALOG_ID)),
                        string(c, "customer"), string(c, "generated"), string(c, "published"),
                        integer(c, "catalog"), integer(c, "pages"), integer(c, "version"), integer(c, "bytes"),
                        integer(c, "height"), integer(c, "width"), string(c, "title"), string(c, "folderID"),
                        "archive".equals(string(c, "type")), integer(c, Catalog.AUTO_DELETE_PREVENTION) == 1,
                        string(c, Catalog.BOOKMARK), string(c, "partialcontent"), string(c, "edition")));
            }
        } finally {
            c.close();
        }
        return catalogs;
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static int integer(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    /**
     * Inserts the catalog, or updates the stored row of the same customer and number; sets and
     * returns its database id.
     */
    public long insertCatalog(Catalog catalog) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = catalog.getInsertValues();
        // CONFLICT_IGNORE makes the insert return -1 instead of throwing when the row clashes with
        // a stored one.
        long id = db.insertWithOnConflict("catalogs", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) {
            String[] args = {catalog.getCustomer(), String.valueOf(catalog.getCatalog())};
            // On a clash, the stored row with the same customer and number gets the new values and
            // is read back for its id. If it cannot be found, the id stays -1, and that -1 is
            // still written into the catalog.
            db.update("catalogs", values, "customer = ? AND catalog = ?", args);
            Catalog stored = getCatalog(catalog.getCustomer(), catalog.getCatalog());
            id = stored != null ? stored.getDatabaseID() : -1;
        }
        catalog.setCatalogID(id);
        return id;
    }

    /**
     * Replaces the sections stored for the catalog.
     */
    public void insertSections(Catalog catalog, List<Section> sections) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(catalog.getDatabaseID())};
        // The delete and the inserts commit together: if an insert throws, the transaction is
        // never marked successful and the old sections remain.
        db.beginTransaction();
        try {
            db.delete("sections", BY_ID, args);
            for (Section section : sections) {
                ContentValues values = new ContentValues();
                values.put(Catalog.CATALOG_ID, catalog.getDatabaseID());
                values.put("title", section.getTitle());
                values.put("firstPage", section.getFirstPage());
                values.put("lastPage", section.getLastPage());
                db.insert("sections", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the catalog's row with its sections and categories; true when its row was there.
     */
    public boolean deleteCatalogAndData(Catalog catalog) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(catalog.getDatabaseID())};
        db.beginTransaction();
        try {
            // Child rows go first, inside the same transaction as the catalog row, so the three
            // deletes commit together or not at all.
            db.delete("sections", BY_ID, args);
            db.delete("categories", BY_ID, args);
            int rows = db.delete("catalogs", BY_ID, args);
            db.setTransactionSuccessful();
            // Returning inside try still runs endTransaction, which commits because the
            // transaction was marked successful just before.
            return rows > 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored sections by first page; without any, one section of all pages.
     */
    public List<Section> getSections(Catalog catalog) {
        List<Section> sections = new ArrayList<>();
        Cursor c = getReadableDatabase().query("sections", new String[]{"title", "firstPage", "lastPage"}, BY_ID,
                new String[]{String.valueOf(catalog.getDatabaseID())}, null, null, "firstPage");
        try {
            while (c.moveToNext()) {
                // Columns are read by position, matching the projection order title, firstPage,
                // lastPage.
                sections.add(new Section(c.getString(0), c.getInt(1), c.getInt(2)));
            }
        } finally {
            c.close();
        }
        // Example: a catalog of 24 pages with no stored sections yields one section, titled with
        // the catalog title, spanning pages 1 to 24. With zero pages, the empty list is returned.
        if (sections.isEmpty() && catalog.getPages() > 0) {
            return Collections.singletonList(new Section(catalog.getTitle(), 1, catalog.getPages()));
        }
        return sections;
    }

    /**
     * The catalog's categories by page, narrowed by the where clause when one is given.
     */
    public List<Category> getCategories(Catalog catalog, String where) {
        // A null or empty where adds nothing. Otherwise it is wrapped in parentheses so an OR
        // inside it stays limited to this catalog: page > 3 becomes the id test AND (page > 3).
        String selection = BY_ID + (where != null && where.length() > 0 ? " AND (" + where + ")" : "");
        List<Category> categories = new ArrayList<>();
        Cursor c = getReadableDatabase().query("categories", new String[]{"name", "page"}, selection,
                new String[]{String.valueOf(catalog.getDatabaseID())}, null, null, "page");
        try {
            while (c.moveToNext()) {
                categories.add(new Category(c.getString(0), c.getInt(1)));
            }
        } finally {
            c.close();
        }
        return categories;
    }
}
