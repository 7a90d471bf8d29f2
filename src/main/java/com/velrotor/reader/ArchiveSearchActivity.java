/*
 * Runs a paged archive search and opens hits. The button calls search, which resets paging state
 * and the adapter, then loadNextPage starts a SearchTask. That task fetches and parses one page
 * off the main thread, and onPageLoaded appends it and updates mHasMore and mNextStart. The scroll
 * listener then asks for the next page near the list's end. mSearchTask is the shared guard: while
 * it is set, no further page is requested, and results from any other task are dropped. open and
 * the login/buy result path both hand a catalog and page to SpreadActivity.
 */
package com.velrotor.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * The launcher: searches the archive on the reader server and lists the hits page by page,
 * asking for the next page as the list nears its end.
 */
public class ArchiveSearchActivity extends BaseActivity {

    private static final String TAG = ArchiveSearchActivity.class.getSimpleName();
    /**
     * Request code checked in onActivityResult; a successful result carries the provisional
     * catalog to open.
     */
    public static final int REQUEST_LOGIN_BUY = 9001;
    /** Rows from the end of the list at which the next page is asked for. */
    private static final int LOAD_MORE_THRESHOLD = 3;

    private EditText mQueryField;
    private ProgressBar mSpinner;
    private RecyclerView mResultList;
    private LinearLayoutManager mLayoutManager;
    private ArchiveSearchAdapter mAdapter;
    /**
     * Holds the task while a page loads and is null otherwise. The scroll listener tests it so
     * only one page request runs at a time.
     */
    private SearchTask mSearchTask;
    private String mQuery;
    /**
     * Offset of the first hit of the next page, as the server reported it; reset to 0 by each new
     * search.
     */
    private int mNextStart;
    /**
     * False until a page reports more hits, and again after a failed page, which stops paging
     * until the next search.
     */
    private boolean mHasMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_search);
        mQueryField = (EditText) findViewById(R.id.archive_search_query);
        mSpinner = (ProgressBar) findViewById(R.id.archive_search_spinner);
        mResultList = (RecyclerView) findViewById(R.id.archive_search_results);
        mLayoutManager = new LinearLayoutManager(this);
        mResultList.setLayoutManager(mLayoutManager);
        mAdapter = new ArchiveSearchAdapter(this);
        mResultList.setAdapter(mAdapter);
        mResultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Also called after a layout that changed the visible rows.
                if (mHasMore && mSearchTask == null
                        && mLayoutManager.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 1 - LOAD_MORE_THRESHOLD) {
                    // Example: with 20 rows and a threshold of 3, the next page is asked for once
                    // index 16 is the last visible row (20 - 1 - 3 = 16).
                    loadNextPage();
                }
            }
        });
        findViewById(R.id.archive_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(mQueryField.getText().toString());
            }
        });
    }

    /**
     * Starts a new search; the hits of an earlier one are dropped. An empty query leaves an empty list.
     */
    private void search(String query) {
        // Cancelling and clearing the field keeps a page of the previous query from reaching the
        // adapter.
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        mQuery = query.trim();
        mNextStart = 0;
        mHasMore = false;
        // A new adapter rather than a cleared one, so the old query's rows and end-of-list state
        // go together.
        mAdapter = new ArchiveSearchAdapter(this);
        mResultList.setAdapter(mAdapter);
        // The spinner is hidden first so an empty query leaves it off, and shown again only when a
        // page will load.
        setSpinnerState(false);
        if (mQuery.length() > 0) {
            setSpinnerState(true);
            loadNextPage();
        }
    }

    private void loadNextPage() {
        // The task copies mQuery and mNextStart now, so later changes to them do not affect it.
        mSearchTask = new SearchTask(mQuery, mNextStart);
        // THREAD_POOL_EXECUTOR lets the search run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onPageLoaded(SearchTask task, ArchiveSearchResultSet resultSet) {
        // Drops the result of any task that is no longer the current one, e.g. one that a newer
        // search replaced.
        if (task != mSearchTask) {
            return;
        }
        mSearchTask = null;
        setSpinnerState(false);
        if (resultSet == null) {
            // A failed page stops further paging for this query; scrolling will not retry it.
            mHasMore = false;
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        } else {
            resultSet.setQuery(task.mTaskQuery);
            mAdapter.addSearchResultSet(resultSet);
            mHasMore = resultSet.hasMore();
            mNextStart = resultSet.getNextStart();
        }
        // Runs on both paths, so the list shows its end after the last page and after a failure.
        mAdapter.setEndOfListReached(!mHasMore);
    }

    public void setSpinnerState(boolean spinning) {
        mSpinner.setVisibility(spinning ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens a provisional catalog on a page: stores it as a catalog unless one is given or
     * already stored, then starts the spread.
     *
     * @param catalog the stored catalog of the provisional, or null to look it up
     */
    public void open(Provisional provisional, Catalog catalog, int page, SearchResultSet searchResultSet) {
        // With no catalog given, it is looked up by customer and catalog id. If none is stored,
        // the provisional is converted and inserted so that later opens find it.
        if (catalog == null) {
            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(this);
            catalog = databaseHelper.getCatalog(provisional.getCustomer(), provisional.getCatalog());
            if (catalog == null) {
                catalog = provisional.toCatalog();
                databaseHelper.insertCatalog(catalog);
            }
        }
        setSpinnerState(false);
        SpreadActivity.startSpreadOnPage(this, catalog, page, searchResultSet);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hidden for every result, whatever the request code.
        setSpinnerState(false);
        if (requestCode == REQUEST_LOGIN_BUY && resultCode == RESULT_OK && data != null) {
            Provisional provisional = (Provisional) data.getSerializableExtra("catalog_id_key");
            if (provisional != null) {
                // The page defaults to 1 when the result has none; the search result set may be
                // null.
                open(provisional, null, data.getIntExtra(SpreadActivity.EXTRA_PAGE, 1),
                        (SearchResultSet) data.getSerializableExtra(SpreadActivity.EXTRA_SEARCH_RESULT_SET));
            }
        }
    }

    /**
     * Fetches one page of hits; delivers null when the server could not be asked or answered
     * something unreadable.
     */
    private class SearchTask extends AsyncTask<Void, Void, ArchiveSearchResultSet> {
        private final String mTaskQuery;
        private final int mStart;

        SearchTask(String query, int start) {
            mTaskQuery = query;
            mStart = start;
        }

        @Override
        protected ArchiveSearchResultSet doInBackground(Void... params) {
            // The page size comes from resources and is also handed to the result set.
            int rows = getResources().getInteger(R.integer.archive_search_rows);
            // Fills the url_archive_search format in order: encoded customer prefix, encoded
            // query, start offset, page size.
            String url = getString(R.string.url_archive_search, Uri.encode(StringHelper.getCustomerPrefix()),
                    Uri.encode(mTaskQuery), mStart, rows);
            Response response = null;
            try {
                response = URLHelper.getHttpResponse(url);
                JSONObject json = new JSONObject(response.body().string());
                // results, start, total and each hit's customer, catalog and page are required: a
                // missing one throws JSONException, and the whole page becomes null. optString
                // gives "" for a missing edition, published or snippet, while thumb falls back to
                // null.
                JSONArray hits = json.getJSONArray("results");
                List<ArchiveSearchResult> results = new ArrayList<>();
                for (int i = 0; i < hits.length(); i++) {
                    JSONObject hit = hits.getJSONObject(i);
                    results.add(new ArchiveSearchResult(hit.getString("customer"), hit.getInt("catalog"), hit.getInt("page"),
                            hit.optString("edition"), hit.optString("published"), hit.optString("snippet"),
                            hit.optString("thumb", null)));
                }
                return new ArchiveSearchResultSet(json.getInt("start"), json.getInt("total"), rows, results);
            } catch (IOException | JSONException ex) {
                L.e(TAG, "Archive search failed: " + ex.getMessage(), ex);
                return null;
            } finally {
                // Runs on success and failure alike, after the body has been read or the request
                // has failed.
                Utils.closeResponse(response);
            }
        }

        @Override
        protected void onPostExecute(ArchiveSearchResultSet resultSet) {
            // Runs on the main thread; the task passes itself so onPageLoaded can tell a stale
            // task from the current one.
            onPageLoaded(this, resultSet);
        }
    }
}
