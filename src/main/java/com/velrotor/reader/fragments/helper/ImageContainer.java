package com.velrotor.reader.fragments.helper;

/**
 * One item of an image strip: the layout to inflate and the ids of its image views.
 */
public abstract class ImageContainer {

    private int resourceId;
    private int[] pageResourceIds = new int[0];

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setPageResourceIds(int... pageResourceIds) {
        this.pageResourceIds = pageResourceIds;
    }

    public int[] getPageResourceIds() {
        return pageResourceIds;
    }
}
