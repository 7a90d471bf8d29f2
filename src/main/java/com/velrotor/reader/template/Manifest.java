/*
 * Holds a single permission name constant, grouped under a nested class.
 */
package com.velrotor.reader.template;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "example.newsapp.permission.C2D_MESSAGE";
    }
}
