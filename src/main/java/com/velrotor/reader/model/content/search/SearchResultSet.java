/*
 * Holds the hits of one search request as a copy of the list it was built from, with the query
 * text set afterwards through setQuery.
 */
package com.velrotor.reader.model.content.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The hits one search request delivered, with the query that found them.
 */
public class SearchResultSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<SearchResult> searchResults;
    /**
     * Null until setQuery is called; the constructor does not take it.
     */
    private String query;

    public SearchResultSet(List<? extends SearchResult> searchResults) {
        this.searchResults = new ArrayList<>(searchResults);
    }

    public List<SearchResult> getSearchResults() {
        return searchResults;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
