/*
 * Supplies OkHttp with a retry request after an authentication challenge: it reads the failed
 * request's method, URI and body, asks the APIAuthenticator for authorization headers built from
 * those three values, and returns a copy of the request carrying them.
 */
package com.raltania.tablo.model.client.rest;

import com.raltania.tablo.model.api.APIAuthenticator;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okio.Buffer;

/**
 * Authenticator that adds authorization headers to messages, based on a create authorization
 * headers method that assembles headers according to API requirements.
 */
public final class RestAuthenticator implements Authenticator {

    /**
     * Builds the header values; this class only copies them onto the request.
     */
    private final APIAuthenticator mAuthenticator;

    public RestAuthenticator(APIAuthenticator authenticator) {
        mAuthenticator = authenticator;
    }

    @Nullable
    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        final Request request = response.request();
        final String httpMethod = request.method();
        final URI uri = request.url().uri();

        // A request without a body is passed to the header builder as an empty string.
        String bodyStr = "";
        if (request.body() != null) {
            // The body is written into an in-memory buffer so its exact UTF-8 text can take part
            // in building the headers.
            final Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            bodyStr = buffer.readUtf8();
        }

        final Map<String, String> authHeaders = mAuthenticator.createAuthorizationHeaders(
                httpMethod,
                uri,
                bodyStr);

        final Request.Builder requestBuilder = response.request().newBuilder();
        for (Map.Entry<String, String> authHeader : authHeaders.entrySet()) {
            // header() replaces any existing header of the same name, so a repeated challenge
            // overwrites earlier authorization values instead of adding duplicates.
            requestBuilder.header(authHeader.getKey(), authHeader.getValue());
        }

        return requestBuilder.build();
    }
}
