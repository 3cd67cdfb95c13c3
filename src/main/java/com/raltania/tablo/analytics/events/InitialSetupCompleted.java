package com.raltania.tablo.analytics.events;

import com.raltania.tablo.analytics.AnalyticsEvent;

/**
 * This gets fired when a new Tablo IS has been completed
 *
 */
public final class InitialSetupCompleted extends AnalyticsEvent
{
    @Override
    protected String getEventID()
    {
        // The event ID is the name analytics records for this event, so changing it splits reports
        // across two names.
        return "IS:Setup Completed";
    }
}
