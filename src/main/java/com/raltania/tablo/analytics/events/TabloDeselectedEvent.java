/*
 * Analytics event reported under the fixed ID TabloDeselectedEvent, with no properties passed.
 */
package com.raltania.tablo.analytics.events;

import com.raltania.tablo.analytics.AnalyticsEvent;

public final class TabloDeselectedEvent extends AnalyticsEvent {
    @Override
    protected String getEventID() {
        return "TabloDeselectedEvent";
    }
}
