/*
 * An immutable, titled range of pages. Both bounds are inclusive, so a one-page section has the
 * same firstPage and lastPage.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * A run of pages of a catalog, first to last inclusive.
 */
public class Section implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final int firstPage;
    private final int lastPage;

    public Section(String title, int firstPage, int lastPage) {
        this.title = title;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
    }

    public String getTitle() {
        return title;
    }

    public int getFirstPage() {
        return firstPage;
    }

    public int getLastPage() {
        return lastPage;
    }
}
