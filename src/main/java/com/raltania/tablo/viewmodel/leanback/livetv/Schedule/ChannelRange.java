/*
 * Describes a run of channels by start index and length, with an end one past the last index and a
 * test for whether one run lies inside another.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule;

import com.raltania.common.utils.HashUtil;

public final class ChannelRange {
    final private int mStart;
    final private int mLength;

    public ChannelRange(int start, int length) {
        mStart = start;
        mLength = length;
    }

    public int getStart() {
        return mStart;
    }

    public int getLength() {
        return mLength;
    }

    /**
     * The end is exclusive: start 5 with length 3 covers 5, 6 and 7 and returns 8.
     */
    public int getEnd() {
        return mStart + mLength;
    }

    /**
     * Both ends must lie within other. With other at start 5, length 3 (end 8), start 6 with
     * length 2 ends at 8 and counts, while start 6 with length 3 ends at 9 and does not.
     */
    public boolean isSubrangeOf(ChannelRange other) {
        return (getStart() >= other.getStart() &&
                getEnd() <= other.getEnd());
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ChannelRange)) {
            return false;
        }

        ChannelRange other = (ChannelRange)object;
        return mStart == other.mStart &&
                mLength == other.mLength;
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mStart, mLength);
    }

    @Override
    public String toString() {
        return "ChannelRange(start=" + mStart + ", length=" + mLength + ')';
    }
}
