/*
 * Immutable pair of a content id and a category, set once in the package-private constructor and
 * read through its getters; null values are kept as given.
 */
package com.oblera.spt.tracking.sdk;

/**
 * Data of a content view event.
 */
class ContentViewData {
    private final String contentId;
    private final String category;

    ContentViewData(String contentId, String category) {
        this.contentId = contentId;
        this.category = category;
    }

    String getContentId() {
        return contentId;
    }

    String getCategory() {
        return category;
    }
}
