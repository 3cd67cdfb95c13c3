/*
 * Holds the pair of guide airings found out of order or overlapping, and on request builds a
 * one-line INTEGRITY text naming the channel and both airings' time ranges.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule.warnings;

import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

public class OutOfOrderWarning implements TimelineWarning {

    private final GuideAiring mLhs;
    private final GuideAiring mRhs;

    public OutOfOrderWarning(final GuideAiring lhs, final GuideAiring rhs) {
        mLhs = lhs;
        mRhs = rhs;
    }

    @Override
    public String getDescription() {

        // The channel comes from the first airing alone, and each range uses that airing's own air
        // date and duration.
        return "INTEGRITY: Out-of-order or overlapping airings on channel "
                + mLhs.getAiringInfo().getChannelPath().toString()
                + ", first: " + DisplayFormatter.formattedTimeRange(mLhs.getAiringInfo().getAirDate(), mLhs.getAiringInfo().getDurationMillis())
                + ", second: " + DisplayFormatter.formattedTimeRange(mRhs.getAiringInfo().getAirDate(), mRhs.getAiringInfo().getDurationMillis())
                ;
    }

}
