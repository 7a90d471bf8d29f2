package com.velrotor.reader.fragments.helper.article;

import android.content.Context;

import com.velrotor.reader.Application;

/**
 * The read state of a catalog's articles, kept in the preferences file "article_status" under the
 * catalog number.
 */
public class ArticleStatusHelper {

    private static final String PREFERENCES = "article_status";

    public static void clearRead(int catalog) {
        Application.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().remove(String.valueOf(catalog)).apply();
    }
}
