package com.velrotor.reader.utilities;

import android.content.res.Resources;

import com.velrotor.reader.R;

public class UIHelper {

    /**
     * Height over width of a page thumbnail, from the default catalog size. Example: 1420 × 1024
     * gives 1.39.
     */
    public static float calculateThumbHWRatio(Resources resources) {
        return (float) resources.getInteger(R.integer.default_catalog_thumb_height)
                / resources.getInteger(R.integer.default_catalog_thumb_width);
    }
}
