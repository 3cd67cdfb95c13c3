/*
 * Builds a recording-playback payload whose serializer writes the path's objectID, the bandwidth
 * and a recordingType string chosen from the path's kind by recordedObjectType, which rejects
 * kinds that are not recorded airings.
 */
package com.raltania.tablo.model.api.wamp.requests

import com.google.gson.JsonSerializer
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath

data class WampWatchRecordingRequest(
    val path: ObjectPath,
    val remoteBandwidth: Int = FULL_QUALITY_BANDWIDTH
) {
    companion object {
        /**
         * Has the same value as the constant in WampWatchLiveRequest, but the two are separate and
         * can drift apart.
         */
        const val FULL_QUALITY_BANDWIDTH = 100000

        @JvmStatic
        val serializer =
            JsonSerializer<WampWatchRecordingRequest> { src, _, context ->
                context.serialize(
                    mapOf(
                        "recordingType" to recordedObjectType(src.path),
                        "objectID" to src.path.objectID,
                        "remoteBandwidth" to src.remoteBandwidth
                    )
                )
            }

        /**
         * Maps the four recorded ObjectKind values to their wire names, and any other kind throws
         * IllegalArgumentException, so serializing such a request fails.
         */
        private fun recordedObjectType(path: ObjectPath): String {
            val objectKind = path.kind

            return when (objectKind) {
                ObjectKind.RECORDED_SPORT_EVENT -> "recSportEvent"
                ObjectKind.RECORDED_EPISODE -> "recEpisode"
                ObjectKind.RECORDED_MOVIE_AIRING -> "recMovieAiring"
                ObjectKind.RECORDED_MANUAL_PROGRAM_AIRING -> "recManualProgramAiring"
                else -> throw IllegalArgumentException("Given path is not for a RecordedAiring: $path")
            }
        }
    }
}
