package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

/**
 *  Network Errors
 *
 *  @property screenName name of the screen where an error occurred
 *  @property details error details
 */
data class NetworkErrorEvent(private val screenName: String,
                             private val details: String)
: AnalyticsEvent(mapOf(
        "Screen" to screenName,
        "Details" to details
))
{
    override fun getEventID(): String {
        return "Android:Network Error"
    }
}
