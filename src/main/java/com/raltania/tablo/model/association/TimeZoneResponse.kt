package com.raltania.tablo.model.association

import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.raltania.tablo.model.api.APIParser
import java.util.Date

/**
 * Result of a time zone lookup: either the resolved zone details or the error the server reported.
 */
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

    data class Error(val message: String, val code: Int) : TimeZoneResponse()

    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<TimeZoneResponse> { json, _, context ->
            val obj = json.asJsonObject
            // A present, non-null "error" object wins over every other field, so a reply carrying
            // both is read as Error.
            val errorMaybe = obj["error"]?.takeIf { it.isJsonNull.not() }
                ?.let { APIParser.deserializeV1<JsonObject>(context, it) }
            if (errorMaybe != null) {
                Error(
                    APIParser.deserializeV1(context, errorMaybe["message"]),
                    APIParser.deserializeV1<Int>(context, errorMaybe["code"])
                )
            } else {
                // "lat_lng" holds "latitude,longitude"
                val latLng = APIParser.deserializeV1<String>(context, obj["lat_lng"]).split(",")
                // "tz_name" fills timeZoneID and "tz" fills timeZoneName. Only the optional keys
                // are null-checked, and "lat_lng" must hold two comma-separated numbers, e.g.
                // "43.65,-79.38" gives latitude 43.65 and longitude -79.38.
                Success(
                    APIParser.deserializeV1(context, obj["cached"]),
                    APIParser.deserializeV1<Long>(context, obj["utc_offset"]),
                    APIParser.deserializeV1<Boolean>(context, obj["does_dst"]),
                    APIParser.deserializeV1(context, obj["tz_name"]),
                    APIParser.deserializeV1(context, obj["tz"]),
                    obj["locality"]?.takeIf { it.isJsonNull.not() }
                        ?.let { APIParser.deserializeV1<String>(context, it) },
                    obj["area"]?.takeIf { it.isJsonNull.not() }
                        ?.let { APIParser.deserializeV1<String>(context, it) },
                    obj["state"]?.takeIf { it.isJsonNull.not() }
                        ?.let { APIParser.deserializeV1<String>(context, it) },
                    latLng[0].toDouble(),
                    latLng[1].toDouble(),
                    obj["alternate_postal_code"]?.takeIf { it.isJsonNull.not() }
                        ?.let { APIParser.deserializeV1<String>(context, it) }
                )
            }
        }
    }
}
