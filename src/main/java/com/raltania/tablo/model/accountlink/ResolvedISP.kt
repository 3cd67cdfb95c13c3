/*
 * Pairs a resolved provider name with its URL, read from a JSON object by a Gson deserializer.
 */
package com.raltania.tablo.model.accountlink

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.net.URI

data class ResolvedISP(val name: String, val url: URI) {

    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<ResolvedISP> { json: JsonElement, _, context: JsonDeserializationContext? ->
            json.asJsonObject.run {
                // URI.create throws IllegalArgumentException on a malformed url string, which
                // fails the whole deserialization.
                ResolvedISP(
                    get("name").asString,
                    URI.create(get("url").asString)
                )
            }
        }
    }
}
