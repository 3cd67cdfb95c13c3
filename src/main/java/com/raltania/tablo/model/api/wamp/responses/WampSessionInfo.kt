/*
 * Holds server session details read from a JSON object by a Gson deserializer, where three JSON
 * keys differ from the property names.
 */
package com.raltania.tablo.model.api.wamp.responses

import com.google.gson.JsonDeserializer

data class WampSessionInfo(

        val serverID: String,

        val serverName: String,

        val playbackPort: Int,

        val forceCacheReload: Boolean,

        val compatibleClient: Boolean,

        val isLocalConnection: Boolean,

        val isGuest: Boolean
) {

    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<WampSessionInfo> { element, type, context ->
            val obj = element.asJsonObject
            // Arguments are positional and must follow the constructor order: JSON name feeds
            // serverName, localConnection feeds isLocalConnection and guest feeds isGuest.
            WampSessionInfo(
                    obj["serverID"].asString,
                    obj["name"].asString,
                    obj["playbackPort"].asInt,
                    obj["forceCacheReload"].asBoolean,
                    obj["compatibleClient"].asBoolean,
                    obj["localConnection"].asBoolean,
                    obj["guest"].asBoolean
            )
        }
    }
}
