/*
 * Contract a schedule grid uses to pull channel rows, and the time spans within each row, by
 * index. The grid also learns from it how the timeline behaves, and tells it when the visible
 * region changes or a reload from a date is needed. unload releases the source.
 */
package com.raltania.tablo.leanback.ui.livetv.schedule;

import com.raltania.common.IndexPath;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.TimeSpan;

import java.util.Date;

public interface ScheduleContentProvider {
    void onReloadFromDate(Date date);

    void onVisibleRegionChanged(ScheduleRegion visibleRegion);

    ChannelData getChannelAt(int index);

    int getChannelCount();

    TimeSpan getSpanAt(int channelIndex, int spanIndex);

    TimeSpan getSpanAt(IndexPath indexPath);

    int getSpanCountForChannel(int channelIndex);

    ScheduleTimeBehaviour getTimeBehaviour();

    void unload();
}
