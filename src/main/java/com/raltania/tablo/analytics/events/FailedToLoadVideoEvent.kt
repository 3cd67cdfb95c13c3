package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

/*
* @property details string describing the failure
* @property connectionType string describing the connection type in use
* @property uri string for the video being viewed at the time of the error
* @property isChannelPlayback boolean true for channel playback, false for a recording
* @property elapsedPlaybackTimeMs long time in ms the video was played prior to the error
* @property freeTunerCount number of tuners available
* @property availableStoragePercent % of unused storage
* @property tabloBoardType type of the Tablo device
*
*/
data class FailedToLoadVideoEvent(private val details: String,
                             private val connectionType: String,
                             private val uri: String,
                             private val isChannelPlayback: Boolean,
                             private val elapsedPlaybackTimeMs: Long,
                             private val freeTunerCount: Int?,
                             private val availableStoragePercent: Float?,
                             private val tabloBoardType: String?
) : AnalyticsEvent( generateEventProperties(details, connectionType, uri, isChannelPlayback, elapsedPlaybackTimeMs, freeTunerCount, availableStoragePercent, tabloBoardType) ) {

   /**
    * Properties are built before the superclass constructor runs, so the helper must live in the
    * companion.
    */
   companion object {

       private fun generateEventProperties(details: String,
                                   connectionType: String,
                                   uri: String,
                                   isChannelPlayback: Boolean,
                                   elapsedPlaybackTimeMs: Long,
                                   freeTunerCount: Int?,
                                   availableStoragePercent: Float?,
                                   tabloBoardType: String? ):
               Map<String, String> {

           // The five fixed keys are always present; the nullable ones below are added only when
           // known.
           val properties = mutableMapOf(
               "Details" to details,
               "Connection Type" to connectionType,
               "Playback URI" to uri,
               "Media Type" to if (isChannelPlayback) "Channel" else "Recording",
               "Elapsed Playback Time" to (elapsedPlaybackTimeMs / 1000f).toString()
           )

           // A null count omits the key entirely instead of sending "null".
           freeTunerCount?.let { ftc ->
               properties.put("Num Free Tuners", ftc.toString())
           }

           availableStoragePercent?.let { aspc ->
               properties.put("Free Storage %", aspc.toString())
           }

           tabloBoardType?.let { tbt ->
               properties.put("Tablo Type", tbt)
           }

           // Copied to a read-only map so later changes to the builder can't reach the event.
           return properties.toMap()
       }
   }

    override fun getEventID(): String {
        return "Android:Failed to load video"

    }
}
