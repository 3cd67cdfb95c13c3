/*
 * Contract for authorizing HTTP calls: builds header maps from a verb, URI and optional body, or
 * applies them straight onto an OkHttp request builder.
 */
package com.raltania.tablo.model.api

import java.net.URI
import okhttp3.Request

interface APIAuthenticator {
    fun createAuthorizationHeaders(verb: String, url: URI): Map<String, String>

    fun createAuthorizationHeaders(verb: String, url: URI, content: String): Map<String, String>

    fun authorizeRequest(builder: Request.Builder, verb: String, uri: URI)

    fun authorizeRequest(builder: Request.Builder, verb: String, uri: URI, content: String)
}
