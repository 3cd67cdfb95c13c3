package com.raltania.tablo.analytics.events;

import com.raltania.tablo.analytics.AnalyticsEvent;

/**
 * This gets fired when the app is opened
 *
 */
public final class OpenedEvent extends AnalyticsEvent {
    @Override
    protected String getEventID() {
        // Changing this ID records app opens under a separate event name.
        return "OpenedEvent";
    }
}
