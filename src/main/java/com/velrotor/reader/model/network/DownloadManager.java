/*
 * Deletes a downloaded catalog by passing it to Catalog.deleteCatalog and returning that result.
 */
package com.velrotor.reader.model.network;

import com.velrotor.reader.model.content.Catalog;

/**
 * Removes downloaded catalogs.
 */
public class DownloadManager {

    public boolean deleteDownload(Catalog catalog) {
        return Catalog.deleteCatalog(catalog);
    }
}
