/*
 * Carries a single sequence number, which its serializer writes as a JSON object with the sole key
 * untilSequenceNumber.
 */
package com.raltania.tablo.model.api.wamp.requests

import com.google.gson.JsonSerializer

data class WampFinishSyncRequest(val untilSequenceNumber: Int) {
    companion object {
        @JvmStatic
        val serializer = JsonSerializer<WampFinishSyncRequest> { src, _, context ->
            context.serialize(mapOf("untilSequenceNumber" to src.untilSequenceNumber))
        }
    }
}
