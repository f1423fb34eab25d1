/*
 * An OkHttp interceptor that rebuilds each outgoing request with the configured User-Agent before
 * passing it on down the chain.
 */
package com.telrerix.eventsential.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the User-Agent header of every request to the value it is built with.
 */
public class OkHttp3UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public OkHttp3UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent already on the request rather than adding a second one.
        Request request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(request);
    }
}
