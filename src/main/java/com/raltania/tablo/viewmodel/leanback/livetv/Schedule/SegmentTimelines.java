/*
 * Pairs a channel-to-timeline map with the warnings raised while building those timelines. Both
 * are kept as the passed references, so later changes to them show through the getters.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule;

import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.warnings.TimelineWarning;

import java.util.List;
import java.util.Map;

public class SegmentTimelines {

    private final Map<ChannelData, Timeline> mValues;
    private final List<TimelineWarning> mWarnings;

    public SegmentTimelines(Map<ChannelData, Timeline> values, List<TimelineWarning> warnings) {
        mValues = values;
        mWarnings = warnings;
    }

    public Map<ChannelData, Timeline> getValues() {
        return mValues;
    }

    public List<TimelineWarning> getWarnings() {
        return mWarnings;
    }
}
