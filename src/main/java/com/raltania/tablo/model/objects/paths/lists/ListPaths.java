/*
 * Gathers static factory methods that create list paths, so callers need not build query options
 * themselves. The class holds no state, and each call returns a new path object. Overloads differ
 * only in how they build options: a watched flag or a set of object paths goes through
 * QueryOptionUtil, and a scheduled flag adds ScheduleQueryOption.SCHEDULED or nothing. Argument
 * checks, such as the parent object's kind, happen in the constructors being called.
 */
package com.raltania.tablo.model.objects.paths.lists;

import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOptionUtil;
import com.raltania.tablo.model.objects.paths.queryoptions.ScheduleQueryOption;

public final class ListPaths {

    /*
     * Object agnostic
     */

    public static RecordingQualitiesListPathOld newRecordingQualitiesPathOld() {
        // Calls the no-argument constructor, so no query options are passed.
        return new RecordingQualitiesListPathOld();
    }
    public static RecordingQualitiesListPath newRecordingQualitiesPath() {
        return new RecordingQualitiesListPath();
    }
    /**
     * LiveTVQualitiesListPath has an empty option config and a fixed path, so every call yields
     * paths that compare equal.
     */
    public static LiveTVQualitiesListPath newLiveTVQualitiesPath() {
        return new LiveTVQualitiesListPath();
    }
    /*
     * Recorded
     */

    public static RecordedSeriesListPath newRecordedSeriesPath() {
        // Passes no options, unlike the overloads below that derive options from a watched flag or
        // object paths.
        return new RecordedSeriesListPath();
    }
    public static RecordedSeriesListPath newRecordedSeriesPath(
            ObjectPath... paths) {
        // The given object paths are turned into a query option list by QueryOptionUtil, and that
        // list then goes through the constructor's option validation.
        return new RecordedSeriesListPath(
                QueryOptionUtil.queryOptionsForPaths(paths));
    }
    public static RecordedSeriesListPath newRecordedSeriesPath(
            boolean watched) {
        // Both values of watched are passed on to QueryOptionUtil; this method does not skip the
        // option for false, unlike the scheduled overloads further down.
        return new RecordedSeriesListPath(
                QueryOptionUtil.watchedQueryOption(watched));
    }
    public static RecordedSeriesListPath newRecordedSeriesPath(
            boolean watched, ObjectPath... paths) {
        // The watched flag and the object paths are combined by one QueryOptionUtil call into a
        // single option list.
        return new RecordedSeriesListPath(
                QueryOptionUtil.queryOptionsForPaths(watched, paths));
    }

    public static RecordedShowsListPath newRecordedShowsPath() {
        // Same pattern as the series factories: no options here, then paths, watched, or both in
        // the overloads that follow.
        return new RecordedShowsListPath();
    }
    public static RecordedShowsListPath newRecordedShowsPath(
            ObjectPath... paths) {
        return new RecordedShowsListPath(
                QueryOptionUtil.queryOptionsForPaths(paths));
    }
    public static RecordedShowsListPath newRecordedShowsPath(
            boolean watched) {
        return new RecordedShowsListPath(
                QueryOptionUtil.watchedQueryOption(watched));
    }
    public static RecordedShowsListPath newRecordedShowsPath(
            boolean watched, ObjectPath... paths) {
        return new RecordedShowsListPath(
                QueryOptionUtil.queryOptionsForPaths(watched, paths));
    }

    public static RecordedSeasonsBySeriesListPath
            newRecordedSeasonsBySeriesPath(
            ObjectPath seriesPath) {
        // Passes the series path straight to the constructor with no options; this method does no
        // check of its own.
        return new RecordedSeasonsBySeriesListPath(seriesPath);
    }
    public static RecordedSeasonsBySeriesListPath
            newRecordedSeasonsBySeriesPath(
            ObjectPath seriesPath, ObjectPath... paths) {
        // The parent series goes first, then options derived from the other object paths; the
        // parent itself is not among the paths converted.
        return new RecordedSeasonsBySeriesListPath(seriesPath,
                QueryOptionUtil.queryOptionsForPaths(paths));
    }
    public static RecordedSeasonsBySeriesListPath
            newRecordedSeasonsBySeriesPath(
            ObjectPath seriesPath, boolean watched) {
        return new RecordedSeasonsBySeriesListPath(seriesPath,
                QueryOptionUtil.watchedQueryOption(watched));
    }
    public static RecordedSeasonsBySeriesListPath
            newRecordedSeasonsBySeriesPath(ObjectPath seriesPath,
            boolean watched, ObjectPath... paths) {
        return new RecordedSeasonsBySeriesListPath(seriesPath,
                QueryOptionUtil.queryOptionsForPaths(watched, paths));
    }

    public static RecordedEpisodesBySeriesListPath
            newRecordedEpisodesBySeriesPath(
            ObjectPath seriesPath) {
        return new RecordedEpisodesBySeriesListPath(seriesPath);
    }
    public static RecordedEpisodesBySeriesListPath
            newRecordedEpisodesBySeriesPath(
            ObjectPath seriesPath, ObjectPath... paths) {
        // Mirrors the seasons factories: the first argument goes to the constructor as the parent,
        // and the rest only reach QueryOptionUtil.
        return new RecordedEpisodesBySeriesListPath(seriesPath,
                QueryOptionUtil.queryOptionsForPaths(paths));
    }
    public static RecordedEpisodesBySeriesListPath
            newRecordedEpisodesBySeriesPath(
            ObjectPath seriesPath, boolean watched) {
        return new RecordedEpisodesBySeriesListPath(seriesPath,
                QueryOptionUtil.watchedQueryOption(watched));
    }
    public static RecordedEpisodesBySeriesListPath
            newRecordedEpisodesBySeriesPath(ObjectPath seriesPath,
            boolean watched, ObjectPath... paths) {
        return new RecordedEpisodesBySeriesListPath(seriesPath,
                QueryOptionUtil.queryOptionsForPaths(watched, paths));
    }

    public static RecordedEpisodesBySeasonListPath
            newRecordedEpisodesBySeasonPath(ObjectPath seasonPath) {
        // Season-based factories follow the same four overloads: parent only, parent with paths,
        // with watched, or with both.
        return new RecordedEpisodesBySeasonListPath(seasonPath);
    }
    public static RecordedEpisodesBySeasonListPath
            newRecordedEpisodesBySeasonPath(ObjectPath seasonPath,
            ObjectPath... paths) {
        return new RecordedEpisodesBySeasonListPath(seasonPath,
                QueryOptionUtil.queryOptionsForPaths(paths));
    }
    public static RecordedEpisodesBySeasonListPath
            newRecordedEpisodesBySeasonPath(ObjectPath seasonPath,
            boolean watched) {
        return new RecordedEpisodesBySeasonListPath(seasonPath,
                QueryOptionUtil.watchedQueryOption(watched));
    }
    public static RecordedEpisodesBySeasonListPath
            newRecordedEpisodesBySeasonPath(
            ObjectPath seasonPath, boolean watched, ObjectPath... paths) {
        return new RecordedEpisodesBySeasonListPath(seasonPath,
                QueryOptionUtil.queryOptionsForPaths(watched, paths));
    }

    public static RecordedAiringsByMovieListPath
            newRecordedAiringsByMoviePath(ObjectPath moviePath) {
        return new RecordedAiringsByMovieListPath(moviePath);
    }
    public static RecordedAiringsByMovieListPath
            newRecordedAiringsByMoviePath(
            ObjectPath moviePath, ObjectPath... paths) {
        return new RecordedAiringsByMovieListPath(moviePath,
                QueryOptionUtil.queryOptionsForPaths(paths));
    }
    public static RecordedAiringsByMovieListPath
            newRecordedAiringsByMoviePath(
            ObjectPath moviePath, boolean watched) {
        // The watched option is built before the constructor runs, so the constructor's option
        // validation decides whether this movie path accepts it.
        return new RecordedAiringsByMovieListPath(moviePath,
                QueryOptionUtil.watchedQueryOption(watched));
    }
    public static RecordedAiringsByMovieListPath
            newRecordedAiringsByMoviePath(
            ObjectPath moviePath, boolean watched, ObjectPath... paths) {
        return new RecordedAiringsByMovieListPath(moviePath,
                QueryOptionUtil.queryOptionsForPaths(watched, paths));
    }

    public static RecordedEventsBySportListPath
            newRecordedEventsBySportPath(ObjectPath sportPath) {
        return new RecordedEventsBySportListPath(sportPath);
    }
    public static RecordedEventsBySportListPath
            newRecordedEventsBySportPath(
            ObjectPath sportPath, ObjectPath... paths) {
        // For recorded sport paths the sport object is the parent, not one of the option paths
        // handed to QueryOptionUtil.
        return new RecordedEventsBySportListPath(sportPath,
                QueryOptionUtil.queryOptionsForPaths(paths));
    }
    public static RecordedEventsBySportListPath
            newRecordedEventsBySportPath(
            ObjectPath sportPath, boolean watched) {
        return new RecordedEventsBySportListPath(sportPath,
                QueryOptionUtil.watchedQueryOption(watched));
    }
    public static RecordedEventsBySportListPath
            newRecordedEventsBySportPath(
            ObjectPath sportPath, boolean watched, ObjectPath... paths) {
        return new RecordedEventsBySportListPath(sportPath,
                QueryOptionUtil.queryOptionsForPaths(watched, paths));
    }

    public static RecordedAiringsByManualProgramListPath
            newRecordedAiringsByManualProgramPath(
            ObjectPath programPath) {
        return new RecordedAiringsByManualProgramListPath(programPath);
    }
    public static RecordedAiringsByManualProgramListPath
            newRecordedAiringsByManualProgramPath(
            ObjectPath programPath, ObjectPath... paths) {
        return new RecordedAiringsByManualProgramListPath(programPath,
                QueryOptionUtil.queryOptionsForPaths(paths));
    }
    public static RecordedAiringsByManualProgramListPath
            newRecordedAiringsByManualProgramPath(
            ObjectPath programPath, boolean watched) {
        // As with movies, the resulting watched option must pass the manual-program path's option
        // config, which is checked in the ListPath constructor.
        return new RecordedAiringsByManualProgramListPath(programPath,
                QueryOptionUtil.watchedQueryOption(watched));
    }
    public static RecordedAiringsByManualProgramListPath
            newRecordedAiringsByManualProgramPath(
            ObjectPath programPath, boolean watched, ObjectPath... paths) {
        return new RecordedAiringsByManualProgramListPath(programPath,
                QueryOptionUtil.queryOptionsForPaths(watched, paths));
    }

    /*
     * Guide
     */

    public static GuideChannelsListPath newGuideChannelsListPath() {
        // Guide channels and guide airings take no parent and no options in these factories.
        return new GuideChannelsListPath();
    }
    public static GuideAiringsListPath newGuideAiringsPath() {
        return new GuideAiringsListPath();
    }

    /**
     * Declared to return plain ListPath, so callers that need the concrete
     * DiscoveredChannelsListPath type must cast.
     */
    public static ListPath newDiscoveredChannelsPath(ObjectPath tunerPath) {
        return new DiscoveredChannelsListPath(tunerPath);
    }

    public static ListPath newTunerDeviceListPath() {
        return new TunerDevicesListPath();
    }

    public static GuideSeasonsBySeriesListPath newGuideSeasonsBySeriesPath(
            ObjectPath seriesPath) {
        // Builds without options, the only list that class accepts; the constructor throws
        // IllegalArgumentException unless seriesPath is of kind GUIDE_SERIES.
        return new GuideSeasonsBySeriesListPath(seriesPath);
    }

    public static GuideEpisodesBySeriesListPath newGuideEpisodesBySeriesPath(
            ObjectPath seriesPath) {
        return new GuideEpisodesBySeriesListPath(seriesPath);
    }
    public static GuideEpisodesBySeriesListPath newGuideEpisodesBySeriesPath(
            ObjectPath seriesPath, boolean scheduled) {
        // A false flag adds no option at all rather than a not-scheduled one, so the result equals
        // the path from the one-argument factory.
        if (scheduled) {
            return new GuideEpisodesBySeriesListPath(seriesPath,
                    ScheduleQueryOption.SCHEDULED);
        }
        return new GuideEpisodesBySeriesListPath(seriesPath);
    }

    public static GuideEpisodesBySeasonListPath newGuideEpisodesBySeasonPath(
            ObjectPath seasonPath) {
        return new GuideEpisodesBySeasonListPath(seasonPath);
    }

    public static GuideAiringsByMovieListPath newGuideAiringsByMoviePath(
            ObjectPath movieObjectPath) {
        return new GuideAiringsByMovieListPath(movieObjectPath);
    }
    public static GuideAiringsByMovieListPath newGuideAiringsByMoviePath(
            ObjectPath movieObjectPath, boolean scheduled) {
        if (scheduled) {
            return new GuideAiringsByMovieListPath(movieObjectPath,
                    ScheduleQueryOption.SCHEDULED);
        }
        return new GuideAiringsByMovieListPath(movieObjectPath);
    }

    public static GuideEventsBySportListPath newGuideEventsBySportPath(
            ObjectPath sportObjectPath) {
        return new GuideEventsBySportListPath(sportObjectPath);
    }
    public static GuideEventsBySportListPath newGuideEventsBySportPath(
            ObjectPath sportObjectPath, boolean scheduled) {
        if (scheduled) {
            // GuideEventsBySportListPath accepts one ScheduleQueryOption, so SCHEDULED passes
            // validation; with false the path carries no parameters, just as
            // newGuideEventsBySportPath(sport) does.
            return new GuideEventsBySportListPath(sportObjectPath,
                    ScheduleQueryOption.SCHEDULED);
        }
        return new GuideEventsBySportListPath(sportObjectPath);
    }

    public static GuideAiringsByManualProgramListPath
            newGuideAiringsByManualProgramPath(ObjectPath programPath) {
        return new GuideAiringsByManualProgramListPath(programPath);
    }
    public static GuideAiringsByManualProgramListPath
            newGuideAiringsByManualProgramPath(ObjectPath programPath,
            boolean scheduled) {
        // Same choice as the other scheduled overloads: true adds SCHEDULED, false leaves the
        // option list empty.
        if (scheduled) {
            return new GuideAiringsByManualProgramListPath(programPath,
                    ScheduleQueryOption.SCHEDULED);
        }
        return new GuideAiringsByManualProgramListPath(programPath);
    }

    /*
     * Other
     */
    public static SearchGuideChannelsForGuideShowListPath
            newSearchGuideChannelsForShowPath(ObjectPath showPath) {
        // The show path is the only input; no query options are added here.
        return new SearchGuideChannelsForGuideShowListPath(showPath);
    }

}
