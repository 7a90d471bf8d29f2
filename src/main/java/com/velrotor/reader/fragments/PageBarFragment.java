/*
 * A Fragment that shows a collapsible bar of page thumbnails for one catalog. onCreate reads the
 * catalog and any saved visibility and selection, then loads its sections and categories.
 * onCreateView creates the ShowHideClickListener and sizes the thumbnails from the screen height,
 * and onViewCreated wires up the gallery. The adapter is built the first time the bar expands:
 * each section's first and last pages become single items and the pages between are paired.
 * Tapping a thumbnail navigates the host SpreadNavigationInterface activity, and postUpdate
 * reloads images for visible items. The listener owns the showing flag and the drop-down
 * animation.
 */
package com.velrotor.reader.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.SpreadNavigationInterface;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.SpreadHelper;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.ImageContainerGallery;
import com.velrotor.reader.view.animation.DropDownAnimation;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PageBarFragment extends Fragment implements PostUpdater {
    private static final String TAG = PageBarFragment.class.getSimpleName();
    /**
     * Filled from the default display in onCreate; it drives the thumbnail height and the
     * gallery's left margin.
     */
    final private DisplayMetrics displayMetrics = new DisplayMetrics();
    private ImageContainerGallery gallery;
    private int imageWidth;
    private int imageHeight;
    private PagesContainerAdapter adapter;
    private ShowHideClickListener showHideClickListener;
    private Handler mHandler;
    private Catalog catalog;
    private List<Section> sections;
    private List<Category> categories;
    private boolean savedShowingState;
    private int shownIndex;
    /**
     * The latest touch on the gallery, kept so an item click can tell which half of a paired
     * thumbnail was tapped.
     */
    private MotionEvent lastMotionEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        catalog = (Catalog) getArguments().getSerializable("com.velrotor.reader.catalog");

        if (savedInstanceState != null) {
            savedShowingState = savedInstanceState.getBoolean("com.velrotor.reader.is_page_bar_showing", false);
            // Defaults to -1, and onResume only restores indexes above 0, so a saved position of 0
            // is not reselected there.
            shownIndex = savedInstanceState.getInt("com.velrotor.reader.selected_position", -1);
        }

        // Sections must be loaded here, because getPageContainers and pageToPageBarIndex both read
        // them.
        getPaperParts();

        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.page_bar_bottom, container, false);
        // The container passed here is the view the listener animates and resizes; its layout
        // params height at this moment becomes the collapsed height.
        showHideClickListener = new ShowHideClickListener(this, container, view);
        view.setOnClickListener(showHideClickListener);

        // Must run before onViewCreated, which uses imageWidth to compute the gallery margin.
        calculateImageSizes();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        gallery = (ImageContainerGallery) view.findViewById(R.id.pages);
        gallery.setAnimationDuration(Application.getVR().getInteger(R.integer.article_gallery_animation_duration));
        gallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                lastMotionEvent = motionEvent;
                // Returning false only records the event, so the gallery still handles scrolling
                // and item clicks.
                return false;
            }
        });
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                PageImageContainer container = (PageImageContainer) adapter.getItem(position);
                int page = container.getPageNumber()[0];
                // For a paired item, a touch right of the item's middle picks the second page. For
                // example, with left 100 and width 200 the middle is at 200, so x 250 turns page 4
                // into 5.
                if (container.getPageNumber().length > 1) {
                    int pageWidth = (view.getRight() - view.getLeft()) / 2;
                    if (lastMotionEvent != null && view.getLeft() + pageWidth < lastMotionEvent.getX()) {
                        page++;
                    }
                }
                PageBarFragment.this.onItemClick(page);
            }
        });

        setGalleryLeftAligned(displayMetrics, imageWidth);
    }

    protected void initAdapter() {
        // Built only once; later expansions reuse it, and onResume reattaches it only if it
        // already exists.
        if (adapter == null) {
            List<PageImageContainer> pages = getPageContainers();
            adapter = new PagesContainerAdapter(gallery, this, pages, imageWidth, imageHeight, catalog.getWidth());
            gallery.setAdapter(adapter);
        }
    }

    private void getPaperParts() {
        sections = DatabaseHelper.getDatabaseHelper(getActivity()).getSections(catalog);
        categories = DatabaseHelper.getDatabaseHelper(getActivity().getApplicationContext()).getCategories(catalog, null);
    }

    private List<PageImageContainer> getPageContainers() {
        List<PageImageContainer> pageImageContainers = new ArrayList<>();

        for (Section section : sections) {

            // For a section of pages 1 to 6 this yields [1], [2,3], [4,5], [6], with i jumping by
            // two after each pair. For pages 1 to 5 it yields [1], [2,3], [4,5], because 4 is not
            // the last page and is paired with 5.
            for (int i = section.getFirstPage(); i <= section.getLastPage(); i++) {
                PageImageContainer container = new PageImageContainer(catalog);

                if (i == section.getFirstPage() || i == section.getLastPage()) {
                    container.setPageNumber(i);
                    container.setResourceId(R.layout.page_bar_view_item);
                    container.setPageResourceIds(R.id.page_bar_view_item_image);
                } else {
                    container.setPageNumber(i, i + 1);
                    container.setResourceId(R.layout.page_bar_view_item_dual);
                    container.setPageResourceIds(R.id.page_bar_view_item_image, R.id.page_bar_view_item_image2);

                    i++;
                }

                pageImageContainers.add(container);
            }
        }

        return pageImageContainers;
    }

    private void calculateImageSizes() {
        Resources resources = Application.getVR();
        final float ratio = UIHelper.calculateThumbHWRatio(resources);
        final float scaleFactor = calculateGalleryScaleFactor(resources);
        // With a screen height of 1920 px and a fraction of 0.1, the height is 192; with a
        // height/width ratio of 1.4, the width is (int)(192 / 1.4) = 137.
        imageHeight = (int) (displayMetrics.heightPixels * scaleFactor);
        imageWidth = (int) (imageHeight / ratio);
    }

    private float calculateGalleryScaleFactor(Resources res) {
        final float scaleFactor;
        final Configuration configuration = res.getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // With a base of 1, getFraction returns the resource value as written, so "10%" gives
            // 0.1.
            scaleFactor = res.getFraction(R.dimen.gallery_pagebar_height_landscape, 1, 1);
        } else {
            scaleFactor = res.getFraction(R.dimen.gallery_pagebar_height, 1, 1);
        }
        return scaleFactor;
    }

    @Override
    public void onResume() {
        super.onResume();
        gallery.setPostUpdater(this);
        if (adapter != null) {
            // The 150 ms delay happens only when the adapter already exists; the adapter is then
            // reattached and the saved selection restored.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gallery.setAdapter(adapter);
                    if (shownIndex > 0) {
                        setSelectedIndex(gallery, shownIndex);
                    }
                }
            }, 150);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart comes after onCreateView, so the listener exists here; the saved state is
        // applied at once, without animation.
        showHideClickListener.setShowing(getView(), savedShowingState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.velrotor.reader.is_page_bar_showing", showHideClickListener.getShowing());
        // Saved so that onResume can reselect the same thumbnail after recreation.
        outState.putInt("com.velrotor.reader.selected_position", gallery.getSelectedItemPosition());
    }

    public Drawable createDrawable(Bitmap bitmap) {
        return new BitmapDrawable(Application.getVR(), bitmap);
    }

    public void onItemClick(int page) {
        SpreadNavigationInterface spreadNavigationInterface = (SpreadNavigationInterface) getActivity();

        // The bar is hidden only when navigation succeeded and hide_page_bar is enabled.
        if (spreadNavigationInterface.goToPage(page) && Application.getVR().getBoolean(R.bool.hide_page_bar)) {
            showHideClickListener.hidePageBar();
        }
    }

    public boolean onItemLongClick(ImageContainer imageContainer) {
        return false;
    }

    public void showHide() {
        if (showHideClickListener != null) {
            showHideClickListener.togglePageBar();
        }
    }

    public void hide() {
        if (showHideClickListener != null && showHideClickListener.getShowing()) {
            showHideClickListener.hidePageBar();
        }
    }

    /**
     * Show the page bar if it's not already shown, otherwise do nothing.
     */
    public void show() {
        if (showHideClickListener != null && !showHideClickListener.getShowing()) {
            // showHide toggles the bar, so the showing check keeps this from collapsing a bar that
            // is already open.
            showHide();
        }
    }

    public boolean isShowing() {
        return (showHideClickListener != null) && showHideClickListener.getShowing();
    }

    @Override
    public void postUpdate() {
        final int firstPosition = gallery.getFirstVisiblePosition();
        final int lastPosition = gallery.getLastVisiblePosition();
        // The loop uses <=, so it visits one more child than this difference. For example, first 3
        // and last 6 visit children 0 to 3. It stops early once the gallery reports it cannot
        // update the UI.
        final int numberOfVisibleView = (lastPosition - firstPosition);

        for (int i = 0; i <= numberOfVisibleView && gallery.canUpdateUI(); i++) {
            View view = gallery.getChildAt(i);
            PagesContainerAdapter.ImageContainerHolder holder = (PagesContainerAdapter.ImageContainerHolder) view.getTag();
            // Children without a holder tag are skipped.
            if (holder != null) {
                adapter.loadImage(holder);
            }
        }
    }

    private int pageToPageBarIndex(int page) {
        int pageBarIndex = page;

        if (sections != null && sections.size() != 0) {
            // Thumbnails pair pages like landscape spreads, so the page number is mapped to a
            // spread index in forced landscape mode; without sections the page number is used as
            // the index.
            SpreadHelper spreadHelper = new SpreadHelper(sections, null);
            spreadHelper.setForceLandscape(true);
            pageBarIndex = spreadHelper.getSpreadForPage(page);
        }

        return pageBarIndex;
    }

    public static PageBarFragment newInstance(Catalog catalog, boolean bottom) {
        PageBarFragment pageBarFragment = new PageBarFragment();
        Bundle params = new Bundle();

        params.putSerializable("com.velrotor.reader.catalog", catalog);
        params.putBoolean("com.velrotor.reader.page_bar_bottom", bottom);

        pageBarFragment.setArguments(params);

        return pageBarFragment;
    }

    /**
     * Holds the fragment through a SoftReference and animates the container between its collapsed
     * initialHeight and pagebarHeight, a fraction of the screen height. It also switches the
     * visibility of extra views listed in a resource array to match.
     */
    private static class ShowHideClickListener implements View.OnClickListener {
        private final SoftReference<PageBarFragment> fragmentSoftReference;
        private final View view;
        private final int initialHeight;
        private final int animationDuration;
        private int pagebarHeight;

        private List<View> showHideViews = new ArrayList<>();
        private boolean showing = false;

        public ShowHideClickListener(PageBarFragment fragment, View view, View fragmentView) {
            fragmentSoftReference = new SoftReference<>(fragment);
            this.view = view;
            // The collapsed height is captured once, when the listener is created.
            initialHeight = view.getLayoutParams().height;
            Resources resources = Application.getVR();
            animationDuration = resources.getInteger(R.integer.page_bar_animation_duration);

            // An id that is not found in the fragment view adds a null entry; setViewVisibility
            // skips those entries.
            List<Integer> showHideIDs = ResourcesUtilities.getArrayResourceIDs(fragmentView.getContext(), R.array.page_bar_show_hide_ids);
            for (Integer id : showHideIDs) {
                showHideViews.add(fragmentView.findViewById(id));
            }

            final float scaleFactor = calculatePageBarScaleFactor(resources);
            pagebarHeight = (int) (resources.getDisplayMetrics().heightPixels * scaleFactor);
        }

        private float calculatePageBarScaleFactor(Resources res) {
            final float scaleFactor;
            final Configuration configuration = res.getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                scaleFactor = res.getFraction(R.dimen.pagebar_height_landscape, 1, 1);
            } else {
                scaleFactor = res.getFraction(R.dimen.pagebar_height, 1, 1);
            }
            return scaleFactor;
        }

        public void onClick(View view) {
            PageBarFragment pageBarFragment = fragmentSoftReference.get();
            if (pageBarFragment != null) {

                SpreadActivity activity = (SpreadActivity) pageBarFragment.getActivity();
                if (activity != null) {
                    // A click does not toggle the bar itself; it passes the current showing state
                    // to the activity.
                    activity.setSpreadUiControlsVisibilityAndCollapse(true, showing);
                }
            }
        }

        protected void togglePageBar() {
            DropDownAnimation dropDownAnimation;
            if (showing) {
                dropDownAnimation = new DropDownAnimation(view, pagebarHeight, initialHeight, false);
                showing = false;
            } else {
                // Expanding also builds the adapter if needed and selects the thumbnail for the
                // current page.
                dropDownAnimation = new DropDownAnimation(view, pagebarHeight, initialHeight, true);
                showing = true;

                PageBarFragment fragment = fragmentSoftReference.get();
                if (fragment != null) {
                    fragment.initAdapter();

                    SpreadNavigationInterface spreadNavigationInterface = (SpreadNavigationInterface) fragment.getActivity();
                    int index = fragment.pageToPageBarIndex(spreadNavigationInterface.getCurrentPageNumber());
                    setSelectedIndex(fragment.gallery, index);
                }
            }

            dropDownAnimation.setDuration(animationDuration);

            view.startAnimation(dropDownAnimation);
            // The extra views change visibility immediately, at the start of the animation, not
            // when it ends.
            updateShowHideElements(showing ? View.VISIBLE : View.GONE);
        }

        public boolean getShowing() {
            return showing;
        }

        public void setShowing(View view, boolean showing) {
            this.showing = showing;

            // Only a true state changes layout: the height is recomputed for the current
            // orientation and set directly on the parent, without animation.
            if (showing) {
                Resources res = Application.getVR();
                final float scaleFactor = calculatePageBarScaleFactor(res);
                pagebarHeight = (int) (res.getDisplayMetrics().heightPixels * scaleFactor);

                updateShowHideElements(View.VISIBLE);
                ViewParent viewParent = view.getParent();
                view.getParent().requestLayout();
                if (viewParent instanceof View) {
                    View parent = (View) viewParent;
                    parent.getLayoutParams().height = pagebarHeight;
                }
            }
        }

        private void updateShowHideElements(int visibility) {
            for (View view : showHideViews) {
                setViewVisibility(view, visibility);
            }
        }

        private void setViewVisibility(View view, int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }

        public void hidePageBar() {
            // Does nothing when already hidden; unlike togglePageBar, the extra views are hidden
            // before the animation starts.
            if (showing) {
                final DropDownAnimation dropDownAnimation = new DropDownAnimation(view, pagebarHeight, initialHeight, false);
                updateShowHideElements(View.GONE);
                showing = false;

                dropDownAnimation.setDuration(animationDuration);
                if (view != null) {
                    view.startAnimation(dropDownAnimation);
                }
            }
        }
    }

    private static void setSelectedIndex(ImageContainerGallery gallery, int index) {
        if (gallery != null) {
            gallery.setSelection(index);
        }
    }

    private void setGalleryLeftAligned(DisplayMetrics metrics, int imageWidth) {
        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();

        // The left margin is set to minus (half the screen width plus one thumbnail width), which
        // shifts the gallery left. For example, 1080 px wide with 137 px thumbnails gives -677.
        mlp.setMargins(-(((metrics.widthPixels / 2) + imageWidth)), mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
    }
}
