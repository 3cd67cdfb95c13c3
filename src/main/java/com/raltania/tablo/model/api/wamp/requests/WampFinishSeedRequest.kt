/*
 * Holds one sequence number and serializes it as a JSON object whose only key is
 * untilSequenceNumber.
 */
package com.raltania.tablo.model.api.wamp.requests

import com.google.gson.JsonSerializer

data class WampFinishSeedRequest(val untilSequenceNumber: Int) {
    companion object {
        @JvmStatic
        val serializer = JsonSerializer<WampFinishSeedRequest> { src, _, context ->
            context.serialize(mapOf("untilSequenceNumber" to src.untilSequenceNumber))
        }
    }
}
