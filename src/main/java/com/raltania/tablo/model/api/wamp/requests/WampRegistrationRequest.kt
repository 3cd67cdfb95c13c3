/*
 * Holds a device registration payload and a Gson serializer that writes it out as a JSON object.
 */
package com.raltania.tablo.model.api.wamp.requests

import com.google.gson.JsonSerializer

data class WampRegistrationRequest(
    val deviceID: String,
    val deviceName: String? = null
) {
    companion object {
        @JvmStatic
        val serializer =
            JsonSerializer<WampRegistrationRequest> { src, _, context ->
                context.serialize(
                    mapOf(
                        "deviceID" to src.deviceID,
                        "deviceName" to src.deviceName
                    )
                )
            }
    }
}
