package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * One search hit in a catalog of a customer. Two results are equal when they are of the same
 * kind and name the same customer and catalog.
 */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String customer;
    private final int catalog;

    public SearchResult(String customer, int catalog) {
        this.customer = customer;
        this.catalog = catalog;
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalogNumber() {
        return catalog;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchResult that = (SearchResult) o;
        return catalog == that.catalog && (customer == null ? that.customer == null : customer.equals(that.customer));
    }

    @Override
    public int hashCode() {
        return 31 * (customer != null ? customer.hashCode() : 0) + catalog;
    }
}
