package com.velrotor.reader.model.content.search;

import java.util.List;

/**
 * One page of archive hits: the hits from offset start on, out of totalHits, asked in pages of
 * rows (not kept: the next page is asked from where this one ends). -1 stands for unknown.
 */
public class ArchiveSearchResultSet extends SearchResultSet {

    private static final long serialVersionUID = 1L;

    private final int start;
    private final int totalHits;

    public ArchiveSearchResultSet(int start, int totalHits, int rows, List<ArchiveSearchResult> results) {
        super(results);
        this.start = start;
        this.totalHits = totalHits;
    }

    /**
     * @return whether hits remain past this page
     */
    public boolean hasMore() {
        return start >= 0 && start + getSearchResults().size() < totalHits;
    }

    /**
     * @return the offset of the next page
     */
    public int getNextStart() {
        return start + getSearchResults().size();
    }
}
