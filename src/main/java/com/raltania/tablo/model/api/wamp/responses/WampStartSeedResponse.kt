/*
 * Carries seedUntilSequenceNumber and totalObjectCount, both read as integers from a JSON object
 * by a Gson deserializer.
 */
package com.raltania.tablo.model.api.wamp.responses

import com.google.gson.JsonDeserializer

data class WampStartSeedResponse(val seedUntilSequenceNumber: Int, val totalObjectCount: Int) {
    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<WampStartSeedResponse> { element, type, ctx ->
            val obj = element.asJsonObject
            // Both keys are required, and parsing throws if either is missing.
            WampStartSeedResponse(obj["seedUntilSequenceNumber"].asInt, obj["totalObjectCount"].asInt)
        }
    }
}
