/*
 * Holds the parameters for starting a seed and serializes them with Gson into a JSON object keyed
 * by the same names.
 */
package com.raltania.tablo.model.api.wamp.requests

import com.google.gson.JsonSerializer

data class WampStartSeedRequest(
    val sinceSequenceNumber: Int,
    val maxObjects: Int
) {
    companion object {
        /**
         * Both Ints are written exactly as given, with no range check made here.
         */
        @JvmStatic
        val serializer =
            JsonSerializer<WampStartSeedRequest> { src, _, context ->
                context.serialize(
                    mapOf(
                        "sinceSequenceNumber" to src.sinceSequenceNumber,
                        "maxObjects" to src.maxObjects
                    )
                )
            }
    }
}
