package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * The text around a hit, as HTML with the matched words in bold.
 */
public class Snippet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String snippet;

    public Snippet(String snippet) {
        this.snippet = snippet != null ? snippet : "";
    }

    public String getSnippet() {
        return snippet;
    }
}
