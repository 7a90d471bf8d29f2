/*
 * Retrofit calls intercept before each request of an adapter it is set on, adding the one
 * User-Agent string fixed at construction.
 */
package com.oblera.spt.tracking.sdk.rest;

import retrofit.RequestInterceptor;

/**
 * Sets the SDK's User-Agent on every request.
 */
public class CisDefaultHeadersInterceptor implements RequestInterceptor {

    private final String userAgent;

    public CisDefaultHeadersInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("User-Agent", userAgent);
    }
}
