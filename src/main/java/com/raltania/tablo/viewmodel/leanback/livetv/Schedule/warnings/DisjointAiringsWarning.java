/*
 * Records a gap in one channel's schedule as a start time plus a length in milliseconds, and turns
 * it into a one-line text prefixed GAP.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule.warnings;

import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

import java.util.Date;

public class DisjointAiringsWarning implements TimelineWarning {

    private final long mDurationMillis;
    private final Date mStart;
    private final String mChannelName;

    public DisjointAiringsWarning(final String channelName, final Date start, final long durationMillis) {
        mChannelName = channelName;
        mStart = start;
        mDurationMillis = durationMillis;
    }

    @Override
    public String getDescription() {
        // The range is built from the start and the duration, so no end time needs to be stored.
        final String timeRange = DisplayFormatter.formattedTimeRange(mStart, mDurationMillis);
        return "GAP: Disjoint airings found on channel " + mChannelName + " between " + timeRange;
    }
}
