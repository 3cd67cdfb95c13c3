/*
 * Calls AnalyticsEvent's no-argument constructor and adds no properties; only the event ID is set
 * here.
 */
package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

class WampConnectionDroppedEvent : AnalyticsEvent() {
    override fun getEventID(): String = "Android:WAMP Connection Dropped"
}
