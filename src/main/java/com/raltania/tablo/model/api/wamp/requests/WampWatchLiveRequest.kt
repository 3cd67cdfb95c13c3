/*
 * Builds a watch-live payload from a channel path, putting only the path's objectID on the wire
 * and inverting the fast-startup flag into the noFastStartup key.
 */
package com.raltania.tablo.model.api.wamp.requests

import com.google.gson.JsonSerializer
import com.raltania.tablo.model.objects.paths.ObjectPath

data class WampWatchLiveRequest(
    val channelPath: ObjectPath,
    val remoteBandwidth: Int = FULL_QUALITY_BANDWIDTH,
    val shouldUseFastStartup: Boolean = false
) {
    companion object {
        const val FULL_QUALITY_BANDWIDTH = 100000

        /**
         * With the default shouldUseFastStartup of false, the JSON carries noFastStartup set to
         * true.
         */
        @JvmStatic
        val serializer =
            JsonSerializer<WampWatchLiveRequest> { src, _, context ->
                context.serialize(
                    mapOf(
                        "channel" to src.channelPath.objectID,
                        "remoteBandwidth" to src.remoteBandwidth,
                        "noFastStartup" to !src.shouldUseFastStartup
                    )
                )
            }
    }
}
