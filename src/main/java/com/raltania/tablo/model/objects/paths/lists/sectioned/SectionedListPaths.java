package com.raltania.tablo.model.objects.paths.lists.sectioned;

import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.queryoptions.ChannelListQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.DateRangeQueryOption;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOptionUtil;
import com.raltania.tablo.model.objects.paths.queryoptions.ScheduleQueryOption;

import java.util.List;

/** All static members to support sectioned list paths. */
public final class SectionedListPaths
{
    /** All recorded shows. */
    public static RecordedShowsSectionedListPath newRecordedShowsPath()
    {
        // The unfiltered path takes no query options at all, not even a watched option, so both
        // watch states are included.
        return new RecordedShowsSectionedListPath();
    }

    /** Recorded shows filtered by given paths. */
    public static RecordedShowsSectionedListPath newRecordedShowsPath(ObjectPath... paths)
    {
        // Every path must map to a query option, so anything but a recorded channel path throws
        // NoSuchElementException before the list path is built.
        return new RecordedShowsSectionedListPath(QueryOptionUtil.queryOptionsForPaths(paths));
    }

    /** All recorded shows by watch state. */
    public static RecordedShowsSectionedListPath newRecordedShowsPath(boolean watched)
    {
        // Filters only by watch state, using the shared WATCHED or UNWATCHED instance.
        return new RecordedShowsSectionedListPath(QueryOptionUtil.watchedQueryOption(watched));
    }

    /** Recorded shows filtered by watched state and given paths. */
    public static RecordedShowsSectionedListPath newRecordedShowsPath(boolean watched,
                                                                      ObjectPath... paths)
    {
        // The list holds one option per path with the watched option added last; an empty paths
        // array leaves only the watched filter.
        return new RecordedShowsSectionedListPath(QueryOptionUtil.queryOptionsForPaths(watched,
                                                                                       paths));
    }

    /** All recorded series. */
    public static RecordedSeriesSectionedListPath newRecordedSeriesPath()
    {
        return new RecordedSeriesSectionedListPath();
    }

    /** Recorded series filtered by given paths. */
    public static RecordedSeriesSectionedListPath newRecordedSeriesPath(ObjectPath... paths)
    {
        // As with recorded shows, only recorded channel paths are accepted here; any other kind
        // throws.
        return new RecordedSeriesSectionedListPath(QueryOptionUtil.queryOptionsForPaths(paths));
    }

    /** All recorded series by watch state. */
    public static RecordedSeriesSectionedListPath newRecordedSeriesPath(boolean watched)
    {
        // Filters series only by watch state, with no path options.
        return new RecordedSeriesSectionedListPath(QueryOptionUtil.watchedQueryOption(watched));
    }

    /** Recorded series filtered by watched state and given paths. */
    public static RecordedSeriesSectionedListPath newRecordedSeriesPath(boolean watched,
                                                                        ObjectPath... paths)
    {
        // The watched option is appended after the path options, so the list holds one more entry
        // than there are paths.
        return new RecordedSeriesSectionedListPath(QueryOptionUtil.queryOptionsForPaths(watched,
                                                                                        paths));
    }

    /** Recorded episodes by series. */
    public static RecordedEpisodesBySeriesSectionedListPath newRecordedEpisodesBySeriesPath(
            ObjectPath seriesPath)
    {
        // Only the series path is given, so no filter options are applied.
        return new RecordedEpisodesBySeriesSectionedListPath(seriesPath);
    }

    /** Recorded episodes by series filtered by given paths. */
    public static RecordedEpisodesBySeriesSectionedListPath newRecordedEpisodesBySeriesPath(
            ObjectPath seriesPath, ObjectPath... additionalPaths)
    {
        // An empty additionalPaths array yields an empty option list, not a null one.
        return new RecordedEpisodesBySeriesSectionedListPath(seriesPath,
                                                             QueryOptionUtil
                                                                     .queryOptionsForPaths(
                                                                             additionalPaths));
    }

    /** Recorded episodes by series filtered by watch state. */
    public static RecordedEpisodesBySeriesSectionedListPath newRecordedEpisodesBySeriesPath(
            ObjectPath seriesPath, boolean watched)
    {
        return new RecordedEpisodesBySeriesSectionedListPath(seriesPath,
                                                             QueryOptionUtil
                                                                     .watchedQueryOption(watched));
    }

    /** Recorded episodes by series filtered by watch state and given paths. */
    public static RecordedEpisodesBySeriesSectionedListPath newRecordedEpisodesBySeriesPath(
            ObjectPath seriesPath, boolean watched, ObjectPath... additionalPaths)
    {
        // The option order is the additional path options first, then the watched option.
        return new RecordedEpisodesBySeriesSectionedListPath(seriesPath,
                                                             QueryOptionUtil.queryOptionsForPaths(
                                                                     watched,
                                                                     additionalPaths));
    }

    /** Get all guide episodes in a series. */
    public static GuideEpisodesBySeriesSectionedListPath newGuideEpisodesBySeriesPath(
            ObjectPath seriesPath)
    {
        return new GuideEpisodesBySeriesSectionedListPath(seriesPath);
    }

    /** Get scheduled guide episodes in a series. */
    public static GuideEpisodesBySeriesSectionedListPath newGuideEpisodesBySeriesPath(
            ObjectPath seriesPath, boolean scheduled)
    {
        // Only the SCHEDULED state can be requested here; false means no schedule filter at all
        // rather than an unscheduled filter.
        if (scheduled) {
            return new GuideEpisodesBySeriesSectionedListPath(seriesPath,
                                                              ScheduleQueryOption.SCHEDULED);
        } else {
            return new GuideEpisodesBySeriesSectionedListPath(seriesPath);
        }
    }

    /**
     * Get all guide airings in a period of time, for each channel. Equivalent to {@link
     * #newGuideAiringsByChannelPath(DateRange, List)} with channels = null
     */
    public static GuideAiringsByChannelSectionedListPath newGuideAiringsByChannelPath(
            DateRange dateRange)
    {
        // Passing null takes the no-channel branch below, so every channel is included.
        return newGuideAiringsByChannelPath(dateRange, null);
    }

    /**
     * Get all guide airings in a period of time, for each channel. If channels is a non-empty list,
     * only airings from the indicated channels are returned.
     */
    public static GuideAiringsByChannelSectionedListPath newGuideAiringsByChannelPath(
            DateRange dateRange, List<ObjectPath> channels)
    {
        // The date range is always applied, whichever channel branch is taken.
        DateRangeQueryOption dateRangeQueryOption = new DateRangeQueryOption(dateRange);
        // Null and empty are treated alike: both mean every channel, so a channel option with an
        // empty list is never built.
        if (channels == null || channels.size() < 1) {
            return new GuideAiringsByChannelSectionedListPath(dateRangeQueryOption);
        } else {
            // Throws IllegalArgumentException if any path in the list is not a channel.
            ChannelListQueryOption channelsQueryOption = new ChannelListQueryOption(channels);
            return new GuideAiringsByChannelSectionedListPath(dateRangeQueryOption,
                                                              channelsQueryOption);
        }
    }
}
