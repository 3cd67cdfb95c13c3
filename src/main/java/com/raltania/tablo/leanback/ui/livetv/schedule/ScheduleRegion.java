/*
 * Immutable region of the schedule: a channel range plus a time window that starts at a date and
 * lasts durationMillis. The end date is computed once in the constructor. Equality and hashing
 * cover all four fields, and empty() gives a zero-channel, zero-length region at DateUtil's
 * distant past.
 */
package com.raltania.tablo.leanback.ui.livetv.schedule;

import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelRange;

import java.util.Date;

public final class ScheduleRegion {

    private final ChannelRange mChannels;
    private final Date mStartDate;
    private final long mDurationMillis;
    private final Date mEndDate;

    public ScheduleRegion(ChannelRange channels, Date startDate, long durationMillis) {
        // Zero is allowed, and empty() depends on it. Negative durations throw
        // IllegalStateException.
        if (durationMillis < 0) {
            throw new IllegalStateException("durationMillis cannot be negative");
        }

        mChannels = channels;
        mStartDate = startDate;
        mDurationMillis = durationMillis;
        mEndDate = DateUtil.dateByAddingInterval(mStartDate, mDurationMillis);
    }

    public ChannelRange getChannels() {
        return mChannels;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public long getDurationMillis() {
        return mDurationMillis;
    }

    public static ScheduleRegion empty() {
        return new ScheduleRegion(new ChannelRange(0, 0), DateUtil.distantPast(), 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScheduleRegion)) {
            return false;
        }

        ScheduleRegion other = (ScheduleRegion) obj;

        return mChannels.equals(other.getChannels())
                && mStartDate.equals(other.getStartDate())
                && mEndDate.equals(other.getEndDate())
                && mDurationMillis == other.getDurationMillis();
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of the duration. This affects only how well hashes
        // spread, because equals still compares the full long.
        return HashUtil.combine(mChannels.hashCode(), mStartDate.hashCode(), mEndDate.hashCode(), (int) mDurationMillis);
    }

    @Override
    public String toString() {
        // The end date is left out because it follows from the start and the duration.
        return "ScheduleRegion(channels=" + mChannels + ", start=" + getStartDate() + ", duration=" + getDurationMillis() + ")";
    }

}
