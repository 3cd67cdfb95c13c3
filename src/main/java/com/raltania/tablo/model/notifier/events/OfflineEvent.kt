/*
 * Decodes device offline notifications from JSON into OfflineEvent variants. The companion's Gson
 * deserializer switches on the "reason" string. It returns a shared singleton for reboot and
 * unrecognised reasons, or a new ChannelReceptionRecovery for channel reasons.
 */
package com.raltania.tablo.model.notifier.events

import com.google.gson.JsonDeserializer
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.objects.paths.ObjectPath

sealed class OfflineEvent {

    object Unknown : OfflineEvent()
    object SoftwareUpdateReboot : OfflineEvent()
    data class ChannelReceptionRecovery(val channelPath: ObjectPath?) : OfflineEvent()

    companion object {

        @JvmStatic
        val deserializer = JsonDeserializer<OfflineEvent> { json, _, context ->
            val jsonObj = json.asJsonObject
            when (jsonObj["reason"].asString) {
                "software_upgrade_reboot" -> SoftwareUpdateReboot
                "channel" -> run {
                    // An absent or JSON-null guide_channel_path gives
                    // ChannelReceptionRecovery(null); otherwise APIParser.deserializeV1 decodes it
                    // with this context.
                    val channelPath = jsonObj["guide_channel_path"]
                    ChannelReceptionRecovery(
                        if (channelPath != null && !channelPath.isJsonNull)
                            APIParser.deserializeV1(context, channelPath, ObjectPath::class.java)
                        else null
                    )
                }
                else -> Unknown
            }
        }
    }
}
