/*
 * Produces the airing details screen state for one guide airing path. The path's kind selects a
 * typed airing subscription, and a matching transformer joins each airing with its channel and
 * re-emits when the airing's air time text changes. It then builds a Properties value holding the
 * schedule summary, plot, broadcast status, schedule state and offsets. subscribeState wraps that
 * stream into Loading, Ready or Error states and drops consecutive equal ones. The four
 * transformers share one pipeline shape, and their Properties arguments differ only in whether the
 * airing's plot or an absent value is passed.
 */
package com.raltania.tablo.viewmodel.leanback.guide.airingdetails;

import com.google.common.base.Optional;
import com.raltania.common.Pair;
import com.raltania.rx.TimeIntervalTextHelper;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideEpisode;
import com.raltania.tablo.model.objects.guide.GuideManualProgramAiring;
import com.raltania.tablo.model.objects.guide.GuideMovieAiring;
import com.raltania.tablo.model.objects.guide.GuideSportEvent;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.GuideAiringType;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

import java.util.Date;

final class ContentSources {

    /**
     * Private constructor: the class only exposes static helpers.
     */
    private ContentSources() {}

    /**
     * Entry point for the view model's state source. Errors are converted with
     * UserExceptions.fromException and, when toLoaded reports them, become an Error state.
     */
    public static Observable<GuideAiringDetailsVM.State>
    subscribeState(final Tablo tablo, final ObjectPath guideAiringPath)
    {
        return subscribeAiringProperties(tablo, guideAiringPath)
                .compose(new toLoaded<>(UserExceptions::fromException))
                .map(loadedState -> {
                    // Error is checked before done, and anything that is neither error nor done
                    // maps to Loading, so Loading is the fallback for every other loaded state.
                    if (loadedState.isError()) {
                        return new GuideAiringDetailsVM.State.Error(loadedState.getError());
                    }

                    if (loadedState.isDone()) {
                        return new GuideAiringDetailsVM.State.Ready(loadedState.getValue());
                    }

                    // At the distinctUntilChanged below, consecutive Ready or Error states are
                    // dropped when their contents compare equal; Loading has no equals override,
                    // so each new Loading instance passes through.
                    return new GuideAiringDetailsVM.State.Loading();
                })
                .distinctUntilChanged();
    }

    private static Observable<Properties>
    subscribeAiringProperties(final Tablo tablo, final ObjectPath guideAiringPath)
    {
        // Only the four guide airing kinds are handled, and each uses its own typed subscription
        // so the matching transformer receives the concrete airing type.
        switch (guideAiringPath.getKind()) {
            case GUIDE_EPISODE:
                return tablo
                        .getAPI()
                        .subscribeGuideEpisode(guideAiringPath)
                        .compose(new fromGuideEpisode(tablo));
            case GUIDE_MOVIE_AIRING:
                return tablo
                        .getAPI()
                        .subscribeGuideMovieAiring(guideAiringPath)
                        .compose(new fromGuideMovieAiring(tablo));
            case GUIDE_SPORT_EVENT:
                return tablo
                        .getAPI()
                        .subscribeGuideSportEvent(guideAiringPath)
                        .compose(new fromGuideSportEvent(tablo));
            case GUIDE_MANUAL_PROGRAM_AIRING:
                return tablo
                        .getAPI()
                        .subscribeGuideManualProgramAiring(guideAiringPath)
                        .compose(new fromGuideManualProgramAiring(tablo));
            // Any other kind throws here, synchronously when subscribeAiringProperties is called
            // and before any Observable exists.
            default:
                throw new IllegalArgumentException("Expected path to be a guide airing type: " + guideAiringPath);

        }
    }

    /**
     * Returns the time left until when as text. For an air date 90 minutes ahead, delta is
     * 5,400,000 ms and goes to DisplayFormatter.formattedDurationMillis. Once the date has passed,
     * delta is negative and the raw number is returned, such as "-60000" one minute after the air
     * date.
     */
    private static String formatDateTest(Date when) {
        final long delta = when.getTime() - (new Date()).getTime();

        return delta >= 0
                ? DisplayFormatter.formattedDurationMillis(delta)
                : Long.toString(delta);
    }

    // region GuideEpisode

    private static final class fromGuideEpisode
            implements ObservableTransformer<GuideEpisode, Properties>
    {
        /**
         * Device handle used to open the channel subscription for each emitted episode.
         */
        private final Tablo mTablo;

        private fromGuideEpisode(Tablo tablo) {
            mTablo = tablo;
        }

        /**
         * The first switchMap pairs each episode with its channel stream, so a new episode
         * disposes the previous channel subscription. The second switchMap likewise replaces the
         * time-text stream whenever the pair changes, and the final map builds Properties from the
         * latest pair.
         */
        @Override
        public ObservableSource<Properties> apply(Observable<GuideEpisode> upstream) {
            return upstream
                    .switchMap(guideEpisode -> mTablo
                            .getAPI()
                            .subscribeGuideChannel(guideEpisode.getAiringInfo().getChannelPath())
                            .map(guideChannel -> new Pair<>(guideEpisode, guideChannel)))
                    // re-emit the pair whenever the formatted air time text changes
                    .switchMap(jointPair -> TimeIntervalTextHelper.emitItemOnDateFormatChange(
                            jointPair,
                            jointPair.getFirst().getAiringInfo().getAirDate(),
                            (date, ignored) -> formatDateTest(date)
                    ))
                    .map(jointPair -> {
                        // getFirst is the airing and getSecond the channel, matching the Pair
                        // built in the first switchMap.
                        final GuideEpisode guideAiring = jointPair.getFirst();
                        final GuideChannel guideChannel = jointPair.getSecond();

                        // The summary needs both the airing and its channel, which is why every
                        // transformer waits for the channel subscription before building
                        // Properties.
                        final Localizable scheduleSummary = AiringDetailsFormatter
                                .scheduleSummaryForAiring(guideAiring, guideChannel);

                        // Episodes pass their own plot, which may be absent.
                        final Optional<String> plot = guideAiring.getPlot();
                        // Broadcast status and schedule state are recomputed from the airing on
                        // every emission, including re-emissions from the time-text helper.
                        final AiringBroadcastStatus Status = AiringBroadcastStatus.fromGuideAiring(guideAiring);
                        final Properties.ScheduleState scheduleState = scheduleStateForAiring(guideAiring);
                        // Schedule offsets stay optional and are passed through unchanged.
                        final Optional<ScheduleOffsets> scheduleOffsets = guideAiring.getScheduleInfo().getScheduleOffsets();
                        return new Properties(
                                guideAiring, scheduleSummary, plot, Status, scheduleState, scheduleOffsets
                        );
                    });
        }
    }

    // endregion
    // region GuideMovieAiring

    private static final class fromGuideMovieAiring
            implements ObservableTransformer<GuideMovieAiring, Properties>
    {
        private final Tablo mTablo;

        public fromGuideMovieAiring(Tablo tablo) {
            mTablo = tablo;
        }

        @Override
        public ObservableSource<Properties> apply(Observable<GuideMovieAiring> upstream) {
            // Same pairing and time-text pipeline as the episode transformer, typed for movie
            // airings.
            return upstream
                    .switchMap(guideMovieAiring -> mTablo
                            .getAPI()
                            .subscribeGuideChannel(guideMovieAiring.getAiringInfo().getChannelPath())
                            .map(guideChannel -> new Pair<>(guideMovieAiring, guideChannel)))
                    // re-emit the pair whenever the formatted air time text changes
                    .switchMap(jointPair -> TimeIntervalTextHelper.emitItemOnDateFormatChange(
                            jointPair,
                            jointPair.getFirst().getAiringInfo().getAirDate(),
                            (date, ignored) -> formatDateTest(date)
                    ))
                    .map(jointPair -> {
                        final GuideMovieAiring guideAiring = jointPair.getFirst();
                        final GuideChannel guideChannel = jointPair.getSecond();

                        final Localizable scheduleSummary = AiringDetailsFormatter
                                .scheduleSummaryForAiring(guideAiring, guideChannel);

                        // Movie airings pass no plot, so Properties always gets an absent plot
                        // here.
                        final Optional<String> absent = Optional.absent();
                        final AiringBroadcastStatus Status = AiringBroadcastStatus.fromGuideAiring(guideAiring);
                        final Properties.ScheduleState scheduleState = scheduleStateForAiring(guideAiring);
                        final Optional<ScheduleOffsets> scheduleOffsets = guideAiring.getScheduleInfo().getScheduleOffsets();
                        return new Properties(
                                guideAiring, scheduleSummary, absent, Status, scheduleState, scheduleOffsets
                        );
                    });
        }
    }

    // endregion
    // region GuideSportEvent

    private static final class fromGuideSportEvent
            implements ObservableTransformer<GuideSportEvent, Properties>
    {
        private final Tablo mTablo;

        public fromGuideSportEvent(Tablo tablo) {
            mTablo = tablo;
        }

        @Override
        public ObservableSource<Properties> apply(Observable<GuideSportEvent> upstream) {
            // Mirrors the episode pipeline for sport events: channel pairing, time-text
            // re-emission, then Properties.
            return upstream
                    .switchMap(guideSportEvent -> mTablo
                            .getAPI()
                            .subscribeGuideChannel(guideSportEvent.getAiringInfo().getChannelPath())
                            .map(guideChannel -> new Pair<>(guideSportEvent, guideChannel)))
                    // re-emit the pair whenever the formatted air time text changes
                    .switchMap(jointPair -> TimeIntervalTextHelper.emitItemOnDateFormatChange(
                            jointPair,
                            jointPair.getFirst().getAiringInfo().getAirDate(),
                            (date, ignored) -> formatDateTest(date)
                    ))
                    .map(jointPair -> {
                        final GuideSportEvent guideAiring = jointPair.getFirst();
                        final GuideChannel guideChannel = jointPair.getSecond();

                        final String weekdayTitle = AiringDetailsFormatter.weekdayTitleForAiring(guideAiring);
                        final String viewModelTitle = guideAiring.getTitle().or(weekdayTitle);
                        final Localizable scheduleSummary = AiringDetailsFormatter
                                .scheduleSummaryForAiring(guideAiring, guideChannel);

                        // Sport events pass their own plot, as episodes do.
                        final Optional<String> plot = guideAiring.getPlot();
                        final AiringBroadcastStatus Status = AiringBroadcastStatus.fromGuideAiring(guideAiring);
                        final Properties.ScheduleState scheduleState = scheduleStateForAiring(guideAiring);
                        final Optional<ScheduleOffsets> scheduleOffsets = guideAiring.getScheduleInfo().getScheduleOffsets();
                        return new Properties(
                                guideAiring, scheduleSummary, plot, Status, scheduleState, scheduleOffsets
                        );
                    });
        }
    }

    // endregion
    // region GuideManualProgramAiring

    private static final class fromGuideManualProgramAiring
            implements ObservableTransformer<GuideManualProgramAiring, Properties>
    {
        private final Tablo mTablo;

        public fromGuideManualProgramAiring(Tablo tablo) {
            mTablo = tablo;
        }

        @Override
        public ObservableSource<Properties> apply(Observable<GuideManualProgramAiring> upstream) {
            // Mirrors the episode pipeline for manual program airings, pairing each one with its
            // channel before building Properties.
            return upstream
                    .switchMap(guideAiring -> mTablo
                            .getAPI()
                            .subscribeGuideChannel(guideAiring.getAiringInfo().getChannelPath())
                            .map(guideChannel -> new Pair<>(guideAiring, guideChannel)))
                    // re-emit the pair whenever the formatted air time text changes
                    .switchMap(jointPair -> TimeIntervalTextHelper.emitItemOnDateFormatChange(
                            jointPair,
                            jointPair.getFirst().getAiringInfo().getAirDate(),
                            (date, ignored) -> formatDateTest(date)
                    ))
                    .map(jointPair -> {
                        final GuideManualProgramAiring guideAiring = jointPair.getFirst();
                        final GuideChannel guideChannel = jointPair.getSecond();

                        final Localizable scheduleSummary = AiringDetailsFormatter
                                .scheduleSummaryForAiring(guideAiring, guideChannel);

                        // Manual program airings pass no plot, like movie airings.
                        final Optional<String> absent = Optional.absent();
                        final AiringBroadcastStatus Status = AiringBroadcastStatus.fromGuideAiring(guideAiring);
                        final Properties.ScheduleState scheduleState = scheduleStateForAiring(guideAiring);
                        final Optional<ScheduleOffsets> scheduleOffsets = guideAiring.getScheduleInfo().getScheduleOffsets();
                        return new Properties(
                                guideAiring, scheduleSummary, absent, Status, scheduleState, scheduleOffsets
                        );
                    });
        }
    }

    // endregion

    private static Properties.ScheduleState scheduleStateForAiring(GuideAiringType guideAiring) {
        // NONE, UNSCHEDULED and SKIPPED all collapse to UNSCHEDULED, so Properties does not
        // distinguish a skipped airing from one that was never scheduled.
        switch (guideAiring.getScheduleInfo().getState()) {
            case NONE:
            case UNSCHEDULED:
            case SKIPPED:
                return Properties.ScheduleState.UNSCHEDULED;
            case SCHEDULED:
                return Properties.ScheduleState.SCHEDULED;
            case CONFLICT:
                return Properties.ScheduleState.CONFLICT;
            default:
                // A schedule state outside these five throws inside the map operator, which RxJava
                // delivers downstream as a stream error that reaches subscribeState's error
                // handling.
                throw new IllegalArgumentException("Unknown schedule state: " + guideAiring.getScheduleInfo().getState());
        }
    }

}
