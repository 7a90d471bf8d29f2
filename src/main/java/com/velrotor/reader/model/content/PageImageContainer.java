package com.velrotor.reader.model.content;

import com.velrotor.reader.fragments.helper.ImageContainer;

/**
 * A page bar item: one page, or two facing pages, of a catalog. The n-th page number goes into
 * the image view of the n-th page resource id.
 */
public class PageImageContainer extends ImageContainer {

    private final Catalog catalog;
    private int[] pageNumber = new int[0];

    public PageImageContainer(Catalog catalog) {
        this.catalog = catalog;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setPageNumber(int... pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int[] getPageNumber() {
        return pageNumber;
    }
}
