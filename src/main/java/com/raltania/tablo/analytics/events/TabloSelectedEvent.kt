/*
 * Hands serverVersion to AnalyticsEvent as the single "server_version" entry, under a constant
 * event ID.
 */
package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

data class TabloSelectedEvent(private val serverVersion: String) : AnalyticsEvent(
    mapOf(
        "server_version" to serverVersion
    )
) {
    override fun getEventID(): String = "TabloSelectedEvent"
}
