/*
 * Models the Tablo's v1 WAMP messages, which travel as JSON arrays whose first element is a
 * numeric type code and whose other elements are positional fields. The outer companion's
 * deserializer reads that code and hands the same array to the matching subtype's own deserializer
 * through the Gson context, so those subtype deserializers must be registered with the Gson
 * instance for their parsing to be used. Call is the only type with a serializer, and it writes
 * the array back in the same positional layout.
 */
package com.raltania.tablo.model.api.wamp

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializer
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.kotlin.extensions.gson.asURI
import java.net.URI

/**
 * A sum type representing messages that are sent over the Tablo's
 * v1 WAMP protocol.
 */
sealed class WampMessage {
    /**
     * Numeric code written at index 0 of the wire array; the outer dispatcher maps codes 0 through
     * 8 to the subclasses below, so each value must stay unique and match that table.
     */
    abstract val typeID: Int

    data class Welcome(
            val sessionID: String,
            val protocolVersion: Int,
            val serverIdentifier: String
    ): WampMessage() {
        override val typeID = 0

        companion object {
            @JvmStatic
            val deserializer = JsonDeserializer<Welcome> { root, _, _ ->
                val message = root.asJsonArray
                // Index 0 holds the type code, so fields start at 1; for example [0, "s1", 1,
                // "srv"] becomes Welcome("s1", 1, "srv"), and a shorter array fails on the missing
                // index.
                Welcome(
                        message[1].asString,
                        message[2].asInt,
                        message[3].asString
                )
            }
        }
    }

    data class Prefix(val prefix: String, val uri: URI): WampMessage() {
        override val typeID = 1

        companion object {
            // Placeholder: the message contents are not parsed
            @JvmStatic
            val deserializer = JsonDeserializer<Prefix> { _, _, _ ->
                val uri = URI.create("")
                return@JsonDeserializer Prefix(
                    "prefix",
                    uri
                )
            }
        }
    }

    data class Call(val callID: String, val procedureURI: URI, val arguments: Any?): WampMessage() {
        override val typeID = 2

        companion object {
            // Placeholder: the message contents are not parsed
            @JvmStatic
            val deserializer = JsonDeserializer<Call> { _, _, _ ->
                val uri = URI.create("")
                return@JsonDeserializer Call(
                    "",
                    uri,
                    null
                )
            }

            @JvmStatic
            val serializer = JsonSerializer<Call> { src, _, context ->
                if (src.arguments != null) {
                    // Arguments are turned into a JsonElement first so they nest as one array
                    // element; the URI is written with toString so it appears as a plain JSON
                    // string.
                    val json = context.serialize(src.arguments)
                    context.serialize(arrayOf(
                            src.typeID,
                            src.callID,
                            src.procedureURI.toString(),
                            json
                    ))
                } else {
                    context.serialize(arrayOf(
                            src.typeID,
                            src.callID,
                            src.procedureURI.toString()
                    ))
                }
            }
        }
    }

    data class CallResult(val callID: String, val json: JsonElement): WampMessage() {
        override val typeID = 3

        companion object {
            @JvmStatic
            val deserializer = JsonDeserializer<CallResult> { root, _, _ ->
                val message = root.asJsonArray
                // The result at index 2 is kept as a raw JsonElement, so the caller that issued
                // the call, matched by callID, decides what type to decode it into.
                return@JsonDeserializer CallResult(
                        message[1].asString,
                        message[2]
                )
            }
        }
    }


    data class CallError(
            val callID: String,
            val errorUri: URI,
            val errorDescription: String,
            val errorDetails: JsonObject? = null
    ): WampMessage() {
        override val typeID = 4

        companion object {
            @JvmStatic
            val deserializer = JsonDeserializer<CallError> { root, _, context ->
                val message = root.asJsonArray
                // Layout is [4, callID, errorUri, description, details?]; the URI at index 2 is
                // read through the asURI extension.
                return@JsonDeserializer CallError(
                        message[1].asString,
                        message[2].asURI(),
                        message[3].asString,
                        if (message.size() >= 5) {
                            message[4]?.let {
                                if (!it.isJsonNull) {
                                    // Present details are decoded through APIParser.deserializeV1
                                    // with the same context, requested as a JsonObject.
                                    APIParser.deserializeV1(context, it, JsonObject::class.java)
                                } else {
                                    null
                                }
                            }
                        } else {
                            null
                        }
                )
            }
        }
    }

    /**
     * Carries no fields; its deserializer returns a new instance without reading the array, and
     * Unsubscribe, Publish and Event below work the same way.
     */
    class Subscribe: WampMessage() {
        override val typeID = 5

        companion object {
            @JvmStatic
            val deserializer = JsonDeserializer<Subscribe> { _, _, _ ->
                return@JsonDeserializer Subscribe()
            }
        }
    }

    class Unsubscribe: WampMessage() {
        override val typeID = 6

        companion object {
            @JvmStatic
            val deserializer = JsonDeserializer<Unsubscribe> { _, _, _ ->
                return@JsonDeserializer Unsubscribe()
            }
        }
    }

    class Publish: WampMessage() {
        override val typeID = 7

        companion object {
            @JvmStatic
            val deserializer = JsonDeserializer<Publish> { _, _, _ ->
                return@JsonDeserializer Publish()
            }
        }
    }

    class Event: WampMessage() {
        override val typeID = 8

        companion object {
            @JvmStatic
            val deserializer = JsonDeserializer<Event> { _, _, _ ->
                return@JsonDeserializer  Event()
            }
        }
    }

    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<WampMessage> { root, _, context ->
            val message = context.deserialize<JsonArray>(root, JsonArray::class.java)
            // For example [3, "42", {...}] goes to CallResult; index 0 must be numeric, and any
            // code outside 0 through 8 throws IllegalArgumentException naming that code.
            return@JsonDeserializer when (message[0].asInt) {
                0 -> context.deserialize(root, Welcome::class.java)
                1 -> context.deserialize(root, Prefix::class.java)
                2 -> context.deserialize(root, Call::class.java)
                3 -> context.deserialize(root, CallResult::class.java)
                4 -> context.deserialize(root, CallError::class.java)
                5 -> context.deserialize(root, Subscribe::class.java)
                6 -> context.deserialize(root, Unsubscribe::class.java)
                7 -> context.deserialize(root, Publish::class.java)
                8 -> context.deserialize(root, Event::class.java)
                else -> throw IllegalArgumentException("Unknown message type: ${message[0].asInt}")
            }
        }
    }
}
