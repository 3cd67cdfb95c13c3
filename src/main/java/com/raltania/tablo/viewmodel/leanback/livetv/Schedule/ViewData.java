/*
 * Holds a window, an ordered channel list and a timeline per channel, and derives new instances
 * instead of changing this one. applyUpdatedTimelines merges incoming timelines into the existing
 * ones after trimming them to the window's date range. It then pads the result with unknown spans
 * and merges adjacent spans. shift moves the same channels onto a new date range, and segmented
 * splits every timeline from the window start. The channel list sets the order that get and
 * channelsAndTimelines report.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.raltania.common.Pair;
import com.raltania.common.collections.MapUtil;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.dates.DateRange;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Timelines for a list of channels within a window.
 */
public final class ViewData {
    private final Window mWindow;
    private final List<ChannelData> mChannels;
    private final Map<ChannelData, Timeline> mTimelines;

    public ViewData(Window window, List<ChannelData> channels, Map<ChannelData, Timeline> timelines) {
        mWindow = window;
        mChannels = channels;
        mTimelines = timelines;
    }

    public Window getWindow() {
        return mWindow;
    }

    public Map<ChannelData, Timeline> getTimelines() {
        return mTimelines;
    }

    public List<ChannelData> getChannels() {
        return mChannels;
    }

    /**
     * Turns a position in the channel list into its timeline. An out-of-range index throws from
     * List.get, and a channel missing from the map yields null.
     */
    public Timeline get(int channelIndex) {
        ChannelData channel = mChannels.get(channelIndex);
        return mTimelines.get(channel);
    }

    /**
     * Only channels already in this view are visited, so update entries for other channels are
     * dropped. Channels without an update keep their old timeline through the copied map.
     */
    public ViewData applyUpdatedTimelines(Map<ChannelData, Timeline> timelines) {
        // Copy the existing timelines
        Map<ChannelData, Timeline> newTimelines = Maps.newHashMap(mTimelines);

        // Update timelines with new data (trimming out-of-range data as needed)
        for (Map.Entry<ChannelData, Timeline> existingEntry : mTimelines.entrySet()) {
            ChannelData channel = existingEntry.getKey();
            Timeline existingTimeline = existingEntry.getValue();

            Timeline updateTimeline = timelines.get(channel);
            if (updateTimeline == null) {
                // Nothing to update for this timeline
                continue;
            }

            // Trim timeline to fit window
            Timeline trimmedTimeline = updateTimeline.trimmed(mWindow.getDateRange());
            if (trimmedTimeline == null) {
                // This data was updated for a region outside our viewing window. Ignore.
                continue;
            }

            Timeline newTimeline = existingTimeline.applyUpdatedTimeline(trimmedTimeline);

            // Pad out timeline just in case it was trimmed, then merge adjacent spans
            newTimeline = newTimeline.padded(TimeSpan.Kind.UNKNOWN, mWindow.getDateRange()).consolidated();

            // Overwrites the copied entry, so the new map has exactly the keys of the old one.
            newTimelines.put(channel, newTimeline);
        }

        return new ViewData(mWindow, mChannels, newTimelines);
    }

    /**
     * Only the other view's timelines are used. Its window and channel list are ignored, and
     * trimming uses this view's window.
     */
    public ViewData applyUpdatedViewData(ViewData updatedViewData) {
        Map<ChannelData, Timeline> updatedTimelines = updatedViewData.getTimelines();
        return applyUpdatedTimelines(updatedTimelines);
    }

    /**
     * An empty timeline map counts as completely known, because false is returned only on the
     * first timeline that is not.
     */
    public boolean isCompletelyKnown() {
        for (Map.Entry<ChannelData, Timeline> timelineCell : mTimelines.entrySet()) {
            Timeline timeline = timelineCell.getValue();
            if (!timeline.isCompletelyKnown()) return false;
        }
        return true;
    }

    /**
     * Pairs follow the channel list order, and a channel with no timeline gets a null second
     * element.
     */
    public List<Pair<ChannelData, Timeline>> channelsAndTimelines() {
        List<Pair<ChannelData, Timeline>> channelsAndTimelines = Lists.newArrayList();
        for (ChannelData channel : mChannels) {
            Timeline timeline = mTimelines.get(channel);
            Pair<ChannelData, Timeline> pair = new Pair<>(channel, timeline);
            channelsAndTimelines.add(pair);
        }
        return channelsAndTimelines;
    }


    /**
     * Every timeline is split with the window start as anchor, so all channels share segment
     * boundaries.
     */
    public ViewData segmented(long segmentDurationMillis) {
        Map<ChannelData, Timeline> segmentedTimelines = Maps.newHashMap();
        for (Map.Entry<ChannelData, Timeline> cell : mTimelines.entrySet()) {
            ChannelData channel = cell.getKey();
            Timeline timeline = cell.getValue();
            Timeline segmentedTimeline = timeline.segmented(segmentDurationMillis, getWindow().getStart());
            segmentedTimelines.put(channel, segmentedTimeline);
        }
        return new ViewData(getWindow(), getChannels(), segmentedTimelines);
    }

    public String textVisualization() {
        return new ScheduleFormatter().stringFromViewData(this);
    }

    @Override
    public boolean equals(Object o) {
        // Only the window and timelines are compared, and hashCode uses the same two fields. Two
        // views whose channel lists differ but whose timelines match are equal.
        if (!(o instanceof ViewData)) return false;
        ViewData vd = (ViewData) o;
        return mWindow.equals(vd.mWindow)
                && mTimelines.equals(vd.mTimelines);
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mWindow.hashCode(), mTimelines.hashCode());
    }

    @Override
    public String toString() {
        return "ViewData(window=" + mWindow + ", "
                + "timeline=" + MapUtil.toString(mTimelines) + ")";
    }

    /**
     * The channel range is kept and only the date range is replaced. Each timeline is chopped to
     * the new range and padded with unknown spans to fill it.
     */
    public ViewData shift(DateRange dateRange) {
        Window window = new Window(mWindow.getChannelRange(), dateRange);
        Map<ChannelData, Timeline> timelines = Maps.newHashMap();
        for (Map.Entry<ChannelData, Timeline> cell : mTimelines.entrySet()) {
            ChannelData channel = cell.getKey();
            Timeline timeline = cell.getValue();
            timeline = timeline.chopped(dateRange);
            if (timeline != null) {
                timelines.put(channel, timeline.padded(TimeSpan.Kind.UNKNOWN, dateRange).consolidated());
            }
            else {
                // Completely out of range -- should have no content
                TimeSpan span = TimeSpan.makeUnknownTimeSpan(dateRange.getStartDate(), dateRange.getDurationMillis());
                timelines.put(channel, new Timeline(Lists.newArrayList(span)));
            }
        }
        return new ViewData(window, mChannels, timelines);
    }

    /**
     * True when every listed channel is in the set, including for an empty list.
     */
    private static boolean validateChannels(Set<ChannelData> globalChannels, List<ChannelData> localChannels) {
        for (ChannelData channel : localChannels) {
            if (!globalChannels.contains(channel)) return false;
        }
        return true;
    }

    /**
     * A timeline passes only if it starts at or before the window start and ends at or after the
     * window end; equal endpoints are accepted.
     */
    private static boolean validateTimelines(List<Timeline> timelines, Window window) {
        for (Timeline timeline : timelines) {
            if (timeline.getStart().getTime() > window.getDateRange().getStartDate().getTime()
                    || timeline.getEnd().getTime() < window.getDateRange().getEndDate().getTime()) {
                return false;
            }
        }
        return true;
    }
}
