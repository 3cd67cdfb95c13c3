/*
 * Records an error in a guide element on one channel as a start time plus a millisecond length,
 * and reports it as a one-line text prefixed ELEMENT.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule.warnings;

import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

import java.util.Date;

/**
 * Guide Element error tracking
 */
public class ElementErrorWarning implements TimelineWarning {

    private final long mDurationMillis;
    private final Date mStart;
    private final String mChannelName;

    public ElementErrorWarning(final String channelName, final Date start, final long durationMillis) {
        mChannelName = channelName;
        mStart = start;
        mDurationMillis = durationMillis;
    }

    @Override
    public String getDescription() {
        // Start and duration go to the same formatter call used by the gap warning, so both show
        // their ranges in one style.
        final String timeRange = DisplayFormatter.formattedTimeRange(mStart, mDurationMillis);
        return "ELEMENT: Error occurred on channel " + mChannelName + " between " + timeRange;
    }
}
