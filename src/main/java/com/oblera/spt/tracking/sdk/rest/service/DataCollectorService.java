package com.oblera.spt.tracking.sdk.rest.service;

import com.google.gson.JsonObject;
import com.oblera.spt.tracking.sdk.rest.TypedJsonString;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * The data collector: one event per POST to the config's datacollector URL.
 */
public interface DataCollectorService {

    @POST("/")
    JsonObject postEvent(@Body TypedJsonString event);

    @POST("/")
    void postEvent(@Body TypedJsonString event, Callback<JSONObject> callback);
}
