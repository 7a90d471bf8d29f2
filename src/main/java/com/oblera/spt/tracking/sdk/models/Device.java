/*
 * Snapshots device and OS facts into a serializable value for events. The Builder's field
 * initialisers read Build and the os.version system property when the Builder is created, and
 * build() copies them into a new Device. The Builder has no setters, so every Device reports the
 * running device.
 */
package com.oblera.spt.tracking.sdk.models;

import android.os.Build;

import java.io.Serializable;

/**
 * The device the events come from, read from {@link Build}.
 */
public class Device implements Serializable {

    private final String id;
    private final String hardware;
    private final String manufacturer;
    private final String model;
    private final String osVersion;
    private final String product;
    private final String release;
    private final int sdkVersion;

    private Device(Builder builder) {
        id = builder.id;
        hardware = builder.hardware;
        manufacturer = builder.manufacturer;
        model = builder.model;
        osVersion = builder.osVersion;
        product = builder.product;
        release = builder.release;
        sdkVersion = builder.sdkVersion;
    }

    /**
     * The build fingerprint.
     */
    public String getId() {
        return id;
    }

    public String getHardware() {
        return hardware;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    /**
     * The kernel version.
     */
    public String getOsVersion() {
        return osVersion;
    }

    public String getProduct() {
        return product;
    }

    public String getRelease() {
        return release;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public static class Builder {
        /**
         * Defaults are read once per Builder, at its construction; whatever Build holds, null
         * included, is carried through unchanged.
         */
        private String id = Build.FINGERPRINT;
        private String hardware = Build.HARDWARE;
        private String manufacturer = Build.MANUFACTURER;
        private String model = Build.MODEL;
        private String osVersion = System.getProperty("os.version");
        private String product = Build.PRODUCT;
        private String release = Build.VERSION.RELEASE;
        /**
         * SDK_INT is the numeric API level, while RELEASE above is the user-visible version
         * string.
         */
        private int sdkVersion = Build.VERSION.SDK_INT;

        public Device build() {
            return new Device(this);
        }
    }
}
