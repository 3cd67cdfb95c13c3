/*
 * Maps channel positions and dates onto segments, each spanning a fixed channel count and duration
 * taken from GridOptions. The origin is rounded down at construction, and time offsets count whole
 * segments from it. indicesIntersecting turns a channel span and a time span into segment indices.
 * getChannelsForSegment and getOriginForSegment map an index back to its channels and its start
 * date.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule.grid;

import com.google.common.collect.Lists;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.model.objects.guide.GuideChannel;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Grid {
    private final Date mOriginDate;
    private final List<GuideChannel> mChannels;
    private final GridOptions mOptions;

    public Grid(List<GuideChannel> channels, Date originDate) {
        this(channels, originDate, GridOptions.createDefaultOptions());
    }

    public Grid(List<GuideChannel> channels, Date originDate, GridOptions options) {
        mChannels = channels;
        // Uses the static overload with the argument options, because mOptions is still unassigned
        // here and the instance overload would read null.
        mOriginDate = roundDown(originDate, options);
        mOptions = options;
    }

    public GridOptions getOptions() {
        return mOptions;
    }

    public Date getOriginDate() {
        return mOriginDate;
    }

    public long getSegmentDurationMillis() {
        return mOptions.getSegmentDurationMillis();
    }

    public Date roundDown(Date date) {
        return roundDown(date, mOptions);
    }

    public static Date roundDown(Date date, GridOptions options) {
        return DateUtil.snapToIntervalMultipleFromStartOfDay(date, options.getSegmentDurationMillis());
    }

    private int timeOffsetWithStartDate(Date date) {
        return (int) Math.floor(fractionalTimeOffsetForDate(date));
    }

    private int timeOffsetWithEndDate(Date date) {
        return (int) Math.ceil(fractionalTimeOffsetForDate(date));
    }

    /**
     * Gives the number of segments between the origin and the date as a fraction. For example,
     * with 3-hour segments a date 4 hours after origin gives 1.33, which floors to 1 as a start
     * and ceils to 2 as an end.
     */
    private double fractionalTimeOffsetForDate(Date date) {
        long offset = date.getTime() - mOriginDate.getTime();
        return ((double) offset) / getSegmentDurationMillis();
    }

    /**
     * Example with 4 channels per segment and 10 channels: offset 2 spans 8 to 12, clipped to 10,
     * giving channels 8 and 9. The result is a subList view, and an offset past the end makes
     * subList throw.
     */
    public List<GuideChannel> getChannelsForSegment(GridIndex index) {
        int startChannel = index.getChannelOffset() * mOptions.getSegmentChannels();
        int endChannel = startChannel + mOptions.getSegmentChannels();
        endChannel = Math.min(mChannels.size(), endChannel);
        return mChannels.subList(startChannel, endChannel);
    }

    public Date getOriginForSegment(GridIndex index) {
        // The time offset is multiplied by the segment length, so it is read as a segment count.
        // Offset 2 with 3-hour segments is 21600 seconds, six hours after origin.
        int seconds = index.getTimeOffsetSeconds() * mOptions.getSegmentDurationSeconds();
        long timeOffsetMillis = TimeUnit.SECONDS.toMillis(seconds);
        return new Date(mOriginDate.getTime() + timeOffsetMillis);
    }

    public List<GridIndex> indicesIntersecting(int channelStart, int channelDuration, Date dateStart, long durationMillis) {
        // Both the time and channel bounds are rounded outward, so that every segment that is
        // even partially covered is included.
        int timeIndexLowerBound = timeOffsetWithStartDate(dateStart);
        int timeIndexUpperBound = timeOffsetWithEndDate(DateUtil.dateByAddingInterval(dateStart, durationMillis));

        double channelCount = mOptions.getSegmentChannels();
        int channelIndexLowerBound = (int) Math.floor(((double) channelStart) / channelCount);
        // With 4 channels per segment, start 5 and duration 6 give floor(5/4)=1 and ceil(11/4)=3,
        // so channel indices 1 and 2. Both upper bounds are exclusive.
        int channelIndexUpperBound = (int) Math.ceil((channelStart + channelDuration) / channelCount);

        List<GridIndex> result = Lists.newArrayList();
        for (int timeIndex = timeIndexLowerBound; timeIndex < timeIndexUpperBound; timeIndex++) {
            for (int channelIndex = channelIndexLowerBound; channelIndex < channelIndexUpperBound; channelIndex++) {
                GridIndex index = new GridIndex(channelIndex, timeIndex);
                result.add(index);
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Options take no part in equality or hashing.
        if (!(o instanceof Grid)) return false;
        Grid that = (Grid) o;
        return mOriginDate.equals(that.mOriginDate)
                && mChannels.equals(that.mChannels);
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mOriginDate.hashCode(), mChannels.hashCode());
    }

}
