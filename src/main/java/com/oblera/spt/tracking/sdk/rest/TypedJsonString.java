/*
 * Sends a string body with a JSON content type in UTF-8 instead of TypedString's plain-text type.
 */
package com.oblera.spt.tracking.sdk.rest;

import retrofit.mime.TypedString;

/**
 * A JSON request body.
 */
public class TypedJsonString extends TypedString {

    public TypedJsonString(String body) {
        super(body);
    }

    @Override
    public String mimeType() {
        return "application/json; charset=UTF-8";
    }
}
