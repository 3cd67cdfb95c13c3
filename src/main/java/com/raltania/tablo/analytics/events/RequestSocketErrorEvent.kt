package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

/**
 * Connectivity Error
 *
 * @property path API path of the request
 * @property details error details
 */
data class RequestSocketErrorEvent(private val path: String,
                              private val details: String
)
    : AnalyticsEvent( mapOf(
        "API path" to path,
        "Details" to details
))
{
    override fun getEventID(): String {
        return "Android:REST Request Connectivity Error"
    }
}
