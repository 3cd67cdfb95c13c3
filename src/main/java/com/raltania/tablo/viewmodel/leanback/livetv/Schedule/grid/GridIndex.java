/*
 * Identifies one grid segment by a channel offset and a time offset. Equality covers both ints, so
 * it can serve as a map or set key.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid;

import com.raltania.common.utils.HashUtil;

import java.util.concurrent.TimeUnit;

public final class GridIndex {
    private final int mChannelOffset;
    private final int mTimeOffsetSeconds;

    public GridIndex(int channelOffset, int timeOffsetSeconds) {
        mChannelOffset = channelOffset;
        mTimeOffsetSeconds = timeOffsetSeconds;
    }

    public int getChannelOffset() {
        return mChannelOffset;
    }

    public int getTimeOffsetSeconds() {
        return mTimeOffsetSeconds;
    }

    /**
     * Treats the stored value as seconds, so 2 becomes 2000.
     */
    public long getTimeOffsetMillis() {
        return TimeUnit.SECONDS.toMillis(mTimeOffsetSeconds);
    }

    /**
     * Hashes the same two fields that equals compares.
     */
    @Override
    public int hashCode() {
        return HashUtil.combine(mTimeOffsetSeconds, mChannelOffset);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GridIndex)) return false;
        GridIndex that = (GridIndex) o;
        return this.mTimeOffsetSeconds == that.mTimeOffsetSeconds
                && this.mChannelOffset == that.mChannelOffset;
    }

    @Override
    public String toString() {
        return "GridIndex(" + mChannelOffset + ", " + mTimeOffsetSeconds + ")";
    }
}
