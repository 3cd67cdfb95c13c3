/*
 * Has the same shape as the seed request, but its Gson serializer also adds a smartSyncVersion of
 * 1, which the data class has no field for.
 */
package com.raltania.tablo.model.api.wamp.requests

import com.google.gson.JsonSerializer

data class WampStartSyncRequest(
    val sinceSequenceNumber: Int,
    val maxObjects: Int
) {
    companion object {
        /**
         * Callers cannot set the version because it is fixed inside this lambda.
         */
        @JvmStatic
        val serializer =
            JsonSerializer<WampStartSyncRequest> { src, _, context ->
                context.serialize(
                    mapOf(
                        "sinceSequenceNumber" to src.sinceSequenceNumber,
                        "maxObjects" to src.maxObjects,
                        "smartSyncVersion" to 1
                    )
                )
            }
    }
}
