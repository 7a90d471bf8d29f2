/*
 * Shows archive search hits as clickable cards in a RecyclerView, with an optional trailing row
 * while more results load. Each hit is a key in an insertion-ordered map whose value is the result
 * set it arrived in, so list position n is simply the n-th key. Tapping a card starts a background
 * task that reads the catalog from the local database and, only when its pages are not all
 * present, fetches a provisional issue. On the main thread it then opens the spread viewer,
 * authenticates the user before opening the issue or routing to the login/buy screen, or shows a
 * not-found toast. Callers feed data through addSearchResultSet and switch the loading row with
 * setEndOfListReached.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.AspectImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A custom ArchiveSearchAdapter for RecyclerView
 * Usage: Creating an adapter with
 *  new ArchiveSearchAdapter(ArchiveSearchActivity);
 *  the data will be delivered by calling addSearchResultSet(search result set);
 */
public class ArchiveSearchAdapter extends RecyclerView.Adapter<ArchiveSearchAdapter.ArchiveSearchViewHolder> {

    private static final String TAG = ArchiveSearchAdapter.class.getSimpleName();
    private ArchiveSearchActivity mActivity;
    /**
     * Keys are individual hits in arrival order and values are the sets that delivered them. Hits
     * that compare equal are stored once, keeping the first set.
     */
    private LinkedHashMap<SearchResult, SearchResultSet> mSearchResults = new LinkedHashMap<>();
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int CARD_VIEW_WITH_CONTENT = 0;
    private final int LOADING_CONTENT = 1;
    /**
     * While true, getItemCount reports one extra row at the end for the loading layout.
     */
    private boolean mIsLoading = false;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ArchiveSearchViewHolder extends RecyclerView.ViewHolder {
        private AspectImageView mImageView;
        private TextView mTitle;
        private TextView mSnippet;
        private TextView mDate;
        private CardView mCardViewContent;

        public ArchiveSearchViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.archive_search_title);
            mDate = (TextView) itemView.findViewById(R.id.archive_search_date);
            mSnippet = (TextView) itemView.findViewById(R.id.archive_search_snippet_text);
            // The same holder class is built for the loading row, whose layout may lack these
            // views, so each lookup is null-checked before use.
            if (mSnippet != null) {
                mSnippet.setMaxLines(20);
            }
            mImageView = (AspectImageView) itemView.findViewById(R.id.archive_search_thumb_image);
            if (mImageView != null) {
                mImageView.setAspectRatio(1024, 1420);
            }
            mCardViewContent = (CardView) itemView.findViewById(R.id.archive_search_cardview);
            if (mCardViewContent != null) {
                mCardViewContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position can be NO_POSITION while an adapter change is still pending
                        // layout. The click is then ignored rather than resolving a wrong hit.
                        final int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // The spinner stays visible until onPostExecute hides it or hands off
                            // to authentication.
                            mActivity.setSpinnerState(true);
                            final ArchiveSearchResult result = (ArchiveSearchResult)getSearchResult(position);
                            final SearchResultSet searchResultSet = mSearchResults.get(result);
                            final String customer = result.getCustomer();
                            final int catalogNumber = result.getCatalogNumber();
                            final int page = result.getPage();
                            // The viewer receives only the hits from the clicked hit's catalog,
                            // not the whole search.
                            handleClick(v, customer, catalogNumber, page,
                                    getSearchArchiveSearchResultsForCatalog(searchResultSet, result));

                        }
                    }

                });
            }
        }
    }

    /**
     * Filters the clicked hit's originating set down to hits with the same catalog number and
     * equal customer, and copies the query onto the new set. For example, hits (A,5), (A,7) and
     * (A,5) with a click on (A,5) yield a set of two. Every matching hit is cast to
     * ArchiveSearchResult.
     */
    private ArchiveSearchResultSet getSearchArchiveSearchResultsForCatalog(SearchResultSet searchResultSetForCatalog, SearchResult result) {
        List<ArchiveSearchResult> searchResultsForCatalog = new ArrayList<>();

        for(SearchResult searchResult : searchResultSetForCatalog.getSearchResults()) {
            if((result.getCatalogNumber() == searchResult.getCatalogNumber()) && (result.getCustomer().equals(searchResult.getCustomer()))) {
                searchResultsForCatalog.add((ArchiveSearchResult) searchResult);
            }
        }
        ArchiveSearchResultSet catalogResultSet = new ArchiveSearchResultSet(-1, searchResultsForCatalog.size(), -1, searchResultsForCatalog);
        catalogResultSet.setQuery(searchResultSetForCatalog.getQuery());
        return catalogResultSet;
    }

    /**
     * Walks the keys in insertion order until the counter reaches pos, which is linear in the
     * position. Returns null when pos is past the last key, such as the loading row's index.
     */
    private SearchResult getSearchResult(int pos) {

        int i = 0;
        Iterator<SearchResult> it = mSearchResults.keySet().iterator();
        while( it.hasNext()){

            SearchResult key=it.next();
            if( i==pos )
            {
                return key;
            }
            i++;
        }
        return null;
    }



    private void handleClick(final View v, final String customer, final int catalogNumber, final int page, final SearchResultSet searchResultSet) {
        AsyncTask<Void, Void, Catalog> loadCatalogTask = new AsyncTask<Void, Void, Catalog>() {
            private Provisional mProvisional;
            public boolean mAllPagesExist;
            private SearchResultSet mSearchResultSet = searchResultSet;
            @Override
            protected Catalog doInBackground(Void... params) {
                // Runs off the main thread because it does a database read and possibly a
                // provisional fetch.
                DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
                Catalog catalog = databaseHelper.getCatalog(customer, catalogNumber);
                // A missing catalog counts as not having all pages, so the provisional path is
                // tried.
                mAllPagesExist = catalog != null && catalog.checkPagesExists();

                if (!mAllPagesExist) {
                    try {
                        // A failure is only logged and mProvisional stays null, which makes
                        // onPostExecute show the not-found toast.
                        mProvisional = Provisional.getProvisional(customer, catalogNumber);
                    } catch (Exception ex) {
                        L.e(TAG, ex.getMessage(), ex);
                    }
                }

                return catalog;
            }

            @Override
            protected void onPostExecute(Catalog catalog) {
                // Exactly one of three outcomes happens: open locally stored pages, authenticate
                // and open the provisional issue, or report not found.
                if (mAllPagesExist) {
                    SpreadActivity.startSpreadOnPage(mActivity, catalog, page, mSearchResultSet);
                    mActivity.setSpinnerState(false);
                } else if (mProvisional != null) {
                    // The spinner is not hidden on this branch; the authentication callback takes
                    // over what happens next.
                    AuthenticateUserResponse authenticateUserCallback
                            = new AuthenticateUserResponse(mActivity, mProvisional, page, mSearchResultSet);

                    new AuthenticateUser(customer, catalogNumber, User.getUsername(),
                            User.getPassword(), User.getSubscriptionNumber(), User.getVoucher(),
                            authenticateUserCallback)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // The message comes from a string resource that has the default publication
                    // term filled in.
                    String publication_not_found = ResourcesUtilities.getStringWithDefaultPublicationTerm(R.string.publication_not_found);
                    Toast.makeText(mActivity, publication_not_found, Toast.LENGTH_SHORT).show();
                    mActivity.setSpinnerState(false);
                }



            }
        };

        loadCatalogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public ArchiveSearchAdapter(ArchiveSearchActivity activity) {
        mActivity = activity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ArchiveSearchViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View v;
        ArchiveSearchViewHolder vh;
        switch(viewType){
            case LOADING_CONTENT:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.archive_search_loading_more_layout, parent, false);
                vh = new ArchiveSearchViewHolder(v);
                break ;
            case CARD_VIEW_WITH_CONTENT:
            default:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.archive_search_card_layout, parent, false);
                vh = new ArchiveSearchViewHolder(v);
                break;
        }
        return vh;
    }

    /**
     * Passing true hides the loading row and false shows it. The full notify also refreshes any
     * items added since the last notify.
     */
    public void setEndOfListReached(boolean reached) {
        mIsLoading = !reached;
        notifyDataSetChanged();
    }

        // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ArchiveSearchViewHolder holder, int itemPosition) {
        Context context = Application.getAppContext();
        // Loading rows need no binding; only content cards are filled in.
        switch (getItemViewType(itemPosition)) {
            case LOADING_CONTENT:
                break;
            case CARD_VIEW_WITH_CONTENT:
            default:
                // A null result, for a position past the stored keys, leaves the card unbound.
                ArchiveSearchResult searchResult = (ArchiveSearchResult)getSearchResult(itemPosition);
                if (searchResult != null) {
                    if (holder.mImageView != null) {
                        String thumb = searchResult.getThumb();
                        if (thumb != null) {
                            // Glide loads the thumbnail asynchronously. Clearing the drawable when
                            // there is no thumbnail stops a recycled card from showing the
                            // previous hit's image.
                            Glide.with(context).load(thumb).into(holder.mImageView);
                        } else {
                            holder.mImageView.setImageDrawable(null);
                        }
                    }
                    // The snippet text is parsed as HTML, so its markup is rendered rather than
                    // shown literally.
                    holder.mSnippet.setText(Html.fromHtml(searchResult.getSnippet().getSnippet()));
                    holder.mTitle.setText(searchResult.getEdition());
                    Resources resources = Application.getVR();
                    // The published value is formatted using a pattern and a locale, both taken
                    // from string resources.
                    final String formattedDate = DateHelper.convertYYYYMMDD2Format(searchResult.getPublished(), resources.getString(R.string.archive_search_date), resources.getString(R.string.custom_locale));
                    // The date line combines the localized page label with the formatted date
                    // through one format string.
                    holder.mDate.setText(
                            resources.getString(R.string.archive_search_date_page, resources.getString(R.string.page, searchResult.getPage()), formattedDate)
                    );

                }

                break;
        }
    }

    /**
     * Add new search result set to this adapter.
     *
     * @param searchResult A new SearchResultSet
     */
    public void addSearchResultSet(SearchResultSet searchResult) {
        // A null set is ignored. Hits already present keep their earlier set, and the RecyclerView
        // is not notified here.
        if (searchResult != null) {
            List<SearchResult> results = searchResult.getSearchResults();
            for (SearchResult sr : results) {
                if (!mSearchResults.containsKey(sr)) {
                    mSearchResults.put(sr, searchResult);
                }
            }
        }
    }

    /**
     * Static so it holds only the references passed in. It carries what is needed to open the
     * issue once authentication answers.
     */
    private static class AuthenticateUserResponse implements AuthenticateUser.AuthenticateUserResponse {

        private final Activity mActivity;
        private final Provisional mProvisional;
        private final int mPage;
        private final SearchResultSet mSearchResultSet;

        public AuthenticateUserResponse(Activity activity, Provisional provisional, int page, SearchResultSet searchResultSet) {
            mActivity = activity;
            mProvisional = provisional;
            mPage = page;
            mSearchResultSet = searchResultSet;
        }

        @Override
        public void onResponse(AuthenticateResponse response) {
            // A user is valid only when a response arrived and it reports no error.
            boolean validUser = (response != null && response.getError() == null);
            if (validUser) {
                ((ArchiveSearchActivity) mActivity).open(mProvisional,null, mPage, mSearchResultSet);
            } else {
                // On a failed or missing response, the login/buy screen is started for a result
                // under REQUEST_LOGIN_BUY.
                Intent intent = new Intent(mActivity, LoginBuyActivity.class);
                intent.putExtra("catalog_id_key", mProvisional);
                intent.putExtra(SpreadActivity.EXTRA_PAGE, mPage);
                intent.putExtra(SpreadActivity.EXTRA_SEARCH_RESULT_SET, mSearchResultSet);
                // Extras carry the provisional, start page and result set so the login/buy screen
                // can open the issue.
                mActivity.startActivityForResult(intent, ArchiveSearchActivity.REQUEST_LOGIN_BUY);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // With 10 stored hits and mIsLoading true, the count is 11; otherwise it is 10.
        return mIsLoading ? mSearchResults.size() + 1 : mSearchResults.size(); // Add one when loading
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 hits while loading, getItemCount is 11, so position 10 is the loading row and
        // positions 0 to 9 are cards.
        if (mIsLoading && position >= (getItemCount() - 1)) {
            return LOADING_CONTENT;
        }
        else {
            return CARD_VIEW_WITH_CONTENT;
        }
    }
}
