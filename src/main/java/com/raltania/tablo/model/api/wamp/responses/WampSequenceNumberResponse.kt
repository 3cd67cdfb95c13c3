/*
 * Wraps one integer sequence number read from a JSON object by a Gson deserializer.
 */
package com.raltania.tablo.model.api.wamp.responses

import com.google.gson.JsonDeserializer

data class WampSequenceNumberResponse(val sequenceNumber: Int) {
    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<WampSequenceNumberResponse> { element, type, ctx ->
            val obj = element.asJsonObject
            // A missing key throws NullPointerException.
            WampSequenceNumberResponse(obj["sequenceNumber"].asInt)
        }
    }
}
