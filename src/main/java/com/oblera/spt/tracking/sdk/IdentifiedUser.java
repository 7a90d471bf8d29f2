package com.oblera.spt.tracking.sdk;

/**
 * A user known by an id at a login system.
 */
class IdentifiedUser {
    private final String loginSystem;
    private final String id;

    IdentifiedUser(String loginSystem, String id) {
        this.loginSystem = loginSystem;
        this.id = id;
    }

    /**
     * E.g. ("spid.no", "42") gives "urn:spid.no:user:42".
     */
    String toUrn() {
        return "urn:" + loginSystem + ":user:" + id;
    }
}
