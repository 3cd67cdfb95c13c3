/*
 * Analytics event with no properties, identified only by its event ID.
 */
package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

class ClearUserInterfaceDataEvent : AnalyticsEvent() {
    override fun getEventID(): String {
        return "Android:Cleared UI Data"
    }
}
