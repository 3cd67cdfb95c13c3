/*
 * Reads three string credentials from a JSON object with a Gson deserializer.
 */
package com.raltania.tablo.model.api.wamp.responses

import com.google.gson.JsonDeserializer

data class WampRegistrationInfo(val clientID: String, val clientKey: String, val deviceKey: String) {
    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<WampRegistrationInfo> { element, type, ctsx ->
            val obj = element.asJsonObject
            // A missing key yields null, so asString throws NullPointerException and parsing
            // fails.
            WampRegistrationInfo(obj["clientID"].asString, obj["clientKey"].asString, obj["deviceKey"].asString)
        }
    }
}
