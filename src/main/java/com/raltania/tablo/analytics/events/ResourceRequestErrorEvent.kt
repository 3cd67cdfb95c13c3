/*
 * Passes the API path and error text to AnalyticsEvent as a two-key map, paired with a constant
 * event ID.
 */
package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

data class ResourceRequestErrorEvent(
    private val path: String,
    private val error: String
) : AnalyticsEvent(
    mapOf(
        "API path" to path,
        "Error" to error
    )
) {
    override fun getEventID(): String = "Android:REST Resource Request Failed"
}
