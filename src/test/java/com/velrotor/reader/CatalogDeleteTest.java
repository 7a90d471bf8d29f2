/*
 * Checks Catalog.deleteCatalog on catalogs written by SpreadActivityTest.storeCatalog. It looks at
 * the database row, the page files under Storage, a cached spread image, the article_status
 * preference entry and the template folder the catalogs share. Storage paths have the form
 * customer/number/version/file, for example vr/201/1/page_3.jpg. The removal of the template
 * folder is awaited by polling with sleeps and main-looper idling.
 */
package com.velrotor.reader;

import android.content.Context;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.storage.Storage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.velrotor.reader.SpreadActivityTest.idle;
import static com.velrotor.reader.SpreadActivityTest.storeCatalog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Catalog.deleteCatalog removes the rows, the files and, once unused, the template package. */
@RunWith(RobolectricTestRunner.class)
public class CatalogDeleteTest {

    /**
     * Resolves a path against the Storage root, which is also where storeCatalog writes its page
     * files.
     */
    private static File file(String path) {
        return Storage.getInstance().getFile(path);
    }

    @Test
    public void deleteCatalogRemovesRowAndFolder() throws Exception {
        Catalog catalog = storeCatalog("vr", 201, 1, 3, "morning");
        assertTrue(file("vr/201/1/page_3.jpg").exists());
        Context app = RuntimeEnvironment.getApplication();
        File cached = new File(app.getCacheDir(), "spreads/spread_1.png");
        FileUtils.writeStringToFile(cached, "x", "UTF-8");
        // Seeds a cached spread and a preference entry keyed by the catalog number, so the test
        // can show that the delete removes them too.
        app.getSharedPreferences("article_status", Context.MODE_PRIVATE).edit().putString("201", "1,2").commit();

        assertTrue(Catalog.deleteCatalog(catalog));
        assertNull(DatabaseHelper.getDatabaseHelper().getCatalog("vr", 201));
        assertFalse(file("vr/201").exists());
        assertFalse(cached.exists());
        assertFalse(app.getSharedPreferences("article_status", Context.MODE_PRIVATE).contains("201"));
    }

    @Test
    public void unstoredCatalogIsLeftAloneAndOtherVersionsKeepTheCatalogFolder() throws Exception {
        Catalog stored = storeCatalog("vr", 202, 2, 2, "morning");
        // Same customer and number as the stored catalog, but version 1 and never inserted.
        // Deleting it returns false and leaves vr/202/1 in place.
        Catalog unstored = new Catalog(-1, "vr", null, "2026-03-14", 202, 2, 1, 0, 0, 0, "Old", "morning",
                false, false, "", null, "Morning");
        assertTrue(file("vr/202/1").mkdirs());

        assertFalse(Catalog.deleteCatalog(unstored));
        assertTrue(file("vr/202/1").exists());

        assertTrue(Catalog.deleteCatalog(stored));
        assertFalse(file("vr/202/2").exists());
        // After version 2 is deleted only the version 1 folder is left, so vr/202 itself survives.
        assertEquals(1, Storage.getInstance().numberOfFilesInDirectory("vr/202"));
    }

    @Test
    public void templatePackageGoesWithTheLastCatalogOfItsFolder() throws Exception {
        // 0: rows without page files, so there is no folder to delete.
        Catalog first = storeCatalog("vr", 203, 1, 2, "evening", 0);
        Catalog last = storeCatalog("vr", 204, 1, 2, "evening", 0);
        assertTrue(file("templates/vr/evening").mkdirs());

        assertTrue(Catalog.deleteCatalog(first));
        // Sleeping and then idling gives any background removal time to run. The folder still
        // existing therefore shows that it stays while catalog 204 uses evening.
        Thread.sleep(300);
        idle(500);
        assertTrue(file("templates/vr/evening").exists());

        assertTrue(Catalog.deleteCatalog(last));
        // Polls up to 50 times, with 100 ms of sleep and 100 ms of looper time each, about five
        // seconds in all.
        for (int i = 0; i < 50 && file("templates/vr/evening").exists(); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertFalse(file("templates/vr/evening").exists());
    }
}
