/*
 * Turns a guide show of one of four kinds (series, movie, sport or manual program) into a flat set
 * of display values for the single-show details page. The public fromShow method dispatches on the
 * kind recorded in the show's path to a per-kind builder. Each builder formats the airing count
 * with a kind-specific string resource, turns the thumbnail, background and cover image references
 * into URLs through the given generator, maps the show's schedule rule onto the Schedule enum, and
 * fixes the list of schedule choices offered. Values a kind does not supply are stored as absent
 * Optionals rather than null, which lets equals and hashCode use every field directly.
 */
package com.raltania.tablo.viewmodel.leanback.guide.showdetails;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.model.objects.guide.GuideManualProgram;
import com.raltania.tablo.model.objects.guide.GuideMovie;
import com.raltania.tablo.model.objects.guide.GuideSeries;
import com.raltania.tablo.model.objects.guide.GuideSport;
import com.raltania.tablo.model.objects.types.GuideShowType;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.formatters.ShowDetailsFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.io.Serializable;
import java.net.URL;
import java.util.List;

/**
 * A simplified view onto a show's properties, for use in the {@code single
 * show} details page.
 *
 */
public final class ShowProperties {
    private static final String TAG = ShowProperties.class.getSimpleName();

    /**
     * Describes the schedule of a recording on a show.
     */
    public enum Schedule {
        /**
         * Series and sport rules map onto all three values, manual programs only onto RECORD_ALL
         * or RECORD_NONE, and movies get no value at all.
         */
        RECORD_ALL, RECORD_NEW, RECORD_NONE,
    }

    /**
     * Error indicating that a show is no longer available.
     */
    public static final class ShowDeletedError extends UserException {
        /**
         * Each constructor hands its arguments unchanged to the matching UserException
         * constructor; info is a second localized string shown with the message, and cause is the
         * underlying failure.
         */
        public ShowDeletedError(LocalizedString message) {
            super(message);
        }

        public ShowDeletedError(LocalizedString message, Throwable cause) {
            super(message, cause);
        }

        public ShowDeletedError(LocalizedString message, LocalizedString info) {
            super(message, info);
        }

        public ShowDeletedError(LocalizedString message, LocalizedString info,
                                Throwable cause) {
            super(message, info, cause);
        }
    }

    /**
     * equals and hashCode dereference every one of these fields, so none may be null; a missing
     * value must be stored as Optional.absent().
     */
    private String mTitle;
    private Localizable mAiringCountSummary;
    private List<Schedule> mScheduleOptions;
    private Optional<Schedule> mSchedule;
    private Optional<String> mPlot;
    private Optional<URL> mThumbnailURL;
    private Optional<URL> mBackgroundURL;
    private Optional<URL> mCoverURL;
    private Optional<String> mFirstAired;
    private Optional<String> mRunningTime;
    private Optional<List<String>> mCast;
    /**
     * Holds the source show passed to the builder; because equals compares it too, two instances
     * built from different show objects are equal only if those shows compare equal.
     */
    private GuideShowType mShowType;

    /**
     * Stores each argument as given, without copying or checking; the scheduleOptions list is kept
     * by reference and handed out by getScheduleOptions.
     */
    private ShowProperties(String title, Localizable airingCountSummary,
                           List<Schedule> scheduleOptions,
                           Optional<Schedule> schedule,
                           Optional<String> plot,
                           Optional<URL> thumbnailURL, Optional<URL> backgroundURL,
                           Optional<URL> coverURL, Optional<String> firstAired,
                           Optional<String> runningTime, Optional<List<String>> cast,
                           GuideShowType showType) {
        mTitle = title;
        mAiringCountSummary = airingCountSummary;
        mScheduleOptions = scheduleOptions;
        mSchedule = schedule;
        mPlot = plot;
        mThumbnailURL = thumbnailURL;
        mBackgroundURL = backgroundURL;
        mCoverURL = coverURL;
        mFirstAired = firstAired;
        mRunningTime = runningTime;
        mCast = cast;
        mShowType = showType;
    }

    /**
     * The title of this show
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Contains a short, localizable summary string describing some aspect of
     * this show's upcoming airings, eg - "3 airings" or "10 airings"
     */
    public Localizable getAiringCountSummary() {
        return mAiringCountSummary;
    }

    /**
     * The user's schedule of this show, or absent if this show has no
     * schedule (as for movies).
     *
     * <p>This is the *current* schedule, as opposed to {@link
     * #getScheduleOptions()}, which returns the *possible* schedules.
     */
    public Optional<Schedule> getSchedule() {
        return mSchedule;
    }

    /**
     * The possible {@link Schedule} options that a user may pick from for
     * this show.  The list can be empty, if there are no options for the show.
     */
    public List<Schedule> getScheduleOptions() {
        // Returns the same list instance the builder created, not a copy.
        return mScheduleOptions;
    }

    /**
     * An optional 'plot' or 'synopsis' of this show, describing it in more
     * detail
     */
    public Optional<String> getPlot() {
        // Series and movies take the show's own plot; sports and manual programs store absent.
        return mPlot;
    }

    /**
     * Optionally provides the thumbnail URL for this show
     */
    public Optional<URL> getThumbnailURL() {
        return mThumbnailURL;
    }

    /**
     * Optionally provides the background URL for this show
     */
    public Optional<URL> getBackgroundURL() {
        return mBackgroundURL;
    }

    /**
     * Optionally provides the cover art URL for this show
     */
    public Optional<URL> getCoverURL() {
        return mCoverURL;
    }

    /**
     * The original date this show first aired, if known
     */
    public Optional<String> getFirstAired() {
        // Present only for a series that has an original air date, formatted by
        // DisplayFormatter.formattedDate with its boolean argument false.
        return mFirstAired;
    }

    /**
     * The running time of the show, as a pre-formatted string.
     */
    public Optional<String> getRunningTime() {
        // Present only for a series with a known runtime, converted from milliseconds by
        // DisplayFormatter.formattedIntervalMillisLong.
        return mRunningTime;
    }

    /**
     * The cast for this program.
     */
    public Optional<List<String>> getCast() {
        // Present only when a series supplies a cast; every other kind stores absent.
        return mCast;
    }

    /**
     * The underlying {@link GuideShowType}.
     */
    public GuideShowType getShowType() {
        return mShowType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // The class is final, so comparing exact classes only rejects null and objects of other
        // types.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ShowProperties that = (ShowProperties) obj;

        // Compares all twelve fields; two absent Optionals are equal, and two present ones are
        // compared by their contents.
        if (!mTitle.equals(that.mTitle)) return false;
        if (!mAiringCountSummary.equals(that.mAiringCountSummary))
            return false;
        if (!mPlot.equals(that.mPlot)) return false;
        if (!mThumbnailURL.equals(that.mThumbnailURL))
            return false;
        if (!mBackgroundURL.equals(that.mBackgroundURL))
            return false;
        if (!mCoverURL.equals(that.mCoverURL)) return false;
        // List equality depends on order, so [RECORD_ALL, RECORD_NEW, RECORD_NONE] and
        // [RECORD_NONE, RECORD_NEW, RECORD_ALL] are not equal.
        if (!mScheduleOptions.equals(that.mScheduleOptions))
            return false;
        if (!mSchedule.equals(that.mSchedule)) return false;
        if (!mShowType.equals(that.mShowType)) return false;
        if (!mFirstAired.equals(that.mFirstAired))
            return false;
        if (!mRunningTime.equals(that.mRunningTime))
            return false;

        return mCast.equals(that.mCast);
    }

    @Override
    public int hashCode() {
        // Folds the same twelve fields that equals compares, multiplying by 31 at each step, so
        // equal instances always hash alike; int overflow just wraps. For example, a title hash of
        // 5 and a summary hash of 2 give 31 * 5 + 2 = 157 before the plot is folded in.
        int result = mTitle.hashCode();
        result = 31 * result + mAiringCountSummary.hashCode();
        result = 31 * result + mPlot.hashCode();
        result = 31 * result + mThumbnailURL.hashCode();
        result = 31 * result + mBackgroundURL.hashCode();
        result = 31 * result + mCoverURL.hashCode();
        result = 31 * result + mScheduleOptions.hashCode();
        result = 31 * result + mSchedule.hashCode();
        result = 31 * result + mShowType.hashCode();
        result = 31 * result + mFirstAired.hashCode();
        result = 31 * result + mRunningTime.hashCode();
        result = 31 * result + mCast.hashCode();
        return result;
    }

    /**
     * Builds the properties for the given show, depending on its kind
     *
     * @param showType   an implementation of {@link GuideShowType}
     * @param imageOpt   the image URL generator
     *
     * @throws IllegalArgumentException if the show's kind is not supported
     */
    public static <T extends GuideShowType>
    ShowProperties fromShow(T showType, ImageURLGenerator imageOpt) {
        // Dispatches on the kind stored in the show's path, not on its Java class, and then casts.
        // A show whose path kind does not match its class fails with ClassCastException rather
        // than the IllegalArgumentException below.
        switch (showType.getPath().getKind()) {
            case GUIDE_SERIES: {
                return fromGuideSeries((GuideSeries) showType, imageOpt);
            }
            case GUIDE_MOVIE: {
                return fromGuideMovie((GuideMovie) showType, imageOpt);
            }
            case GUIDE_SPORT: {
                return fromGuideSport((GuideSport) showType, imageOpt);
            }
            case GUIDE_MANUAL_PROGRAM: {
                return fromGuideManualProgram((GuideManualProgram) showType, imageOpt);
            }

            // Any kind other than these four throws, so supporting a new kind needs both a case
            // here and a builder.
            default:
                throw new IllegalArgumentException("Cannot create ShowProperties from: " + showType);
        }
    }

    /**
     * Wraps a string resource id with an empty argument array, giving a LocalizedString without
     * format arguments that is passed to ShowDetailsFormatter.airingCountSummary together with the
     * airing count.
     */
    private static LocalizedString localizable(int stringRes) {
        return new LocalizedString(stringRes, new Serializable[0]);
    }

    /**
     * Series is the only kind that fills in first-aired, running time and cast, and it offers all
     * three schedule choices.
     */
    private static ShowProperties fromGuideSeries(GuideSeries series, ImageURLGenerator imageOpt) {
        Localizable airingCountSummary =
                ShowDetailsFormatter.airingCountSummary(
                        series.getShowCounts().getAirings(),
                        localizable(R.string.common_airing_episode));
        // The three generate calls are independent of one another, so one image URL can be present
        // while another is absent.
        Optional<URL> thumbnailURL = imageOpt.generate(series.getThumbnailImage());
        Optional<URL> backgroundURL = imageOpt.generate(series.getBackgroundImage());
        Optional<URL> coverURL = imageOpt.generate(series.getCoverImage());
        // Throws IllegalArgumentException for a rule outside NONE, ALL and NEW, which aborts the
        // whole build.
        Optional<Schedule> schedule = scheduleFromSeries(series);
        // A new list is built on each call in the order ALL, NEW, NONE, and equals compares that
        // order.
        List<Schedule> scheduleOptions = Lists.newArrayList(
                Schedule.RECORD_ALL,
                Schedule.RECORD_NEW,
                Schedule.RECORD_NONE
        );
        // transform runs the formatter only when a date is present; an absent date stays absent.
        Optional<String> firstAired = series.getOriginalAirDate().transform(
                originalAirDate -> DisplayFormatter.formattedDate(originalAirDate, false));

        // The runtime is in milliseconds; a missing runtime leaves the running time absent instead
        // of formatting zero.
        Optional<String> runningTimeStr = series.getRuntimeMs()
                .transform(DisplayFormatter::formattedIntervalMillisLong);

        Optional<List<String>> cast = series.getCast();
        return new ShowProperties(
                series.getTitle(),
                airingCountSummary,
                scheduleOptions,
                schedule,
                series.getPlot(),
                thumbnailURL,
                backgroundURL,
                coverURL,
                firstAired,
                runningTimeStr,
                cast,
                series
        );
    }

    /**
     * Movies get the generic common_airing label, no current schedule and an empty options list,
     * and store absent for first-aired, running time and cast.
     */
    private static ShowProperties fromGuideMovie(GuideMovie movie, ImageURLGenerator imageOpt) {
        Localizable airingCountSummary = ShowDetailsFormatter.airingCountSummary(
                movie.getShowCounts().getAirings(),
                localizable(R.string.common_airing)
        );
        Optional<URL> thumbnailURL = imageOpt.generate(movie.getThumbnailImage());
        Optional<URL> backgroundURL = imageOpt.generate(movie.getBackgroundImage());
        Optional<URL> coverURL = imageOpt.generate(movie.getCoverImage());
        // Always absent, which is how the details page tells that movies have no schedule.
        Optional<Schedule> schedule = scheduleFromMovie(movie);

        // Movies offer no schedule options
        List<Schedule> scheduleOptions = Lists.newArrayList();

        // Arguments follow the constructor's order, so the three absent values here are
        // first-aired, running time and cast.
        return new ShowProperties(
                movie.getTitle(),
                airingCountSummary,
                scheduleOptions,
                schedule,
                movie.getPlot(),
                thumbnailURL,
                backgroundURL,
                coverURL,
                Optional.absent(),
                Optional.absent(),
                Optional.absent(),
                movie
        );
    }

    /**
     * Sports use the common_airing_sport label and the same three schedule choices as series, but
     * carry no plot.
     */
    private static ShowProperties fromGuideSport(GuideSport sport, ImageURLGenerator imageOpt) {
        Localizable airingCountSummary = ShowDetailsFormatter.airingCountSummary(sport.getShowCounts()
                .getAirings(), localizable(R.string.common_airing_sport));
        Optional<URL> thumbnailURL = imageOpt.generate(sport.getThumbnailImage());
        Optional<URL> backgroundURL = imageOpt.generate(sport.getBackgroundImage());
        Optional<URL> coverURL = imageOpt.generate(sport.getCoverImage());

        // Throws IllegalArgumentException for a rule outside NONE, ALL and NEW.
        Optional<Schedule> schedule = scheduleFromSport(sport);
        List<Schedule> scheduleOptions = Lists.newArrayList(
                Schedule.RECORD_ALL,
                Schedule.RECORD_NEW,
                Schedule.RECORD_NONE
        );

        // The absent values fill plot, first-aired, running time and cast, in constructor order.
        return new ShowProperties(sport.getTitle(),
                airingCountSummary,
                scheduleOptions,
                schedule,
                Optional.absent(),
                thumbnailURL,
                backgroundURL,
                coverURL,
                Optional.absent(),
                Optional.absent(),
                Optional.absent(),
                sport
        );
    }

    /**
     * Manual programs use the generic common_airing label and, like sports, carry no plot,
     * first-aired, running time or cast.
     */
    private static ShowProperties fromGuideManualProgram(GuideManualProgram manualProgram,
                                                         ImageURLGenerator imageOpt) {
        Localizable airingCountSummary = ShowDetailsFormatter.airingCountSummary(
                manualProgram.getShowCounts().getAirings(),
                localizable(R.string.common_airing));
        Optional<URL> thumbnailURL = imageOpt.generate(manualProgram.getThumbnailImage());
        Optional<URL> backgroundURL = imageOpt.generate(manualProgram.getBackgroundImage());
        Optional<URL> coverURL = imageOpt.generate(manualProgram.getCoverImage());

        Optional<Schedule> schedule = scheduleFromManualProgram(manualProgram);
        // Only ALL and NONE are offered, which matches the two rules that
        // scheduleFromManualProgram accepts; any other rule throws there.
        List<Schedule> scheduleOptions = Lists.newArrayList(
                Schedule.RECORD_ALL, Schedule.RECORD_NONE
        );

        return new ShowProperties(manualProgram.getTitle(),
                airingCountSummary,
                scheduleOptions,
                schedule,
                Optional.absent(),
                thumbnailURL,
                backgroundURL,
                coverURL,
                Optional.absent(),
                Optional.absent(),
                Optional.absent(),
                manualProgram
        );
    }

    private static Optional<Schedule> scheduleFromSeries(GuideSeries series) {
        // The enum switch has no default, so any value not listed, including one added to the rule
        // enum later, falls through to the throw below; a null rule makes the switch itself throw
        // NullPointerException.
        switch (series.getScheduleRule()) {
            case NONE:
                return Optional.of(Schedule.RECORD_NONE);
            case ALL:
                return Optional.of(Schedule.RECORD_ALL);
            case NEW:
                return Optional.of(Schedule.RECORD_NEW);
        }

        throw new IllegalArgumentException("Unknown series schedule rule: " +
                series.getScheduleRule());
    }

    /**
     * Same mapping as for series, with the same fall-through to the throw for an unlisted value
     * and NullPointerException for a null rule.
     */
    private static Optional<Schedule> scheduleFromSport(GuideSport sport) {
        switch (sport.getScheduleRule()) {
            case NONE:
                return Optional.of(Schedule.RECORD_NONE);
            case ALL:
                return Optional.of(Schedule.RECORD_ALL);
            case NEW:
                return Optional.of(Schedule.RECORD_NEW);

        }

        throw new IllegalArgumentException("Unknown sport schedule rule: " +
                sport.getScheduleRule());
    }

    private static Optional<Schedule> scheduleFromMovie(GuideMovie movie) {
        // Returns absent for every movie; the argument is not read.
        return Optional.absent();
    }

    private static Optional<Schedule> scheduleFromManualProgram(GuideManualProgram manualProgram) {
        // Only ALL and NONE are mapped, so a manual program with any other rule throws
        // IllegalArgumentException and fromShow fails for it.
        switch (manualProgram.getScheduleRule()) {
            case ALL:
                return Optional.of(Schedule.RECORD_ALL);
            case NONE:
                return Optional.of(Schedule.RECORD_NONE);
        }

        throw new IllegalArgumentException("Unknown manual program schedule rule: " +
                manualProgram.getScheduleRule());
    }
}
