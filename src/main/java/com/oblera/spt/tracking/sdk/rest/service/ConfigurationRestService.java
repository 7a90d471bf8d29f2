package com.oblera.spt.tracking.sdk.rest.service;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.GET;

/**
 * The SDK config document, relative to the config endpoint.
 */
public interface ConfigurationRestService {

    @GET("/config.json")
    void configuration(Callback<JsonObject> callback);
}
