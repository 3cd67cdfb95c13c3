/*
 * Passes screen name, view-model class name and details to AnalyticsEvent as a three-key map,
 * while getEventID returns a constant ID.
 */
package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

data class UnknownErrorEvent(
    private val screenName: String,
    private val viewModelClassName: String,
    private val details: String
)
    : AnalyticsEvent(
    mapOf(
        "Screen" to screenName,
        "ViewModel" to viewModelClassName,
        "Details" to details
    )
) {
    override fun getEventID(): String = "Android:Unknown Error"
}
