/*
 * A value object for a feed item. Equality and hash cover title, url and published, null-safely,
 * so equal items collapse in sets and maps. getPublishedTime returns the same string as
 * getPublished, and getCategory gives null at this level.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * One item of an RSS feed. published is "yyyy-MM-dd HH:mm" as FullRSSParser gives it.
 */
public class RSSItem implements Serializable {
    private static final long serialVersionUID = 6423914873316201955L;

    /**
     * Protected, so subclasses can read the title directly.
     */
    protected final String title;
    private final String url;
    private final String published;

    public RSSItem(String title, String url, String pubDate) {
        this.title = title;
        this.url = url;
        this.published = pubDate;
    }

    public String getTitle() {
        return title;
    }

    public String getPublished() {
        return published;
    }

    public String getCategory() {
        return null;
    }

    public String getPublishedTime() {
        return published;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Compares exact classes, so a subclass instance never equals an RSSItem with the same
        // fields, and equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        RSSItem item = (RSSItem) o;
        return equal(title, item.title) && equal(url, item.url) && equal(published, item.published);
    }

    /**
     * Two nulls are equal; a null and a non-null string are not.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, with a null field adding 0, so
        // equal items hash alike.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (published != null ? published.hashCode() : 0);
        return result;
    }
}
