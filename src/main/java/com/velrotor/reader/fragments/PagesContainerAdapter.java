/*
 * Adapter for the page bar gallery. Each item is a PageImageContainer whose own layout holds one
 * image view per page it shows. getView reuses a recycled view only when its holder was built for
 * the same layout. loadImage, called later by the fragment, decodes a thumbnail from Storage, or a
 * subsampled full page, only for slots whose recorded page differs from the wanted one, so
 * repeated calls on visible items cost little. Each holder's loadedPages array records the page
 * shown per slot, with 0 for an emptied slot.
 */
package com.velrotor.reader.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.PageImageContainer;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.ImageContainerGallery;

import java.io.InputStream;
import java.util.List;

/**
 * Page bar items. getView only inflates and binds; the images are loaded by loadImage when the
 * gallery asks its PostUpdater (the fragment) to fill the visible items.
 */
public class PagesContainerAdapter extends BaseAdapter {

    private final ImageContainerGallery gallery;
    private final PageBarFragment fragment;
    private final List<PageImageContainer> pages;
    /**
     * imageWidth and imageHeight are forced on every image view. imageWidth is also the target
     * when a full page is scaled down, and catalogWidth is the width of the full pages.
     */
    private final int imageWidth;
    private final int imageHeight;
    private final int catalogWidth;

    public PagesContainerAdapter(ImageContainerGallery gallery, PageBarFragment fragment, List<PageImageContainer> pages,
                                 int imageWidth, int imageHeight, int catalogWidth) {
        this.gallery = gallery;
        this.fragment = fragment;
        this.pages = pages;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.catalogWidth = catalogWidth;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageImageContainer container = pages.get(position);
        // The tag is the holder set below, so a view without one is treated as unusable and a new
        // one is inflated.
        ImageContainerHolder holder = (convertView != null) ? (ImageContainerHolder) convertView.getTag() : null;

        // A view inflated from another layout, for example a single-page item, has the wrong image
        // views for this container and cannot be reused.
        if (holder == null || holder.container.getResourceId() != container.getResourceId()) {
            convertView = LayoutInflater.from(gallery.getContext()).inflate(container.getResourceId(), parent, false);
            holder = new ImageContainerHolder(convertView, container.getPageResourceIds(), imageWidth, imageHeight);
            convertView.setTag(holder);
        }
        holder.bind(container);

        return convertView;
    }

    /**
     * Fills the holder's image views with the thumbnails of its pages, or the pages scaled down
     * when no thumbnail is stored. A missing file leaves the plain background of the item.
     */
    public void loadImage(ImageContainerHolder holder) {
        int[] pageNumbers = holder.container.getPageNumber();
        Catalog catalog = holder.container.getCatalog();

        // Runs to the shorter of the slots and the page numbers; extra slots are left as bind set
        // them.
        for (int i = 0; i < holder.images.length && i < pageNumbers.length; i++) {
            // A slot already holding the wanted page, say 4 where 4 is wanted, is skipped without
            // decoding.
            if (holder.loadedPages[i] != pageNumbers[i]) {
                Bitmap bitmap = decode(catalog, pageNumbers[i]);
                // A missing file clears the slot but is still recorded as loaded, so it is not
                // retried until the holder is bound to another container.
                holder.images[i].setImageDrawable(bitmap != null ? fragment.createDrawable(bitmap) : null);
                holder.loadedPages[i] = pageNumbers[i];
            }
        }
    }

    /**
     * A stored thumbnail decodes at its own size. Only the full-page fallback is subsampled.
     */
    private Bitmap decode(Catalog catalog, int page) {
        Storage storage = Storage.getInstance();
        BitmapFactory.Options options = new BitmapFactory.Options();
        String path = catalog.getLocalFileLocation(FileType.THUMB, page);
        if (!storage.doesFileExists(path)) {
            // Pages are about catalogWidth wide, so this factor brings them near the thumb width.
            path = catalog.getLocalFileLocation(FileType.PAGE, page);
            // Example: catalogWidth 2000 and imageWidth 150 give 13. BitmapFactory rounds this
            // down to a power of two, so the page decodes at 1/8 size.
            options.inSampleSize = Math.max(1, catalogWidth / Math.max(1, imageWidth));
        }

        // Checked again because the fallback page file may be missing too, in which case there is
        // no image.
        InputStream in = storage.doesFileExists(path) ? storage.loadFile(path, false) : null;
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Closes the stream even when decoding throws.
            Utils.closeQuietly(in);
        }
    }

    /**
     * Holds one item's image views and the page number each one currently shows.
     */
    public static class ImageContainerHolder {
        private final ImageView[] images;
        private final int[] loadedPages;
        private PageImageContainer container;

        ImageContainerHolder(View view, int[] pageResourceIds, int imageWidth, int imageHeight) {
            images = new ImageView[pageResourceIds.length];
            loadedPages = new int[pageResourceIds.length];
            for (int i = 0; i < pageResourceIds.length; i++) {
                images[i] = (ImageView) view.findViewById(pageResourceIds[i]);
                // Sets the fixed size on the layout params before the view is first laid out.
                images[i].getLayoutParams().width = imageWidth;
                images[i].getLayoutParams().height = imageHeight;
            }
        }

        /**
         * A reused view keeps its images only when it shows the same container again.
         */
        void bind(PageImageContainer container) {
            // Compared by identity: a different container clears every slot and resets loadedPages
            // to 0, so loadImage decodes all of them again.
            if (this.container != container) {
                for (int i = 0; i < images.length; i++) {
                    images[i].setImageDrawable(null);
                    loadedPages[i] = 0;
                }
            }
            this.container = container;
        }
    }
}
