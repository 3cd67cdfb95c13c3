package com.raltania.alticast

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.raltania.websocketapi.WebSocketMessage

import java.lang.reflect.Type

/**
 * A JSON-RPC remote procedure call to be transmitted to a device for processing.
 */
sealed class AlticastRequest : WebSocketMessage() {

    /**
     * A JSON-RPC remote procedure call.
     */
    data class Call(
        val id: Int,
        val method: String,
        val params: Parameters? = null,
        val rpcVersion: Double = AlticastSession.JSON_RPC_VERSION
    ) : AlticastRequest() {
        /**
         * Derived from the numeric id, so call 7 has messageId "7", which must match the id echoed
         * in the CallResult.
         */
        override val messageId: String = id.toString()

        companion object {
            /* Ensure a correct JSON representation is output when transmitting to the device. */
            val serializer = JsonSerializer<Call> { src, _, context ->
                JsonObject().apply {
                    // The version goes out as a string, so 2.0 is written as "2.0".
                    addProperty("jsonrpc", src.rpcVersion.toString())
                    addProperty("id", src.id)
                    addProperty("method", src.method)
                    // Always written, even when params is null; the result then depends on how the
                    // Gson instance treats nulls.
                    add("params", context.serialize(src.params))
                }
            }
        }
    }

    /**
     * The Alticast extension of JSON-RPC parameter structures which allows for a simple value to
     * also be specified. (As opposed to allowing for an object only.)
     */
    sealed class Parameters {
        /**
         * Each variant serializes to its bare value, with no wrapper naming the variant.
         */
        data class Array(val value: List<String>) : Parameters()
        data class Object(val value: Map<String, Any?>) : Parameters()
        data class Value(val value: Any) : Parameters()

        companion object {
            /* Ensure a correct JSON representation is output when transmitting to the device. */
            val serializer = JsonSerializer<Parameters> { src, _, context ->
                when (src) {
                    is Parameters.Array -> context.serialize(src.value)
                    is Parameters.Value -> context.serialize(src.value)
                    is Parameters.Object -> context.serialize(src.value)
                }
            }
        }
    }

    /**
     * The when has a branch for Call only, as it is the sole subclass; a new request type needs
     * its own branch here.
     */
    companion object {
        /* Ensure a correct JSON representation is output when transmitting to the device. */
        val serializer = JsonSerializer<AlticastRequest> { src, typeOfSrc, context ->
            when (src) {
                is Call -> Call.serializer.serialize(src, typeOfSrc, context)
            }
        }
    }
}
