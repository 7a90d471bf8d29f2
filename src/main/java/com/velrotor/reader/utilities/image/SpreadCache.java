package com.velrotor.reader.utilities.image;

import android.content.Context;

import com.velrotor.reader.utilities.L;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * A disk cache of rendered spreads, a folder under the app's cache dir.
 */
public class SpreadCache {

    private static final String TAG = SpreadCache.class.getSimpleName();

    public static class ImageCacheParams {
        public final File diskCacheDir;
        public boolean initDiskCacheOnCreate;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }
    }

    private final File mDiskCacheDir;

    public SpreadCache(ImageCacheParams params) {
        mDiskCacheDir = params.diskCacheDir;
        if (params.initDiskCacheOnCreate && !mDiskCacheDir.isDirectory() && !mDiskCacheDir.mkdirs()) {
            L.w(TAG, "Cannot create " + mDiskCacheDir);
        }
    }

    /**
     * Empties the cache folder.
     */
    public void clearCache() {
        try {
            if (mDiskCacheDir.isDirectory()) {
                FileUtils.cleanDirectory(mDiskCacheDir);
            }
        } catch (IOException ex) {
            L.w(TAG, "Cannot clear " + mDiskCacheDir + ": " + ex.getMessage());
        }
    }

    /**
     * Nothing is held open between calls, so there is nothing to release.
     */
    public void close() {
    }
}
