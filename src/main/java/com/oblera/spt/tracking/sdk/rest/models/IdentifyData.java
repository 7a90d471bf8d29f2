/*
 * Mutable holder of eight nullable String values, each read and written through its own getter and
 * setter, with value equality, hashing and a text dump that all cover the same eight fields. No
 * value is checked or converted, so flag-like fields such as doTracking and doAnSync stay as text
 * rather than booleans.
 */
package com.oblera.spt.tracking.sdk.rest.models;

public class IdentifyData {
    private String cisCookieSet;
    private String environmentId;
    private String anSyncUrl;
    private String anId;
    private String jwe;
    private String userId;
    private String doTracking;
    private String doAnSync;

    public String getCisCookieSet() {
        return cisCookieSet;
    }

    public void setCisCookieSet(String cisCookieSet) {
        this.cisCookieSet = cisCookieSet;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(String environmentId) {
        this.environmentId = environmentId;
    }

    public String getAnSyncUrl() {
        return anSyncUrl;
    }

    public void setAnSyncUrl(String anSyncUrl) {
        this.anSyncUrl = anSyncUrl;
    }

    public String getAnId() {
        return anId;
    }

    public void setAnId(String anId) {
        this.anId = anId;
    }

    public String getJwe() {
        return jwe;
    }

    public void setJwe(String jwe) {
        this.jwe = jwe;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs the exact same runtime class, because getClass() is compared rather than
        // instanceof, so a subclass instance never equals an IdentifyData; after that, every field
        // must match, and a null field matches only null.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IdentifyData that = (IdentifyData) o;

        if (cisCookieSet != null ? !cisCookieSet.equals(that.cisCookieSet) : that.cisCookieSet != null)
            return false;
        if (environmentId != null ? !environmentId.equals(that.environmentId) : that.environmentId != null)
            return false;
        if (anSyncUrl != null ? !anSyncUrl.equals(that.anSyncUrl) : that.anSyncUrl != null)
            return false;
        if (anId != null ? !anId.equals(that.anId) : that.anId != null) return false;
        if (jwe != null ? !jwe.equals(that.jwe) : that.jwe != null) return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null)
            return false;
        if (doTracking != null ? !doTracking.equals(that.doTracking) : that.doTracking != null)
            return false;
        return doAnSync != null ? doAnSync.equals(that.doAnSync) : that.doAnSync == null;

    }

    @Override
    public int hashCode() {
        // The hash folds the same eight fields as equals, in declaration order, with 31 as
        // multiplier and 0 for null, so equal objects hash alike; for example, with only
        // environmentId set (hash h), result goes h, 31h, 31²h, up to 31⁶h after doAnSync, and int
        // overflow simply wraps.
        int result = cisCookieSet != null ? cisCookieSet.hashCode() : 0;
        result = 31 * result + (environmentId != null ? environmentId.hashCode() : 0);
        result = 31 * result + (anSyncUrl != null ? anSyncUrl.hashCode() : 0);
        result = 31 * result + (anId != null ? anId.hashCode() : 0);
        result = 31 * result + (jwe != null ? jwe.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (doTracking != null ? doTracking.hashCode() : 0);
        result = 31 * result + (doAnSync != null ? doAnSync.hashCode() : 0);
        return result;
    }

    public String getDoTracking() {
        return doTracking;
    }

    public void setDoTracking(String doTracking) {
        this.doTracking = doTracking;
    }

    public String getDoAnSync() {
        return doAnSync;
    }

    public void setDoAnSync(String doAnSync) {
        this.doAnSync = doAnSync;
    }

    @Override
    public String toString() {
        // Every field is printed quoted, including jwe, and a null field prints as 'null', so it
        // looks the same as the text "null".
        return "IdentifyData{" +
                "cisCookieSet='" + cisCookieSet + '\'' +
                ", environmentId='" + environmentId + '\'' +
                ", anSyncUrl='" + anSyncUrl + '\'' +
                ", anId='" + anId + '\'' +
                ", jwe='" + jwe + '\'' +
                ", userId='" + userId + '\'' +
                ", doTracking='" + doTracking + '\'' +
                ", doAnSync='" + doAnSync + '\'' +
                '}';
    }
}
