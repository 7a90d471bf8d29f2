package com.oblera.spt.tracking.sdk.rest.service;

import com.oblera.spt.tracking.sdk.rest.TypedJsonString;
import com.oblera.spt.tracking.sdk.rest.models.IdentifyData;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * The CIS identify endpoint, relative to the config's cis URL.
 */
public interface CisRestService {

    @POST("/identify")
    void identify(@Body TypedJsonString body, Callback<IdentifyData> callback);
}
