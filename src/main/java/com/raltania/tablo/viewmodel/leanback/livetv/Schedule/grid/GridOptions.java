/*
 * Fixes the segment size for a grid: how many channels and how many whole hours each segment
 * spans, exposed in several time units.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid;

import java.util.concurrent.TimeUnit;

public class GridOptions {
    private final int mSegmentChannels;
    private final int mSegmentHours;

    public GridOptions(int segmentChannels, int segmentHours) {
        mSegmentChannels = segmentChannels;
        mSegmentHours = segmentHours;
    }

    public int getSegmentDurationSeconds() {
        return (int) TimeUnit.HOURS.toSeconds(mSegmentHours);
    }

    public long getSegmentDurationMillis() {
        return TimeUnit.HOURS.toMillis(mSegmentHours);
    }

    public int getSegmentDurationMinutes() {
        return (int) TimeUnit.HOURS.toMinutes(mSegmentHours);
    }

    public int getSegmentChannels() {
        return mSegmentChannels;
    }

    public int getSegmentDurationHours() {
        return mSegmentHours;
    }

    public static GridOptions createDefaultOptions() {
        // Segments of 4 channels and 3 hours, which is 180 minutes or 10800 seconds.
        return new GridOptions(4, 3);
    }
}
