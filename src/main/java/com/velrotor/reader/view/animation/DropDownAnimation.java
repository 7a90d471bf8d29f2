package com.velrotor.reader.view.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view's layout height between a collapsed and an expanded height: down grows it from
 * collapsed to expanded, otherwise it shrinks back.
 */
public class DropDownAnimation extends Animation {

    private final View view;
    private final int expandedHeight;
    private final int collapsedHeight;
    private final boolean down;

    public DropDownAnimation(View view, int expandedHeight, int collapsedHeight, boolean down) {
        this.view = view;
        this.expandedHeight = expandedHeight;
        this.collapsedHeight = collapsedHeight;
        this.down = down;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int from = down ? collapsedHeight : expandedHeight;
        int to = down ? expandedHeight : collapsedHeight;
        view.getLayoutParams().height = (int) (from + (to - from) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
