/*
 * Passes the call name and error text to AnalyticsEvent as a two-key map, under a constant event
 * ID.
 */
package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

data class WampCallFailedEvent(
    private val call: String,
    private val error: String
) : AnalyticsEvent(
    mapOf("Call" to call, "Error" to error)
) {
    override fun getEventID(): String = "Android:WAMP Call Failed"
}
