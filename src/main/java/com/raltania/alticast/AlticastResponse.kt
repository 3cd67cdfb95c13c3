package com.raltania.alticast

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.raltania.websocketapi.WebSocketMessage

import java.lang.reflect.Type

/**
 * A message transmitted by the device in response to an [AlticastRequest].
 */
sealed class AlticastResponse : WebSocketMessage() {

    /**
     * An update from the device informing a new value any registered observers of a monitor
     * request (as opposed to a call request).
     */
    data class MethodUpdate(
        val rpcVersion: Double,
        val methodName: String,
        val json: JsonElement
    ) : AlticastResponse()

    /**
     * The successful result of a call request.
     *
     * Cast the [resultJson] element to your required type using:
     * ```
     * AlticastParser.createGson().fromJson<RequiredType>(json, RequiredType::class.java)
     * ```
     */
    data class CallResult(
        val id: Int,
        val rpcVersion: Double,
        val resultJson: JsonElement
    ) : AlticastResponse() {
        /**
         * Computed on each read from id, so 12 gives "12", the same form AlticastRequest.Call
         * uses.
         */
        override val messageId: String
            get() = id.toString()
    }

    /**
     * A generic message from the device that can't be correctly categorized.
     */
    data class Generic(val json: JsonElement) : AlticastResponse() {
        /**
         * Null because a generic message cannot be paired with any request.
         */
        override val messageId: String? = null
    }

    companion object {
        /* Ensure an object that casts to the correct JSON-RPC type is created. Note that we're
           just making a guess about which type we wanted, as we don't know what the server is
           actually sending until the message comes in. */
        val deserializer = JsonDeserializer<AlticastResponse> { json, _, _ ->
            val document = json.asJsonObject
            // A missing "jsonrpc", or an id that isn't numeric, throws here rather than yielding
            // Generic.
            when {
                // Both "id" and "result" must be present; a message with an id but no result, such
                // as an error, falls through to the later branches.
                document.has("id") && document.has("result") -> CallResult(
                    document.get("id").asInt,
                    document.get("jsonrpc").asDouble,
                    document.get("result")
                )
                // Checked only after the call result, so a message carrying id, result and method
                // is taken as a CallResult.
                document.has("method") -> MethodUpdate(
                    document.get("jsonrpc").asDouble,
                    document.get("method").asString,
                    document.get("params")
                )
                else -> Generic(json)
            }
        }
    }
}
