/*
 * Builds the detail model for one guide airing (a guide episode, movie airing or sport event) and
 * exposes it as a reactive content source. makeContentSource picks a per-kind subscription from
 * the path's ObjectKind. That subscription reads the airing, then combines live subscriptions of
 * the show, the airing and its channel into a ShowAndAiringAttributes holder. The holder is joined
 * with the latest image URL generator, which turns the show's image infos into URLs, and the
 * result is a Properties value. The stream starts after the API is opened, drops equal consecutive
 * values and is wrapped in a retry with backoff.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.AiringDetails;

import com.google.common.base.Optional;
import com.raltania.rx.TimeIntervalTextHelper;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryWithBackoff;
import com.raltania.tablo.model.objects.guide.AiringScheduleState;
import com.raltania.tablo.model.objects.guide.BroadcastState;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideEpisode;
import com.raltania.tablo.model.objects.guide.GuideMovie;
import com.raltania.tablo.model.objects.guide.GuideMovieAiring;
import com.raltania.tablo.model.objects.guide.GuideSeason;
import com.raltania.tablo.model.objects.guide.GuideSeries;
import com.raltania.tablo.model.objects.guide.GuideSport;
import com.raltania.tablo.model.objects.guide.GuideSportEvent;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.GuideAiringType;
import com.raltania.tablo.model.objects.types.GuideShowType;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter;
import com.raltania.tablo.viewmodel.formatters.ChannelFormatter;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.formatters.EpisodeDetailsFormatter;
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers;
import com.raltania.tablo.viewmodel.leanback.guide.ShowScheduleState;
import com.raltania.tablo.viewmodel.leanback.livetv.LiveTVViewModel;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.localization.LocalizedStringsFormatter;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.ContentSource;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Observable;

import java.net.URL;
import java.util.Date;

/**
 * Immutable value object. equals, hashCode and the constructor dereference every field, so all
 * constructor arguments must be non-null; a null airing fails at once when the qualifiers are
 * derived.
 */
public final class Properties {

    private final GuideShowType mShow;
    /**
     * Has no getter; it is read only by getScheduleSummary and by the equality and hash methods.
     */
    private final GuideChannel mChannel;
    private final GuideAiringType mAiring;

    private final Optional<URL> mShowThumbnailURL;
    private final Optional<URL> mShowBackgroundURL;
    private final Optional<URL> mShowCoverURL;
    private final String mTitle;
    private final Optional<String> mSubtitle;
    private final Optional<String> mPlot;
    private final AiringScheduleState mAiringScheduleState;
    /**
     * Not passed in: the constructor derives it from the airing's qualifiers, so two instances
     * with the same airing always hold equal qualifiers.
     */
    private final Qualifiers mAiringScheduleQualifiers;
    private final ShowScheduleState mShowScheduleState;
    private final boolean mAiringOptionsFeatureEnabled;

    public Properties(GuideShowType show,
                      GuideChannel channel,
                      GuideAiringType airing,
                      Optional<URL> showThumbnailURL,
                      Optional<URL> showBackgroundURL,
                      Optional<URL> showCoverURL,
                      String title,
                      Optional<String> subtitle,
                      Optional<String> plot,
                      AiringScheduleState airingScheduleState,
                      ShowScheduleState showScheduleState,
                      boolean airingOptionsFeatureEnabled) {
        mShow = show;
        mChannel = channel;
        mAiring = airing;

        mShowThumbnailURL = showThumbnailURL;
        mShowBackgroundURL = showBackgroundURL;
        mShowCoverURL = showCoverURL;
        mTitle = title;
        mSubtitle = subtitle;
        mPlot = plot;
        mAiringScheduleState = airingScheduleState;
        mAiringScheduleQualifiers = Qualifiers.fromAiringQualifiers(airing.getQualifiers());
        mShowScheduleState = showScheduleState;
        mAiringOptionsFeatureEnabled = airingOptionsFeatureEnabled;
    }

    public GuideShowType getShow() {
        return mShow;
    }

    public GuideAiringType getAiring() {
        return mAiring;
    }

    public Optional<URL> getShowThumbnailURL() {
        return mShowThumbnailURL;
    }

    public Optional<URL> getShowBackgroundURL() {
        return mShowBackgroundURL;
    }

    public Optional<URL> getShowCoverURL() {
        return mShowCoverURL;
    }

    public String getTitle() {
        return mTitle;
    }

    public Optional<String> getSubtitle() {
        return mSubtitle;
    }

    public Optional<String> getPlot() {
        return mPlot;
    }

    public AiringScheduleState getAiringScheduleState() {
        return mAiringScheduleState;
    }

    public Qualifiers getAiringScheduleQualifiers() {
        return mAiringScheduleQualifiers;
    }

    public ShowScheduleState getShowScheduleState() {
        return mShowScheduleState;
    }

    public boolean isAiringOptionsFeatureEnabled() {
        return mAiringOptionsFeatureEnabled;
    }

    /**
     * Fills the airing_schedule_summary format with three arguments in this order: the formatted
     * channel name, the weekday air date, then the time range, both taken from the airing.
     */
    public Localizable getScheduleSummary() {
        Localizable channel = ChannelFormatter.formatChannelName(mChannel);
        Localizable date = new LocalizedString(AiringDetailsFormatter.weekdayAirDateForAiring(mAiring));
        Localizable time = new LocalizedString(AiringDetailsFormatter.timeRangeForAiring(mAiring));
        Localizable fmt = new LocalizedString(R.string.airing_schedule_summary);
        return new LocalizedStringsFormatter(fmt, channel, date, time);
    }

    /**
     * Uses the current clock; the Date overload lets callers fix the present moment so the output
     * is repeatable.
     */
    public String relativeDisplayTime() {
        return relativeDisplayTime(new Date());
    }

    /**
     * The broadcast state from the airing info and presentDate selects both the format string and
     * the interval; the formatted interval is then substituted into that format with
     * String.format.
     */
    public String relativeDisplayTime(Date presentDate) {
        BroadcastState broadcastState = BroadcastState.create(mAiring.getAiringInfo(), presentDate);
        String fmt = AiringDetailsFormatter.relativeDisplayTimeFormat(broadcastState);

        return String.format(fmt, AiringDetailsFormatter.relativeDisplayFormattedInterval(
                AiringDetailsFormatter.relativeDisplayTimeInterval(broadcastState)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Properties that = (Properties)o;

        // The primitive flag is compared first because it is the cheapest check; the object fields
        // follow in declaration order.
        if (mAiringOptionsFeatureEnabled != that.mAiringOptionsFeatureEnabled) return false;
        if (!mShow.equals(that.mShow)) return false;
        if (!mChannel.equals(that.mChannel)) return false;
        if (!mAiring.equals(that.mAiring)) return false;
        if (!mShowThumbnailURL.equals(that.mShowThumbnailURL)) return false;
        if (!mShowBackgroundURL.equals(that.mShowBackgroundURL)) return false;
        if (!mShowCoverURL.equals(that.mShowCoverURL)) return false;
        if (!mTitle.equals(that.mTitle)) return false;
        if (!mSubtitle.equals(that.mSubtitle)) return false;
        if (!mPlot.equals(that.mPlot)) return false;
        // The two schedule states are compared by reference, not with equals.
        if (mAiringScheduleState != that.mAiringScheduleState) return false;
        if (!mAiringScheduleQualifiers.equals(that.mAiringScheduleQualifiers)) return false;
        return mShowScheduleState == that.mShowScheduleState;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over the same fields equals compares, with the boolean
        // folded in as 1 or 0, so equal instances always hash alike.
        int result = mShow.hashCode();
        result = 31 * result + mChannel.hashCode();
        result = 31 * result + mAiring.hashCode();
        result = 31 * result + mShowThumbnailURL.hashCode();
        result = 31 * result + mShowBackgroundURL.hashCode();
        result = 31 * result + mShowCoverURL.hashCode();
        result = 31 * result + mTitle.hashCode();
        result = 31 * result + mSubtitle.hashCode();
        result = 31 * result + mPlot.hashCode();
        result = 31 * result + mAiringScheduleState.hashCode();
        result = 31 * result + mAiringScheduleQualifiers.hashCode();
        result = 31 * result + mShowScheduleState.hashCode();
        result = 31 * result + (mAiringOptionsFeatureEnabled ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Properties{" +
                "mShow=" + mShow +
                ", mChannel=" + mChannel +
                ", mAiring=" + mAiring +
                ", mShowThumbnailURL=" + mShowThumbnailURL +
                ", mShowBackgroundURL=" + mShowBackgroundURL +
                ", mShowCoverURL=" + mShowCoverURL +
                ", mTitle='" + mTitle + '\'' +
                ", mSubtitle=" + mSubtitle +
                ", mPlot=" + mPlot +
                ", mAiringScheduleState=" + mAiringScheduleState +
                ", mAiringScheduleQualifiers=" + mAiringScheduleQualifiers +
                ", mShowScheduleState=" + mShowScheduleState +
                ", mAiringOptionsFeatureEnabled=" + mAiringOptionsFeatureEnabled +
                '}';
    }

    /**
     * An airing path of any kind other than episode, movie airing or sport event throws
     * IllegalArgumentException right here, while the stream is being built, not when it is
     * subscribed.
     */
    public static ContentSource<Loaded<Properties>> makeContentSource(LiveTVViewModel.API api, ObjectPath airingPath) {
        Observable<ShowAndAiringAttributes> showAndAiring =
                subscribeAiringAttributes(api, airingPath);
        Observable<ImageURLGenerator> imageURLGenerator =
                api.getImageURLGenerator();

        // combineLatest emits nothing until both the attributes and the image URL generator have
        // emitted once; afterwards a new value from either side rebuilds Properties, so a new
        // generator alone refreshes all three image URLs.
        Observable<Loaded<Properties>> result =
                Observable.combineLatest(
                        // Re-emit the attributes whenever the formatted air-date text changes.
                        showAndAiring.distinctUntilChanged().switchMap(showAndAiringAttributes ->
                                TimeIntervalTextHelper.emitItemOnDateFormatChange(showAndAiringAttributes,
                                        showAndAiringAttributes.mAiring.getAiringInfo().getAirDate(),
                                        (date, ignored) -> formatDateTest(date))),
                        imageURLGenerator,
                        (showAndAiringAttributes, generator) -> showAndAiringAttributes.toProperties(generator))
                        .compose(new toLoaded<>(UserExceptions::fromException));

        // andThen subscribes to the Properties stream only after the open signal completes, so no
        // guide reads start before that.
        result = api.waitUntilOpened().andThen(result);
        // Relies on Properties.equals, which covers every field, to suppress repeats such as a
        // re-emission whose data did not change.
        result = result.distinctUntilChanged();
        // Applied last, so any resubscription the retry makes restarts the whole chain above it,
        // including the wait for the API to open. MAX_RETRY_ATTEMPTS and the exponential strategy
        // set its limits.
        result = result.compose(new retryWithBackoff<>(MAX_RETRY_ATTEMPTS,
                BackoffStrategy.exponential(500L, 2.0, 30000L)));

        return new ContentSource<>(result);
    }

    /**
     * Supplies the text compared for changes: a formatted duration until the air date while it is
     * now or in the future, otherwise the negative millisecond offset as a plain number string.
     */
    private static String formatDateTest(Date date) {
        long milliseconds = date.getTime() - new Date().getTime();
        if (milliseconds >= 0) {
            return DisplayFormatter.formattedDurationMillis(milliseconds);
        } else {
            return Long.toString(milliseconds);
        }
    }

    /**
     * Attempt limit handed to retryWithBackoff in makeContentSource.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;

    /**
     * Holds everything needed for Properties except the image URLs, so the show and airing
     * subscriptions can be combined before an image URL generator is available.
     */
    private static final class ShowAndAiringAttributes {

        private final GuideShowType mShow;
        private final GuideChannel mChannel;
        private final GuideAiringType mAiring;

        private final Optional<String> mSubtitle;
        private final Optional<String> mPlot;
        private final ShowScheduleState mShowSchedule;
        private final boolean mAiringOptionsFeatureEnabled;

        public ShowAndAiringAttributes(
                GuideShowType show,
                GuideChannel channel,
                GuideAiringType airing,
                Optional<String> subtitle,
                Optional<String> plot,
                ShowScheduleState showSchedule,
                boolean airingOptionsFeatureEnabled) {
            mShow = show;
            mChannel = channel;
            mAiring = airing;
            mSubtitle = subtitle;
            mPlot = plot;
            mShowSchedule = showSchedule;
            mAiringOptionsFeatureEnabled = airingOptionsFeatureEnabled;
        }

        /**
         * Called from combineLatest each time either the attributes or the generator changes. The
         * title is always the show's own title, while the subtitle is whatever the per-kind
         * builder chose.
         */
        private Properties toProperties(ImageURLGenerator imageURLGenerator) {
            Optional<URL> thumbnailURL = thumbnailURLFor(mShow, imageURLGenerator);
            Optional<URL> backgroundURL = backgroundURLFor(mShow, imageURLGenerator);
            Optional<URL> coverURL = coverURLFor(mShow, imageURLGenerator);
            // The airing schedule state is recomputed from the airing's schedule info on every
            // call rather than stored in the holder.
            AiringScheduleState scheduleState = AiringScheduleState.fromAiringSchedule(mAiring.getScheduleInfo());
            return new Properties(
                    mShow,
                    mChannel,
                    mAiring,
                    thumbnailURL,
                    backgroundURL,
                    coverURL,
                    mShow.getTitle(),
                    mSubtitle,
                    mPlot,
                    scheduleState,
                    mShowSchedule,
                    mAiringOptionsFeatureEnabled);
        }

        /**
         * Returns absent when the show has no cover image; a null URL from the generator also
         * becomes absent through fromNullable. The background and thumbnail helpers below follow
         * the same pattern.
         */
        private static Optional<URL> coverURLFor(GuideShowType show, ImageURLGenerator urlGenerator) {
            Optional<ImageInfo> imageInfo = show.getCoverImage();
            if (!imageInfo.isPresent()) {
                return Optional.absent();
            }

            return Optional.fromNullable(urlGenerator.generate(imageInfo.get()));
        }

        private static Optional<URL> backgroundURLFor(GuideShowType show, ImageURLGenerator urlGenerator) {
            Optional<ImageInfo> imageInfo = show.getBackgroundImage();
            if (!imageInfo.isPresent()) {
                return Optional.absent();
            }

            return Optional.fromNullable(urlGenerator.generate(imageInfo.get()));
        }

        private static Optional<URL> thumbnailURLFor(GuideShowType show, ImageURLGenerator urlGenerator) {
            Optional<ImageInfo> imageInfo = show.getThumbnailImage();
            if (!imageInfo.isPresent()) {
                return Optional.absent();
            }

            return Optional.fromNullable(urlGenerator.generate(imageInfo.get()));
        }
    }

    /**
     * Dispatches on the path's kind; each supported kind builds its own combination of show,
     * airing and channel subscriptions.
     */
    private static Observable<ShowAndAiringAttributes> subscribeAiringAttributes(
            LiveTVViewModel.API api, ObjectPath airingPath) {
        ObjectKind airingPathKind = airingPath.getKind();

        if (airingPathKind.equals(ObjectKind.GUIDE_EPISODE)) {
            return subscribeGuideEpisodeAttributes(api, airingPath);
        }
        if (airingPathKind.equals(ObjectKind.GUIDE_MOVIE_AIRING)) {
            return subscribeGuideMovieAiringAttributes(api, airingPath);
        }
        if (airingPathKind.equals(ObjectKind.GUIDE_SPORT_EVENT)) {
            return subscribeGuideSportEventAttributes(api, airingPath);
        }

        throw new IllegalArgumentException("Unsupported airing: " + airingPath);
    }

    /**
     * Resolves the show for an airing: it reads the airing, maps it to its show path and
     * subscribes to that show as showClass.
     */
    private static <T extends GuideShowType> Observable<T> subscribeShowForAiring(
            LiveTVViewModel.API api, ObjectPath airingPath, Class<T> showClass) {
        return api.readGuideAiring(airingPath)
                .map(GuideAiring::getShowPath)
                .take(1)
                .switchMap(showPath -> api.subscribeObject(showPath, showClass, Optional.absent()));
    }

    /**
     * The outer read supplies the series, season and channel paths. switchMap disposes the
     * previous inner subscriptions whenever the read emits again, then subscribes to the new
     * paths.
     */
    private static Observable<ShowAndAiringAttributes> subscribeGuideEpisodeAttributes(
            LiveTVViewModel.API api, ObjectPath airingPath) {
        return api.readGuideEpisode(airingPath)
                .switchMap(guideEpisode -> {
                    Observable<GuideEpisode> episodeForAiring =
                            api.subscribeGuideEpisode(airingPath);

                    Observable<GuideSeries> series =
                            api.subscribeGuideSeries(guideEpisode.getSeriesPath());

                    Observable<GuideChannel> channel =
                            api.subscribeGuideChannel(guideEpisode.getAiringInfo().getChannelPath());

                    Observable<GuideSeason> season =
                            api.subscribeGuideSeason(guideEpisode.getSeasonPath());

                    // Waits until all four subscriptions have emitted. The lambda receives values
                    // in source order (series, episode, channel, season) and reorders them for the
                    // builder, so keep both lists aligned when editing.
                    return Observable.combineLatest(series,
                            episodeForAiring,
                            channel,
                            season,
                            (seriesValue, episodeValue, channelValue, seasonValue) -> makeFromSeriesSeasonAndEpisode(
                                    seriesValue,
                                    seasonValue,
                                    episodeValue,
                                    channelValue,
                                    true));
                });
    }

    /**
     * The movie and movie-airing streams are built once outside switchMap; each new airing read
     * subscribes to them again alongside the channel taken from that read.
     */
    private static Observable<ShowAndAiringAttributes> subscribeGuideMovieAiringAttributes(
            LiveTVViewModel.API api, ObjectPath airingPath) {
        Observable<GuideMovie> movie = subscribeShowForAiring(api, airingPath, GuideMovie.class);
        Observable<GuideMovieAiring> movieAiring = api.subscribeGuideMovieAiring(airingPath);

        return api.readGuideMovieAiring(airingPath)
                .switchMap(guideMovieAiring -> {
                    Observable<GuideChannel> channel =
                            api.subscribeGuideChannel(guideMovieAiring.getAiringInfo().getChannelPath());

                    // Produces attributes only after the movie airing, the movie and the channel
                    // have each emitted once.
                    return Observable.combineLatest(movieAiring,
                            movie,
                            channel,
                            (airingValue, movieValue, channelValue) -> makeFromMovieAndAiring(movieValue, airingValue, channelValue, true));
                });
    }

    /**
     * Same structure as the movie case. The sport comes from the airing's show path, while the
     * event and channel streams come from the airing path and the read event.
     */
    private static Observable<ShowAndAiringAttributes> subscribeGuideSportEventAttributes(
            LiveTVViewModel.API api, ObjectPath airingPath) {
        Observable<GuideSport> sport = subscribeShowForAiring(api, airingPath, GuideSport.class);
        Observable<GuideSportEvent> sportEvent = api.subscribeGuideSportEvent(airingPath);

        return api.readGuideSportEvent(airingPath)
                .switchMap(guideSportEvent -> {
                    Observable<GuideChannel> channel =
                            api.subscribeGuideChannel(guideSportEvent.getAiringInfo().getChannelPath());

                    return Observable.combineLatest(sportEvent,
                            sport,
                            channel,
                            (eventValue, sportValue, channelValue) -> makeFromSportAndEvent(sportValue, eventValue, channelValue, true));
                });
    }

    /**
     * The formatted episode title, built from the episode and its season, becomes the subtitle;
     * the series title is used as the main title later in toProperties. Each of the three builders
     * passes true for the feature flag.
     */
    private static ShowAndAiringAttributes makeFromSeriesSeasonAndEpisode(
            GuideSeries series,
            GuideSeason season,
            GuideEpisode episode,
            GuideChannel channel,
            boolean airingOptionsFeatureEnabled) {
        Optional<String> title = EpisodeDetailsFormatter.formattedEpisodeTitle(episode, season);
        Optional<String> plot = episode.getPlot();
        // Only series and sports derive a show schedule from their schedule rule; movies use
        // ShowScheduleState.NONE.
        ShowScheduleState showScheduleState = ShowScheduleState.createFromSeriesSchedule(series.getScheduleRule());
        return new ShowAndAiringAttributes(series, channel, episode, title, plot, showScheduleState, airingOptionsFeatureEnabled);
    }

    /**
     * Movies have no subtitle, so the detail view shows only the movie title and its plot.
     */
    private static ShowAndAiringAttributes makeFromMovieAndAiring(
            GuideMovie movie,
            GuideMovieAiring movieAiring,
            GuideChannel channel,
            boolean airingOptionsFeatureEnabled) {
        Optional<String> subtitle = Optional.absent();
        Optional<String> plot = movie.getPlot();
        return new ShowAndAiringAttributes(
                movie,
                channel,
                movieAiring,
                subtitle,
                plot,
                ShowScheduleState.NONE,
                airingOptionsFeatureEnabled);
    }

    /**
     * The event's own title becomes the subtitle under the sport's title, and the event's plot is
     * used rather than the sport's.
     */
    private static ShowAndAiringAttributes makeFromSportAndEvent(
            GuideSport sport,
            GuideSportEvent sportEvent,
            GuideChannel channel,
            boolean airingOptionsFeatureEnabled) {
        ShowScheduleState showScheduleState = ShowScheduleState.createFromSportSchedule(sport.getScheduleRule());
        return new ShowAndAiringAttributes(
                sport,
                channel,
                sportEvent,
                sportEvent.getTitle(),
                sportEvent.getPlot(),
                showScheduleState,
                airingOptionsFeatureEnabled);
    }
}
