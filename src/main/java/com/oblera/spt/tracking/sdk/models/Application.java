package com.oblera.spt.tracking.sdk.models;

import android.content.Context;

import java.io.Serializable;

/**
 * The application the events come from, identified by its package name.
 */
public class Application implements Serializable {

    private final String id;

    public Application(String id) {
        this.id = id;
    }

    public static Application currentApplication(Context context) {
        return new Application(context.getPackageName());
    }

    public String getId() {
        return id;
    }
}
