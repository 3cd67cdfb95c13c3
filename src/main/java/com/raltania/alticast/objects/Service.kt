package com.raltania.alticast.objects

import com.google.gson.JsonDeserializer

/**
 * Plain alias of String, so any string is accepted as a service ID.
 */
typealias ServiceID = String

data class Service(val serviceId: String, val domainId: String? = null, val channelName: String? = null, val videoHeight: Int? = null, val channelNumber: ChannelNumber? = null) {

    companion object {

        val deserializer: JsonDeserializer<Service> = JsonDeserializer { jsonElement, _, _ ->
            jsonElement.asJsonObject.run {

                // Extract the major and minor channel numbers
                val minor = get("minor")?.asInt
                val major = get("major")?.asInt

                // Get all of the other relevant service data
                val id = get("id").asString
                val domainId = get("domainId")?.asString
                val channelName = get("name")?.asString
                val videoHeight = get("height")?.asInt

                // Store the major and minor as a "channel number" object
                val channelNumber = if (minor != null && major != null) ChannelNumber(minor, major) else null

                // Return the object
                Service(id, domainId, channelName, videoHeight, channelNumber)
            }
        }
    }
}
