/*
 * Analytics event sent with no properties, built through the no-argument AnalyticsEvent
 * constructor.
 */
package com.raltania.tablo.analytics.events

import com.raltania.tablo.analytics.AnalyticsEvent

/**
 *  Notification Stream Dropped
 */
class NotificationStreamDroppedEvent : AnalyticsEvent() {
    override fun getEventID(): String {
        return "Android:Notifications Stream Dropped"
    }
}
