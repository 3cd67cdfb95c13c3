/*
 * Pairs a channel range with a date range to describe one slice of the schedule. The second
 * constructor builds both from counts, a start date and a duration. Equality, hashing and
 * subwindow checks all use both parts.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule;

import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.dates.DateRange;

import java.util.Date;

public final class Window {
    private final ChannelRange mChannelRange;
    private final DateRange mDateRange;

    /**
     * Both ranges are stored as given, without checks.
     */
    public Window(ChannelRange channelRange, DateRange dateRange) {
        mChannelRange = channelRange;
        mDateRange = dateRange;
    }

    public Window(int channelCount, int channelOffset, Date startAt, long durationMillis) {
        // Zero is accepted; only negative durations throw.
        if (durationMillis < 0) {
            throw new IllegalArgumentException("durationMillis cannot be negative");
        }
        mChannelRange = new ChannelRange(channelCount, channelOffset);
        mDateRange = DateRange.createWithOffsetFrom(startAt, durationMillis);
    }

    public ChannelRange getChannelRange() {
        return mChannelRange;
    }

    public DateRange getDateRange() {
        return mDateRange;
    }

    public Date getStart() {
        return mDateRange.getStartDate();
    }

    public Date getEnd() {
        return mDateRange.getEndDate();
    }

    /**
     * True only when the channel range and the date range each lie within the other window's
     * ranges.
     */
    public boolean isSubwindowOf(Window superwindow) {
        return mChannelRange.isSubrangeOf(superwindow.getChannelRange())
                && mDateRange.isSubrangeOf(superwindow.getDateRange());
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mChannelRange.hashCode(), mDateRange.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Window)) return false;
        Window other = (Window) o;
        return mChannelRange.equals(other.mChannelRange)
                && mDateRange.equals(other.mDateRange);
    }

    @Override
    public String toString() {
        return "Window(dateRange=" + mDateRange + ", "
                + "channelRange=" + mChannelRange + ")";
    }
}
