/*
 * Keeps only the longitude, latitude and accuracy of an Android location, as primitives, so the
 * value serializes with events. Later changes to the source location do not reach it.
 */
package com.oblera.spt.tracking.sdk.models;

import java.io.Serializable;

/**
 * The coordinates of an event, copied from an Android location.
 */
public class Location implements Serializable {

    private final double longitude;
    private final double latitude;
    private final float accuracy;

    public Location(android.location.Location location) {
        longitude = location.getLongitude();
        latitude = location.getLatitude();
        accuracy = location.getAccuracy();
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public String toString() {
        return "Location{" + latitude + "," + longitude + " ±" + accuracy + "}";
    }
}
