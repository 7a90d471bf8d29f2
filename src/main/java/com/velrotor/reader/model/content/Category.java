package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * A named category of a catalog that starts on a page.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int page;

    public Category(String name, int page) {
        this.name = name;
        this.page = page;
    }
}
