package com.raltania.tablo.analytics.events;

import com.raltania.tablo.analytics.AnalyticsEvent;

/**
 * This gets fired when a new Tablo IS has started
 *
 */
public final class InitialSetupStarted extends AnalyticsEvent
{
    @Override
    protected String getEventID()
    {
        // The event ID is the name analytics records, so renaming it splits the event's history.
        return "IS:Setup Started";
    }
}
