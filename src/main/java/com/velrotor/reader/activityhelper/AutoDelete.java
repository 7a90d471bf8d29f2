/*
 * Runs once as a Runnable and reads the "auto_delete" preference as a number of days. When it is
 * set, it looks up catalogs that are fully downloaded, not starred and published more than that
 * many days ago, deletes each one through a new DownloadManager and reports each successful delete
 * to the tracker. When it is off and no suggestion has been shown yet, it counts the fully
 * downloaded, unstarred catalogs. If that count is above a configured threshold, it sets a
 * preference flag that asks for an auto-delete suggestion message.
 */
package com.velrotor.reader.activityhelper;

import android.content.res.Resources;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.util.List;

/**
 * Deletes downloaded catalogs older than the configured number of days.
 */
public class AutoDelete implements Runnable {
    private final static String TAG = AutoDelete.class.getSimpleName();
    @Override
    public void run() {

        // "0" is both the default and the off value, so an unset preference disables deletion.
        String days = ReaderPreferenceUtilities.getPreferencesString("auto_delete", "0");
        Resources vr = Application.getVR();
        DatabaseHelper dbh = DatabaseHelper.getDatabaseHelper();

        if (!"0".equals(days)) {
            L.i(TAG, vr.getString(R.string.log_info_auto_delete, "enabled", days));
            // The day count is placed directly into an SQLite DATETIME modifier, so "30" gives
            // published < DATETIME('now', '-30 day'); starred catalogs and partial downloads are
            // never selected.
            StringBuilder where = new StringBuilder();
            where.append(new StringBuilder("published < (SELECT DATETIME('now', '")
                    .append("-").append(days).append(" day')) AND star != 1 AND partialcontent")
                    .append(" = '").append(AbstractCatalogData.PartialContent.Full.name()).append("'")
            );

            List<Catalog> catalogs = dbh.getCatalogs(null, null, where.toString());

            for (Catalog catalog : catalogs) {
                L.i(TAG, vr.getString(R.string.log_info_auto_delete_catalog, catalog.getCatalog(), catalog.getPublished()));
                DownloadManager downloadManager = new DownloadManager();
                boolean successful = downloadManager.deleteDownload(catalog);

                // Only deletes that report success are tracked; a failed delete is skipped without
                // a retry or a log entry.
                if (successful) {
                    TrackingUtilities.getTracker().trackDeletePublication(catalog, true);
                }
            }
        } else {
            L.i(TAG, vr.getString(R.string.log_info_auto_delete, "disabled", days));
            final boolean suggestionMessageShown = ReaderPreferenceUtilities.getPreferenceBoolean(
                    "auto_delete_suggestion_message_shown", false);

            if (!suggestionMessageShown) {
                StringBuilder where = new StringBuilder();
                where.append("star != 1 AND partialcontent = '").append(AbstractCatalogData.PartialContent.Full.name()).append("'");

                List<Catalog> catalogsAutoDeleteNo = dbh.getCatalogs(null, null, where.toString());
                // The comparison is strictly greater, so a count equal to the configured threshold
                // does not set the flag.
                if (catalogsAutoDeleteNo.size() > Application.getVR().getInteger(R.integer.auto_delete_suggestion_message_catalog_count)) {
                   ReaderPreferenceUtilities.applyPreferenceValue("auto_delete_suggestion_display_message", true);
                }
            }
        }
    }
}
