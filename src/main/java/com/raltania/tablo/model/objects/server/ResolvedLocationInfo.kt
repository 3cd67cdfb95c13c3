/*
 * Gson deserializers that build a ResolvedLocationInfo from a JSON object holding a "location"
 * object and a "timezone" object. The outer deserializer does not read the inner fields itself: it
 * hands each inner object to the deserialization context, which picks whatever adapter the calling
 * Gson has for Location or Timezone. The keyed parsers below only take part if they are registered
 * on that same Gson instance.
 */
package com.raltania.tablo.model.objects.server

import com.google.gson.JsonDeserializer

data class ResolvedLocationInfo(val location: Location, val timezone: Timezone) {

    data class Location(val name: String, val postalCode: String)

    data class Timezone(
        val name: String,
        val rawOffset: Long,
        val dstOffset: Long
    )

    companion object {

        @JvmStatic
        val locationDeserializer: JsonDeserializer<Location> = JsonDeserializer { json, _, _ ->
            val jsonObject = json.asJsonObject
            // Both keys are required. A missing key makes the lookup return null, and calling
            // asString on it throws, so no partial Location is built.
            Location(
                name = jsonObject["name"].asString,
                postalCode = jsonObject["postal_code"].asString
            )
        }

        @JvmStatic
        val timezoneDeserializer: JsonDeserializer<Timezone> = JsonDeserializer { json, _, _ ->
            val jsonObject = json.asJsonObject
            // All three keys are required in the same way. Each offset must be readable as a Long.
            Timezone(
                name = jsonObject["name"].asString,
                rawOffset = jsonObject["raw_offset"].asLong,
                dstOffset = jsonObject["dst_offset"].asLong
            )
        }

        // Location and timezone are read from their own keys of the outer object
        @JvmStatic
        val deserializer: JsonDeserializer<ResolvedLocationInfo> = JsonDeserializer { json, _, context ->
            val jsonObject = json.asJsonObject
            // The Location class token decides which registered adapter parses this inner object.
            val location = context.deserialize<Location>(jsonObject["location"], Location::class.java)
            val timezone = context.deserialize<Timezone>(jsonObject["timezone"], Timezone::class.java)
            ResolvedLocationInfo(
                location = location,
                timezone = timezone
            )
        }
    }
}
