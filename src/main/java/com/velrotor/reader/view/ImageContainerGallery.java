package com.velrotor.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

import com.velrotor.reader.model.network.PostUpdater;

/**
 * A Gallery that tells its PostUpdater, once per laid out or scrolled frame, to fill the children
 * now on screen.
 */
public class ImageContainerGallery extends Gallery {

    private PostUpdater postUpdater;
    private boolean updatePosted;

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosted = false;
            if (postUpdater != null && canUpdateUI()) {
                postUpdater.postUpdate();
            }
        }
    };

    public ImageContainerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPostUpdater(PostUpdater postUpdater) {
        this.postUpdater = postUpdater;
    }

    /**
     * True while attached to a window with an adapter; children may be filled then.
     */
    public boolean canUpdateUI() {
        return getWindowToken() != null && getAdapter() != null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        postUpdate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Gallery calls this after moving its children during a scroll or fling.
        super.onScrollChanged(l, t, oldl, oldt);
        postUpdate();
    }

    private void postUpdate() {
        if (postUpdater != null && !updatePosted) {
            updatePosted = post(updateRunnable);
        }
    }
}
