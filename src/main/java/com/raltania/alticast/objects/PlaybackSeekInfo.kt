/*
 * Turns a JSON object's four numbers into PlaybackSeekInfo, keeping the start, current and end
 * times along with the playback rate.
 */
package com.raltania.alticast.objects

import com.google.gson.JsonDeserializer

data class PlaybackSeekInfo(val startTime: Double, val currentTime: Double, val endTime: Double, val playbackRate: Double) {

    companion object {
        val deserializer: JsonDeserializer<PlaybackSeekInfo> = JsonDeserializer { jsonElement, _, _ ->
            jsonElement.asJsonObject.run {
                // The JSON key rate fills playbackRate, while the other three keys match their
                // property names.
                PlaybackSeekInfo(
                    get("startTime").asDouble,
                    get("currentTime").asDouble,
                    get("endTime").asDouble,
                    get("rate").asDouble
                )
            }
    }
    }
}
