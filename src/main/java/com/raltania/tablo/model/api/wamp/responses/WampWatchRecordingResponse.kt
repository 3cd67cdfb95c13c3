/*
 * Wraps a relative playlist URL read from JSON by Gson.
 */
package com.raltania.tablo.model.api.wamp.responses

import com.google.gson.JsonDeserializer

data class WampWatchRecordingResponse(val relativePlaylistUrl: String) {
    companion object {
        /**
         * Exposes a static deserializer getter on the outer class for Java callers.
         */
        @JvmStatic
        val deserializer = JsonDeserializer<WampWatchRecordingResponse> { element, type, ctx ->
            val obj = element.asJsonObject
            WampWatchRecordingResponse(obj["relativePlaylistURL"].asString)
        }
    }
}
