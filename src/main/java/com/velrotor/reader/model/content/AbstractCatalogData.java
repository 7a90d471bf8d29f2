/*
 * Holds the fields a catalog's data shares and turns them into file locations in Storage.
 * Instances are Serializable, so they can travel in intents. Files sit under
 * customer/catalog/version/, so each version of a catalog gets its own folder. checkPagesExists
 * walks pages 1..pages by the FileType.PAGE pattern, and subclasses supply getInsertValues for the
 * database row.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.Serializable;

/**
 * What a catalog (a stored issue) and a provisional (one on the server) share. Its files live in
 * Storage under customer/catalog/version/.
 */
public abstract class AbstractCatalogData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Full: every page is downloaded. Partial: only some are.
     */
    public enum PartialContent {
        Full,
        Partial
    }

    protected String customer;
    protected String generated;
    protected String published;
    protected int catalog;
    protected int pages;
    protected int version;
    protected int width;
    protected int height;
    protected int bytes;
    protected String folderID;
    protected boolean archive;
    protected String edition;
    /**
     * The constructor does not set title; subclasses assign it.
     */
    protected String title;

    public AbstractCatalogData(String customer, String generated, String published, int catalog, int pages, int version,
            int width, int height, int bytes, String folderID, boolean isArchive, String edition) {
        this.customer = customer;
        this.generated = generated;
        this.published = published;
        this.catalog = catalog;
        this.pages = pages;
        this.version = version;
        this.width = width;
        this.height = height;
        this.bytes = bytes;
        this.folderID = folderID;
        this.archive = isArchive;
        this.edition = edition;
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalog() {
        return catalog;
    }

    public String getPublished() {
        return published;
    }

    public int getPages() {
        return pages;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getTitle() {
        return title;
    }

    public String getFolderId() {
        return folderID;
    }

    /**
     * Relative to the Storage root, e.g. "vr/20150301/2/".
     */
    public String getFolderForCatalog() {
        // Because version is part of the path, a new version of the same catalog uses a fresh
        // folder and never reads the files of an older one.
        return customer + "/" + catalog + "/" + version + "/";
    }

    public String getInfoFilePath() {
        return getFolderForCatalog() + "info.json";
    }

    /**
     * True when the catalog has pages and every page file 1..pages is stored.
     */
    public boolean checkPagesExists() {
        // A page count of zero or less counts as not downloaded, rather than trivially complete.
        if (pages <= 0) {
            return false;
        }
        Storage storage = Storage.getInstance();
        for (int page = 1; page <= pages; page++) {
            // Each name is the PAGE string resource formatted with the page number. The loop stops
            // at the first missing page, so a 40-page catalog costs up to 40 existence checks.
            if (!storage.doesFileExists(getFolderForCatalog() + Application.getVR().getString(FileType.PAGE.getValue(), page))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Subclasses give the column values of the catalog's database row.
     */
    public abstract ContentValues getInsertValues();
}
