package com.velrotor.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that keeps a set width to height ratio: the height follows the measured width
 * (or, when the width is left open, the width follows the height).
 */
public class AspectImageView extends ImageView {

    private int mAspectWidth;
    private int mAspectHeight;

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        mAspectWidth = width;
        mAspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mAspectWidth <= 0 || mAspectHeight <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED || width > 0) {
            height = width * mAspectHeight / mAspectWidth;
        } else {
            width = height * mAspectWidth / mAspectHeight;
        }
        setMeasuredDimension(width, height);
    }
}
