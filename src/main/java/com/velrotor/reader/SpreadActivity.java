/*
 * Shows one page of a stored catalog as an image decoded from Storage and scaled toward the screen
 * width, or a text placeholder naming the page when no image can be decoded. startSpreadOnPage
 * packs the catalog, start page and search results into the intent. onCreate reads the catalog
 * back, attaches or recovers the page bar fragment, then opens the saved or requested page,
 * falling back to page 1. goToPage is the only method that assigns currentPage, and
 * onSaveInstanceState stores it so a recreated activity reopens the same page.
 */
package com.velrotor.reader;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.fragments.PageBarFragment;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.InputStream;

/**
 * Shows one page of a stored catalog, with the page bar at the bottom. A tap on the page shows or
 * hides the bar; a tap on a thumbnail in the bar goes to its page.
 */
public class SpreadActivity extends BaseActivity implements SpreadNavigationInterface {
    private static final String TAG = SpreadActivity.class.getSimpleName();

    /**
     * Read back in onCreate with getSerializableExtra, so whatever is put under this key must be
     * Serializable.
     */
    public static final String EXTRA_CATALOG = "com.velrotor.reader.catalog";
    public static final String EXTRA_PAGE = "com.velrotor.reader.action.PAGE_TO_OPEN_ON_START";
    public static final String EXTRA_SEARCH_RESULT_SET = "com.velrotor.reader.search_result_set";
    private static final String STATE_PAGE = "com.velrotor.reader.current_page";
    /**
     * Lets a recreated activity find the fragment the FragmentManager restored, instead of adding
     * a second page bar.
     */
    private static final String PAGE_BAR_TAG = "page_bar";

    private Catalog catalog;
    private int currentPage;
    private ImageView pageView;
    private TextView placeholderView;
    private PageBarFragment pageBarFragment;

    /**
     * Page numbers are 1-based. A page outside the catalog is not rejected here; onCreate then
     * falls back to page 1.
     */
    public static void startSpreadOnPage(Activity activity, Catalog catalog, int page, SearchResultSet searchResultSet) {
        Intent intent = new Intent(activity, SpreadActivity.class);
        intent.putExtra(EXTRA_CATALOG, catalog);
        intent.putExtra(EXTRA_PAGE, page);
        intent.putExtra(EXTRA_SEARCH_RESULT_SET, searchResultSet);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spread_activity);

        // The catalog extra is required: without it getFormattedTitle is called on null and
        // onCreate throws.
        catalog = (Catalog) getIntent().getSerializableExtra(EXTRA_CATALOG);
        setTitle(catalog.getFormattedTitle());

        pageView = (ImageView) findViewById(R.id.spread_page);
        placeholderView = (TextView) findViewById(R.id.spread_page_placeholder);
        // The page bar toggles first, and the action bar then follows its new state. collapse is
        // false because showHide has already moved the bar.
        pageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageBarFragment.showHide();
                setSpreadUiControlsVisibilityAndCollapse(pageBarFragment.isShowing(), false);
            }
        });

        // On first creation the fragment is added. After recreation the framework has already
        // restored it, so it is looked up by tag.
        if (savedInstanceState == null) {
            pageBarFragment = PageBarFragment.newInstance(catalog, true);
            getFragmentManager().beginTransaction().add(R.id.page_bar_container, pageBarFragment, PAGE_BAR_TAG).commit();
        } else {
            pageBarFragment = (PageBarFragment) getFragmentManager().findFragmentByTag(PAGE_BAR_TAG);
        }

        // Saved state wins over the intent extra, so a rotation keeps the page the user moved to
        // rather than the start page. Both sources default to 1.
        int page = (savedInstanceState != null)
                ? savedInstanceState.getInt(STATE_PAGE, 1)
                : getIntent().getIntExtra(EXTRA_PAGE, 1);
        // Asking for page 12 of a 10-page catalog returns false, and page 1 is shown instead. With
        // 0 pages both calls fail, currentPage stays 0 and the views are left as inflated.
        if (!goToPage(page)) {
            goToPage(1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, currentPage);
    }

    @Override
    public boolean goToPage(int page) {
        // A rejected page leaves currentPage and the views unchanged.
        if (page < 1 || page > catalog.getPages()) {
            return false;
        }
        currentPage = page;

        Bitmap bitmap = null;
        Storage storage = Storage.getInstance();
        String path = catalog.getLocalFileLocation(FileType.PAGE, page);
        // A missing file gives a null stream, and the page then shows the placeholder.
        InputStream in = storage.doesFileExists(path) ? storage.loadFile(path, false) : null;
        if (in != null) {
            // Pages are about the catalog's width; decode them near the screen's width.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A catalog 3000 px wide on a 1080 px screen gives 3000/1080 = 2, so the page decodes
            // at half size. A catalog narrower than the screen gives 0, raised to 1. The inner max
            // guards against a zero width.
            options.inSampleSize = Math.max(1, catalog.getWidth() / Math.max(1, getResources().getDisplayMetrics().widthPixels));
            bitmap = BitmapFactory.decodeStream(in, null, options);
            Utils.closeQuietly(in);
        }
        if (bitmap == null) {
            L.d(TAG, "No image for page " + page + " of catalog " + catalog.getCatalog());
        }

        // Setting null also clears the previous page's image, so a missing page never shows a
        // stale one.
        pageView.setImageBitmap(bitmap);
        placeholderView.setText(getString(R.string.page, page));
        placeholderView.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
        return true;
    }

    @Override
    public int getCurrentPageNumber() {
        return currentPage;
    }

    /**
     * Shows or hides the action bar, and collapses the page bar when asked.
     */
    public void setSpreadUiControlsVisibilityAndCollapse(boolean visible, boolean collapse) {
        // getActionBar returns null when the theme has no action bar, so then only the page bar is
        // handled.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
        // findFragmentByTag can return null, so the collapse is skipped when no page bar is
        // attached.
        if (collapse && pageBarFragment != null) {
            pageBarFragment.hide();
        }
    }
}
