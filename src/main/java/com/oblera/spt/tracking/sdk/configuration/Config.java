/*
 * Holds one remote configuration: two endpoint strings, a minimum platform version, a comment, a
 * refresh interval, and two values derived at construction. isEnabled is true only when the
 * running API level reaches minVersion and both cis and datacollector are non-null. timestamp
 * records the creation time in milliseconds. Instances come from the builder, the explicit
 * constructor or Gson.
 */
package com.oblera.spt.tracking.sdk.configuration;

import android.os.Build;

import java.util.concurrent.TimeUnit;

public final class Config {
    public final Boolean isEnabled;
    public final int minVersion;
    public final String cis;
    public final String datacollector;
    public final String comment;
    public final long timestamp;
    public final long cisRefreshInterval;

    /**
     * Because cis and datacollector are null, the result is always disabled; its refresh interval
     * is one day, 86400000 ms. Gson can create instances through this constructor, so fields
     * missing from stored JSON keep these values.
     */
    public Config() {
        this(Integer.MAX_VALUE,
                null,
                null,
                null,
                TimeUnit.DAYS.toMillis(1));
    }

    public Config(Builder builder) {
        minVersion = builder.minVersion;
        cis = builder.cis;
        datacollector = builder.datacollector;
        comment = builder.comment;
        timestamp = System.currentTimeMillis();
        // Example: minVersion 16 on API level 21, with cis and datacollector both set, gives true.
        // The same values with datacollector null give false.
        isEnabled = Build.VERSION.SDK_INT >= minVersion && cis != null && datacollector != null;
        cisRefreshInterval = builder.cisRefreshInterval;
    }

    public Config(int minVersion,
                  String cis,
                  String datacollector,
                  String comment,
                  long cisRefreshInterval) {
        this.minVersion = minVersion;
        this.cis = cis;
        this.datacollector = datacollector;
        this.comment = comment;
        timestamp = System.currentTimeMillis();
        isEnabled = Build.VERSION.SDK_INT >= minVersion && cis != null && datacollector != null;
        this.cisRefreshInterval = cisRefreshInterval;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Config config = (Config) o;

        if (minVersion != config.minVersion) return false;
        // The creation timestamp takes part in equality, so two configs with identical settings
        // built in different milliseconds are not equal; hashCode mixes it in the same way.
        if (timestamp != config.timestamp) return false;
        if (cisRefreshInterval != config.cisRefreshInterval) return false;
        if (isEnabled != null ? !isEnabled.equals(config.isEnabled) : config.isEnabled != null)
            return false;
        if (cis != null ? !cis.equals(config.cis) : config.cis != null) return false;
        if (datacollector != null ? !datacollector.equals(config.datacollector) : config.datacollector != null)
            return false;
        return comment != null ? comment.equals(config.comment) : config.comment == null;

    }

    @Override
    public int hashCode() {
        int result = isEnabled != null ? isEnabled.hashCode() : 0;
        result = 31 * result + minVersion;
        result = 31 * result + (cis != null ? cis.hashCode() : 0);
        result = 31 * result + (datacollector != null ? datacollector.hashCode() : 0);
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (int) (cisRefreshInterval ^ (cisRefreshInterval >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Config{" +
                "isEnabled=" + isEnabled +
                ", minVersion=" + minVersion +
                ", cis='" + cis + '\'' +
                ", datacollector='" + datacollector + '\'' +
                ", comment='" + comment + '\'' +
                ", timestamp=" + timestamp +
                ", cisRefreshInterval=" + cisRefreshInterval +
                '}';
    }

    /**
     * Fields left unset keep Java defaults: minVersion 0, which every API level satisfies, and a
     * cisRefreshInterval of 0.
     */
    public static class Builder {
        private int minVersion;
        private String cis;
        private String datacollector;
        private String comment;
        private long cisRefreshInterval;

        public void setCis(String cis) {
            this.cis = cis;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public void setDatacollector(String datacollector) {
            this.datacollector = datacollector;
        }

        public void setMinVersion(int minVersion) {
            this.minVersion = minVersion;
        }

        public void setCisRefreshInterval(long cisRefreshInterval) {
            this.cisRefreshInterval = cisRefreshInterval;
        }


        /**
         * Each call makes a new Config with its own timestamp, and with isEnabled computed from
         * the builder's current values.
         */
        public Config build() {
            return new Config(this);
        }
    }
}
