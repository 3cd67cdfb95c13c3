/*
 * Authorizes API requests with one Authorization header made from the client ID. The verb, URI and
 * body are ignored, so every overload gives the same header. The overloads that take content
 * forward to the plain ones. authorizeRequest copies each header onto the OkHttp builder. The
 * companion's calculateSignature applies the hmacMD5 extension to the session ID with the client
 * key.
 */
package com.raltania.tablo.model.api.wamp

import com.raltania.tablo.model.api.APIAuthenticator
import com.raltania.tablo.model.api.auth.hmacMD5
import java.net.URI
import kotlin.jvm.JvmStatic
import okhttp3.Request

class WampAPIAuthenticator(private val clientID: String) : APIAuthenticator {

    override fun createAuthorizationHeaders(verb: String, uri: URI): Map<String, String> {
        return mapOf("Authorization" to "tablo-w:$clientID")
    }

    override fun createAuthorizationHeaders(verb: String, uri: URI, content: String): Map<String, String> {
        return createAuthorizationHeaders(verb, uri)
    }

    override fun authorizeRequest(builder: Request.Builder, verb: String, uri: URI) {
        for ((k, v) in createAuthorizationHeaders(verb, uri)) {
            // OkHttp's header() replaces any value already set under the same name rather than
            // adding a second one.
            builder.header(k, v)
        }
    }

    override fun authorizeRequest(builder: Request.Builder, verb: String, uri: URI, content: String) {
        authorizeRequest(builder, verb, uri)
    }

    companion object {
        /**
         * Generates the signature from the given [clientKey] and [sessionID]
         *
         * @param clientKey The client key
         * @param sessionID The session ID
         * @return The signature
         */
        @JvmStatic
        fun calculateSignature(clientKey: String, sessionID: String): String {
            return sessionID.hmacMD5(clientKey)
        }
    }
}
