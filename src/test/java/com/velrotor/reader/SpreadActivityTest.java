/*
 * Opens SpreadActivity on catalogs stored with page images drawn on the spot. It checks the page
 * view, the placeholder for a page without a file, and the page bar gallery with its section
 * grouping and taps. The package-level storeCatalog and idle helpers are also used by
 * CatalogDeleteTest. Each action that starts UI work is followed by idling the main looper for a
 * set time, so posted work and timed steps finish before the asserts run.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.fragments.PageBarFragment;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.SpreadHelper;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.ImageContainerGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a stored catalog with the page bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpreadActivityTest {

    /** Stores a catalog row with the given sections and page files for the pages listed (all when none). */
    static Catalog storeCatalog(String customer, int number, int version, int pages, String folder, int... withFiles) throws Exception {
        Catalog catalog = new Catalog(-1, customer, "2026-03-14 05:00:00", "2026-03-14", number, pages, version, 0,
                1420, 1024, "Morning", folder, false, false, "", null, "Morning");
        DatabaseHelper.getDatabaseHelper().insertCatalog(catalog);
        for (int page = 1; page <= pages; page++) {
            // binarySearch needs withFiles in ascending order. An empty array gives every page a
            // file, and a value such as 0 that matches no page leaves all pages without one.
            if (withFiles.length == 0 || Arrays.binarySearch(withFiles, page) >= 0) {
                // A 102x142 JPEG per page, filled with an opaque colour that changes with the page
                // number, so the pages differ.
                Bitmap bitmap = Bitmap.createBitmap(102, 142, Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawColor(0xFF000000 | (page * 0x302010));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                // Written through Storage at the path the catalog derives for the page, for
                // example vr/201/1/page_3.jpg in CatalogDeleteTest.
                Storage.getInstance().writeFile(new ByteArrayInputStream(out.toByteArray()), catalog.getLocalFileLocation(FileType.PAGE, page));
            }
        }
        return catalog;
    }

    static SpreadActivity open(Catalog catalog, int page) {
        // Goes through startSpreadOnPage from a plain activity and replays the intent it recorded,
        // so the spread receives the extras the app builds.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SpreadActivity.startSpreadOnPage(from, catalog, page, null);
        SpreadActivity activity = Robolectric.buildActivity(SpreadActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // 200 ms of looper time for the first page to load before callers assert.
        idle(200);
        return activity;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static PageBarFragment bar(SpreadActivity activity) {
        return (PageBarFragment) activity.getFragmentManager().findFragmentById(R.id.page_bar_container);
    }

    static ImageContainerGallery showBar(SpreadActivity activity) {
        // Clicking the page shows the bar while it is hidden; the following second of looper time
        // lets it finish appearing.
        activity.findViewById(R.id.spread_page).performClick();
        idle(1000);
        return (ImageContainerGallery) activity.findViewById(R.id.pages);
    }

    @Test
    public void showsStoredPageAndBarAndThumbnailTapChangesPage() throws Exception {
        Catalog catalog = storeCatalog("vr", 101, 1, 5, "morning", 1, 2, 4, 5);
        SpreadActivity activity = open(catalog, 2);
        assertNotNull(((ImageView) activity.findViewById(R.id.spread_page)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.spread_page_placeholder).getVisibility());
        // The bar container has zero height until the bar is shown.
        assertEquals(0, activity.findViewById(R.id.page_bar_container).getHeight());

        ImageContainerGallery gallery = showBar(activity);
        assertTrue(bar(activity).isShowing());
        assertTrue(activity.findViewById(R.id.page_bar_container).getHeight() > 0);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        // getChildAt counts only visible children, so the adapter position is offset by the first
        // visible one.
        View first = gallery.getChildAt(0 - gallery.getFirstVisiblePosition());
        assertNotNull(((ImageView) first.findViewById(R.id.page_bar_view_item_image)).getDrawable());

        // Tapping the first thumbnail goes to page 1 and hides the bar again.
        gallery.performItemClick(first, 0, 0);
        idle(1000);
        assertEquals(1, activity.getCurrentPageNumber());
        assertFalse(bar(activity).isShowing());
        assertEquals(View.GONE, gallery.getVisibility());
        assertEquals(0, activity.findViewById(R.id.page_bar_container).getHeight());

        // Page 3 has no file: a plain placeholder names it.
        assertTrue(activity.goToPage(3));
        TextView placeholder = (TextView) activity.findViewById(R.id.spread_page_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals("Page 3", placeholder.getText().toString());
        // There is no page 6 in a five-page catalog, so goToPage refuses it.
        assertFalse(activity.goToPage(6));
    }

    @Test
    public void barGroupsSectionPagesSelectsCurrentPageAndSpreadHelperAgrees() throws Exception {
        Catalog catalog = storeCatalog("vr", 102, 1, 9, "morning");
        // Sections News 1-6 and Sport 7-9.
        DatabaseHelper.getDatabaseHelper().insertSections(catalog, Arrays.asList(new Section("News", 1, 6), new Section("Sport", 7, 9)));
        SpreadActivity activity = open(catalog, 5);
        ImageContainerGallery gallery = showBar(activity);

        // The first page of each section stands alone and the following pages pair up inside that
        // section. News gives 1, 2-3, 4-5, 6 and Sport gives 7, 8-9, so no pair spans two
        // sections.
        int[][] expected = {{1}, {2, 3}, {4, 5}, {6}, {7}, {8, 9}};
        assertEquals(expected.length, gallery.getAdapter().getCount());
        List<Section> sections = DatabaseHelper.getDatabaseHelper().getSections(catalog);
        SpreadHelper spreadHelper = new SpreadHelper(sections, null);
        // Forced landscape makes SpreadHelper pair the pages. Each page must map to the index of
        // its bar item.
        spreadHelper.setForceLandscape(true);
        for (int i = 0; i < expected.length; i++) {
            PageImageContainer item = (PageImageContainer) gallery.getAdapter().getItem(i);
            assertTrue(Arrays.equals(expected[i], item.getPageNumber()));
            for (int page : item.getPageNumber()) {
                assertEquals(i, spreadHelper.getSpreadForPage(page));
            }
        }
        // Page 5 is in the third item (4+5).
        assertEquals(2, gallery.getSelectedItemPosition());
    }

    @Test
    public void tapOnEitherHalfOfAPairOpensThatPage() throws Exception {
        SpreadActivity activity = open(storeCatalog("vr", 103, 1, 5, "morning"), 1);
        // A tap hides the bar, so each round shows it again first.
        for (int half = 0; half < 2; half++) {
            ImageContainerGallery gallery = showBar(activity);
            // Item 1 is the pair 2-3. A tap on its left quarter opens page 2 and a tap on its
            // right quarter opens page 3.
            View pair = gallery.getChildAt(1 - gallery.getFirstVisiblePosition());
            float x = pair.getLeft() + pair.getWidth() * (half == 0 ? 0.25f : 0.75f);
            tap(gallery, x, pair.getTop() + pair.getHeight() / 2f);
            assertEquals(2 + half, activity.getCurrentPageNumber());
        }
    }

    static void tap(View view, float x, float y) {
        // A down and an up at the same point, 50 ms apart, make a tap. The idle afterwards lets
        // the page change and the hiding of the bar run.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }
}
