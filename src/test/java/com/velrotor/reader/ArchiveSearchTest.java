/*
 * Drives ArchiveSearchActivity under Robolectric against a StubServer on port 8089. Each test
 * types a query, clicks search and waits for the spinner to be hidden, then taps result cards and
 * checks the intent that is started. The search, tap and waitUntil helpers alternate main-looper
 * idling with short real sleeps, so results posted back to the main thread arrive before the
 * asserts run. The credentials set through User decide whether a hit opens directly or goes
 * through LoginBuyActivity first. The last two tests check the adapter itself: paging with a
 * loading row, and which result set each hit keeps.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.User;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search the archive from the launcher, tap each kind of hit; the adapter's rules. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchTest {

    /**
     * Rebuilt in setUp for every test, after the server has started.
     */
    private ArchiveSearchActivity activity;

    @Before
    public void setUp() throws Exception {
        // Up to 51 attempts 200 ms apart, about ten seconds in all, because the server stopped by
        // the previous test's tearDown may still hold the port; the BindException of the last
        // attempt is rethrown.
        for (int attempt = 0; ; attempt++) {      // the app's resources name port 8089
            try {
                StubServer.start(8089);
                break;
            } catch (BindException e) {
                if (attempt == 50) throw e;
                Thread.sleep(200);
            }
        }
        // Empty credentials are the default for every test; the tests that need a reader replace
        // them before they search.
        User.setCredentials("", "", "", "");
        activity = Robolectric.buildActivity(ArchiveSearchActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping here frees the port for the next test's retry loop.
        StubServer.stop();
    }

    @Test
    public void storedCatalogOpensOnTheHitsPageWithItsOwnHits() throws Exception {
        storeCatalog1003();
        search("harbour");   // 1003 p1 p3 p4, 1002 p3, 1001 p1 p2, 998 p1
        // Seven rows, one for each hit listed above.
        assertEquals(7, adapter().getItemCount());

        // Position 1 is 1003 p3 in that order. The stored catalog opens at that page and carries
        // only its own three hits, not those of the other catalogs.
        Intent spread = tap(1);
        assertEquals(SpreadActivity.class.getName(), spread.getComponent().getClassName());
        assertEquals(3, spread.getIntExtra(SpreadActivity.EXTRA_PAGE, 0));
        assertEquals(1003, ((Catalog) spread.getSerializableExtra(SpreadActivity.EXTRA_CATALOG)).getCatalog());
        assertHits(spread, "harbour", "1003/1", "1003/3", "1003/4");
    }

    @Test
    public void provisionalOpensWhenTheReaderMayReadIt() throws Exception {
        User.setCredentials("anna@example.com", "secret1", "", "");
        search("harbour");
        // Position 3 is 1002 p3. With these credentials it opens at once, and the catalog row is
        // written with the server's page count and name.
        Intent spread = tap(3);
        assertEquals(SpreadActivity.class.getName(), spread.getComponent().getClassName());
        assertEquals(3, spread.getIntExtra(SpreadActivity.EXTRA_PAGE, 0));
        assertHits(spread, "harbour", "1002/3");
        Catalog stored = DatabaseHelper.getDatabaseHelper(activity).getCatalog("velrotor", 1002);
        assertEquals(4, stored.getPages());
        assertEquals("Velrotor Daily", stored.getNameOfCatalog());
    }

    @Test
    public void refusedProvisionalGoesToLoginAndOpensAfterIt() throws Exception {
        User.setCredentials("bo@example.com", "hunter2", "", "");   // reads catalogs 1-500 only
        search("fire brigade");
        assertEquals(1, adapter().getItemCount());
        // The only hit starts LoginBuyActivity for a result instead of a spread, and nothing is
        // stored yet.
        tap(0);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, login.requestCode);
        assertEquals(LoginBuyActivity.class.getName(), login.intent.getComponent().getClassName());
        assertNull(DatabaseHelper.getDatabaseHelper(activity).getCatalog("velrotor", 1002));
        // Clearing the recorded starts makes the getNextStartedActivity call below return only
        // what the login result triggers.
        shadowOf(activity).clearNextStartedActivities();

        // RESULT_OK is returned with the login intent's own extras. The activity then opens 1002
        // on page 1 and stores it.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtras(login.intent));
        Intent spread = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpreadActivity.class.getName(), spread.getComponent().getClassName());
        assertEquals(1, spread.getIntExtra(SpreadActivity.EXTRA_PAGE, 0));
        assertNotNull(DatabaseHelper.getDatabaseHelper(activity).getCatalog("velrotor", 1002));
    }

    @Test
    public void withdrawnCatalogShowsNotFound() throws Exception {
        search("storm");
        assertEquals(1, adapter().getItemCount());
        tap(0);
        // A hit whose catalog cannot be found ends in a toast, no started activity, and a hidden
        // spinner.
        assertEquals("The publication could not be found.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.archive_search_spinner).getVisibility());
    }

    @Test
    public void loadingRowWhileHitsRemainThenNextPageNearTheEnd() throws Exception {
        search("zebra");
        // A query without hits leaves the adapter with no rows at all, not even a loading row.
        assertEquals(0, adapter().getItemCount());

        search("the");   // 15 hits, 10 a page
        // Ten hits plus one loading row of view type 1 at position 10, because five hits remain.
        assertEquals(11, adapter().getItemCount());
        assertEquals(1, adapter().getItemViewType(10));
        // Reaching the loading row fetches the next page. Fifteen rows means the last five hits
        // arrived and the loading row went away, so position 14 is a hit of type 0.
        list().scrollToPosition(10);
        waitUntil(() -> adapter().getItemCount() == 15);
        assertEquals(0, adapter().getItemViewType(14));
    }

    @Test
    public void hitKeepsItsFirstSetNarrowedToItsCatalog() throws Exception {
        storeCatalog1003();
        // An adapter filled by hand controls the sets exactly, and the end-of-list flag keeps a
        // loading row out of the count.
        ArchiveSearchAdapter adapter = new ArchiveSearchAdapter(activity);
        adapter.addSearchResultSet(set("harbour", hit(1003, 1), hit(1001, 1)));
        adapter.addSearchResultSet(set("bridge", hit(1003, 2), hit(1003, 1)));
        adapter.setEndOfListReached(true);
        list().setAdapter(adapter);
        // Four hits but three rows, because 1003/1 in the second set repeats an existing row and
        // is not added again.
        assertEquals(3, adapter.getItemCount());

        // Row 0 keeps its first set, harbour, narrowed to catalog 1003, so 1001/1 drops out.
        assertHits(tap(0), "harbour", "1003/1");
        shadowOf(activity).clearNextStartedActivities();
        // Row 2 carries bridge narrowed to 1003. That still includes 1003/1 in set order, even
        // though the row for 1003/1 belongs to harbour.
        assertHits(tap(2), "bridge", "1003/2", "1003/1");
    }

    /**
     * Stores catalog 1003 with five pages and a file for each page, so its hits count as a catalog
     * held on the device.
     */
    private void storeCatalog1003() throws Exception {
        Catalog catalog = new Catalog(-1, "velrotor", "2024-03-16T03:55:00", "2024-03-16", 1003, 5, 2, 0, 1420, 1024,
                "Velrotor Weekend 2024-03-16", "weekend", true, false, "", null, "Weekend Edition");
        DatabaseHelper.getDatabaseHelper(activity).insertCatalog(catalog);
        for (int page = 1; page <= 5; page++) {
            // Each file goes under the activity's files directory at the path the catalog derives
            // for that page.
            FileUtils.writeStringToFile(new File(activity.getFilesDir(), catalog.getLocalFileLocation(FileType.PAGE, page)),
                    "jpg", StandardCharsets.UTF_8);
        }
    }

    private static ArchiveSearchResult hit(int catalog, int page) {
        return new ArchiveSearchResult("velrotor", catalog, page, "Edition", "20240316", "snippet", null);
    }

    private static SearchResultSet set(String query, ArchiveSearchResult... hits) {
        SearchResultSet set = new SearchResultSet(Arrays.asList(hits));
        set.setQuery(query);
        return set;
    }

    private void search(String query) throws Exception {
        ((EditText) activity.findViewById(R.id.archive_search_query)).setText(query);
        activity.findViewById(R.id.archive_search_button).performClick();
        // A hidden spinner marks the end of the search, whatever its outcome.
        waitUntil(() -> activity.findViewById(R.id.archive_search_spinner).getVisibility() == View.GONE);
    }

    /** Taps the hit's card and waits until something came of it; returns the activity started, if any. */
    private Intent tap(int position) throws Exception {
        list().scrollToPosition(position);
        // RecyclerView binds only rows near the screen, so the test waits for the holder after
        // scrolling before it clicks.
        waitUntil(() -> list().findViewHolderForAdapterPosition(position) != null);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        // The wait ends when the spinner is hidden again or a for-result start, the login, has
        // been recorded.
        waitUntil(() -> activity.findViewById(R.id.archive_search_spinner).getVisibility() == View.GONE
                || shadowOf(activity).peekNextStartedActivityForResult() != null);
        // peek rather than get, so a later getNextStartedActivity still sees this start; null when
        // the tap started nothing.
        return shadowOf(activity).peekNextStartedActivity();
    }

    private static void assertHits(Intent spread, String query, String... hits) {
        SearchResultSet set = (SearchResultSet) spread.getSerializableExtra(SpreadActivity.EXTRA_SEARCH_RESULT_SET);
        List<String> got = new ArrayList<>();
        for (SearchResult r : set.getSearchResults()) {
            // Each hit becomes catalog/page, for example 1003/4, so the sets compare as ordered
            // strings.
            got.add(r.getCatalogNumber() + "/" + ((ArchiveSearchResult) r).getPage());
        }
        assertEquals(query, set.getQuery());
        assertEquals(Arrays.asList(hits), got);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.archive_search_results);
    }

    private ArchiveSearchAdapter adapter() {
        return (ArchiveSearchAdapter) list().getAdapter();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms of looper time plus a 25 ms real sleep, about five seconds of
        // wall time, so background threads can finish.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // One more idle after the condition holds lets work posted in the same step settle; the
        // assert fails the test if the condition never held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(condition.getAsBoolean());
    }
}
