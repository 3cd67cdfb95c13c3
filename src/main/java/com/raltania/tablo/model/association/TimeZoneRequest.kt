/*
 * Holds a time-zone lookup keyed by server ID and postal code, and its Gson serializer writes them
 * as "sid" and "postal_code".
 */
package com.raltania.tablo.model.association

import com.google.gson.JsonObject
import com.google.gson.JsonSerializer

data class TimeZoneRequest(val serverID: String, val postalCode: String) {
    companion object {
        @JvmStatic
        val serializer = JsonSerializer<TimeZoneRequest> { src, _, _ ->
            JsonObject().also { json ->
                json.addProperty("sid", src.serverID)
                json.addProperty("postal_code", src.postalCode)
            }
        }
    }
}
