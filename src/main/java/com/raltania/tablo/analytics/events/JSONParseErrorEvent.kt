package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

/**
 * JSON Parsing Error
 *
 * @property details error details
 * @property jsonLength total number of bytes in the JSON payload
 * @property path API path of the request
 */
data class JSONParseErrorEvent(private val details: String,
                              private val jsonLength: Int,
                              private val path: String)
    : AnalyticsEvent(mapOf<String,String>(
            "Details" to details,
            "Bytes" to jsonLength.toString(),
            "API path" to path
    )){
    override fun getEventID(): String {
        return "Android:JSON Parse Error"
    }
}
