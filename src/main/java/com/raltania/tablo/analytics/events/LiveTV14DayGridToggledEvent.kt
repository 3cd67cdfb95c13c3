/*
 * Event carrying one property, "14-Day Grid Enabled", set to "true" or "false" from the toggle
 * state.
 */
package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

/**
 * 14 Day Grid Toggled
 */
data class LiveTV14DayGridToggledEvent(private val fourteenDayGridEnabled: Boolean
)
    : AnalyticsEvent( mapOf(
        "14-Day Grid Enabled" to fourteenDayGridEnabled.toString()
    )
)  {
    override fun getEventID(): String {
        return "Android:14-Day Grid Toggled"
    }
}
