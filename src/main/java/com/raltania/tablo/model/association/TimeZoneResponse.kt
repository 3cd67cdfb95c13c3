/*
 * Models the reply to a time-zone lookup as either a Success with offset, zone and location data
 * or an Error with a message and a code. The companion's Gson deserializer picks the variant by
 * the "error" key, then reads every field through APIParser.deserializeV1 with the same context.
 */
package com.raltania.tablo.model.association

import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.raltania.tablo.model.api.APIParser
import java.util.Date

sealed class TimeZoneResponse {
    data class Success(
        val cachedSince: Date,
        val utcOffset: Long,
        val doestDst: Boolean,
        val timeZoneID: String,
        val timeZoneName: String,
        val locality: String?,
        val area: String?,
        val state: String?,
        val latitude: Double,
        val longitude: Double,
        val alternatePostalCode: String?
    ) : TimeZoneResponse()

    /**
     * Filled from the "message" and "code" fields inside the response's error object.
     */
    data class Error(val message: String, val code: Int) : TimeZoneResponse()

    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<TimeZoneResponse> { json, _, context ->
            val obj = json.asJsonObject
            // An absent or JSON-null "error" counts as no error, so only a non-null error value
            // leads to the Error branch.
            val errorMaybe = obj["error"]?.takeIf { it.isJsonNull.not() }
                ?.let { APIParser.deserializeV1(context, it, JsonObject::class.java) }
            if (errorMaybe != null) {
                Error(
                    APIParser.deserializeV1(context, errorMaybe["message"], String::class.java),
                    APIParser.deserializeV1(context, errorMaybe["code"], Int::class.javaObjectType)
                )
            } else {
                // "lat_lng" holds "latitude,longitude"
                val latLng = APIParser.deserializeV1(context, obj["lat_lng"], String::class.java).split(",")
                Success(
                    APIParser.deserializeV1(context, obj["cached"], Date::class.java),
                    APIParser.deserializeV1(context, obj["utc_offset"], Long::class.javaObjectType),
                    APIParser.deserializeV1(context, obj["does_dst"], Boolean::class.javaObjectType),
                    APIParser.deserializeV1(context, obj["tz_name"], String::class.java),
                    APIParser.deserializeV1(context, obj["tz"], String::class.java),
                    obj["locality"]?.takeIf { it.isJsonNull.not() }
                        ?.let { APIParser.deserializeV1(context, it, String::class.java) },
                    obj["area"]?.takeIf { it.isJsonNull.not() }
                        ?.let { APIParser.deserializeV1(context, it, String::class.java) },
                    obj["state"]?.takeIf { it.isJsonNull.not() }
                        ?.let { APIParser.deserializeV1(context, it, String::class.java) },
                    latLng[0].toDouble(),
                    latLng[1].toDouble(),
                    obj["alternate_postal_code"]?.takeIf { it.isJsonNull.not() }
                        ?.let { APIParser.deserializeV1(context, it, String::class.java) }
                )
            }
        }
    }
}
