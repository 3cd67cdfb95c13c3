/*
 * Builds User-Agent header maps for REST requests. The public accessor returns a new mutable map
 * holding only the bare identifier; the versioned form appends a version and details to that
 * identifier.
 */
package com.raltania.tablo.model.client.rest;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Headers to be sent with HTTP requests for REST API calls.
 */
public final class RestHeaders {

    private static final String USER_AGENT_IDENTIFIER = "Tablo-Android";

    public static Map<String, String> getUserAgentHeader() {
        return getGenericUserAgent();
   }

    private static Map<String, String> getGenericUserAgent() {
        // A new map is built on each call, so callers may add to it without affecting others.
        final Map<String, String> headers = Maps.newHashMap();
        headers.put("User-Agent", USER_AGENT_IDENTIFIER);
        return headers;
    }

    private static Map<String, String> getVersionedUserAgent(
            String systemVersion,
            String systemDetails) {

        // For example, version "4.2" and details "(Linux)" give "Tablo-Android/4.2 (Linux)".
        final String fullIdentifier
                = USER_AGENT_IDENTIFIER + "/" + systemVersion + " " + systemDetails;

        final Map<String, String> headers = Maps.newHashMap();
        headers.put("User-Agent", fullIdentifier);
        return headers;
    }

}
