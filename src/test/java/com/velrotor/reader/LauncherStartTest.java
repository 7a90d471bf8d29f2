/*
 * Resolves the package's launch intent from the manifest, checks that it names
 * ArchiveSearchActivity, then builds that activity from the same intent and requires its query
 * field, search button and results list to be shown.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The manifest's launcher activity comes up with its views. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void launcherComesUpWithItsViews() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ArchiveSearchActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(ArchiveSearchActivity.class, launch).setup().get();
        // isShown holds only if the view and all its ancestors are visible and attached to a
        // window.
        for (int id : new int[]{R.id.archive_search_query, R.id.archive_search_button, R.id.archive_search_results}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
