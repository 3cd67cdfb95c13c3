/*
 * Builds the reactive state stream for a guide show's details screen by combining four sources:
 * show properties with image URLs, the airing list, the show's option data, and a deleted flag.
 * The kind of the show path selects which guide API calls supply the show and its airings. Airings
 * are joined with a channel map keyed by channel path before they become view data. Most sources
 * are wrapped in retries with backoff. The combiner prefers Deleted over errors and errors over
 * Loading, and it yields Ready only once properties, airings and options have all loaded.
 */
package com.raltania.tablo.viewmodel.leanback.guide.showdetails;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryWithBackoff;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.api.data.FulfilledList;
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList;
import com.raltania.tablo.model.exceptions.api.DeletedException;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideEpisode;
import com.raltania.tablo.model.objects.guide.GuideSeason;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.GuideAiringType;
import com.raltania.tablo.model.objects.types.GuideShowType;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsVM;
import com.raltania.tablo.viewmodel.leanback.guide.GuideAiringElementViewData;
import com.raltania.tablo.viewmodel.leanback.guide.Season;
import com.raltania.tablo.viewmodel.leanback.showdetails.ShowDetailsVM;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.Loaded;
import com.raltania.tablo.viewmodel.types.SectionedList;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;
import java.util.Map;

final class ContentSources {

    private static final long STATE_THROTTLE_MS;

    static {
        Platform.currentPlatform().supportsFeature(PlatformFeature.FAST_PROCESSOR);
        STATE_THROTTLE_MS = 10000;
    }

    /**
     * This is the attempt count for every retryWithBackoff here, and each use pairs it with the
     * same BackoffStrategy.exponential(500, 2.0, 30000) settings.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;

    /**
     * combineLatest emits nothing until all four inputs have emitted once. After that, any new
     * value from any input rebuilds the whole State.
     */
    public static Observable<ShowDetailsVM.State> subscribeState(final Tablo tablo, final ObjectPath showPath) {

        return Observable.combineLatest(
                subscribeShowProperties(tablo, showPath)
                        .compose(new toLoaded<ShowProperties>(throwable -> {
                            // A DeletedException is turned into a ShowDeletedError so that the
                            // combiner below can report Deleted instead of a generic Error. Any
                            // other failure becomes a user-facing exception.
                            if (throwable instanceof DeletedException) {
                                return createShowDeletedError(throwable);
                            } else {
                                return UserExceptions.fromException(throwable);
                            }
                        })),
                subscribeShowAiringState(tablo, showPath),
                ShowOptionsVM.subscribeViewDataForShow(tablo, showPath)
                        .compose(new toLoaded<>(UserExceptions::fromException)),
                subscribeShowDeleted(tablo, showPath),
                (propertiesState, schedulesState, menuActionsState, isDeleted) -> {
                    // The checks run in priority order: deleted flag, then property error (with a
                    // deleted error still mapped to Deleted), then airing error, then option
                    // error, then loading. For example, if properties are still loading and the
                    // airings failed, the result is Error, not Loading.
                    if (isDeleted) {
                        return new ShowDetailsVM.State.Deleted();
                    } else if (propertiesState.isError()) {
                        if (propertiesState.getError() instanceof ShowProperties.ShowDeletedError) {
                            return new ShowDetailsVM.State.Deleted();
                        } else {
                            return new ShowDetailsVM.State.Error(propertiesState.getError());
                        }
                    } else if (schedulesState.isError()) {
                        return new ShowDetailsVM.State.Error(schedulesState.getError());
                    } else if (menuActionsState.isError()) {
                        return new ShowDetailsVM.State.Error(menuActionsState.getError());
                    } else if (propertiesState.isLoading() || schedulesState.isLoading() || menuActionsState.isLoading()) {
                        return new ShowDetailsVM.State.Loading();
                    } else {
                        return new ShowDetailsVM.State.Ready<>(propertiesState.getValue(),
                                schedulesState.getValue(),
                                menuActionsState.getValue());
                    }
                }
        );
    }

    /**
     * Emits false first, then false for each show update, and true once the API fails with
     * NotFoundException or DeletedException. Other errors are passed on to the retry.
     */
    private static Observable<Boolean> subscribeShowDeleted(final Tablo tablo,
                                                                          final ObjectPath showPath) {

        Observable<Boolean> deletedChanges = tablo.getAPI().subscribeGuideShow(showPath)
                .map(show -> false)
                .onErrorResumeNext(throwable -> {
                    if (       throwable instanceof NotFoundException
                            || throwable instanceof DeletedException) {
                        return Observable.just(true);
                    }
                    return Observable.error(throwable);
                });

        // We need a starting value since combineLatest requires a value for each input.
        Observable<Boolean> start = Observable.just(false);
        // The retry wraps the starting value too, so a resubscription emits false again.
        // distinctUntilChanged sits after the retry and drops such repeats: false, false, true
        // reaches subscribers as false, true.
        return start.concatWith(deletedChanges)
                .compose(new retryWithBackoff<>(MAX_RETRY_ATTEMPTS, BackoffStrategy.exponential(500, 2.0, 30000)))
                .distinctUntilChanged();
    }

    /**
     * Rebuilds the properties whenever either the show or the image URL generator emits, using the
     * latest value of the other.
     */
    private static Observable<ShowProperties> subscribeShowProperties(
                                                               final Tablo tablo,
                                                               final ObjectPath showPath) {
        return Observable.combineLatest(
                subscribeShow(tablo, showPath),
                tablo.getAPI().getImageURLGenerator(),
                ShowProperties::fromShow
        ).compose(new retryWithBackoff<>(MAX_RETRY_ATTEMPTS, BackoffStrategy.exponential(500, 2.0, 30000)));
    }

    /**
     * defer makes the switch on the path kind run at subscription time. An unsupported kind then
     * reaches subscribers as an error signal rather than being thrown from this method.
     */
    private static Observable<Loaded<AiringState>> subscribeShowAiringState(
                                                      final Tablo tablo,
                                                      final ObjectPath showPath) {
        Observable<SectionedList<Optional<Season>, GuideAiringElementViewData>> airingListObservable =
                Observable.defer(() -> {
                    switch (showPath.getKind()) {
                        case GUIDE_SERIES:
                            return subscribeAiringStateForSeries(tablo, tablo.getAPI().subscribeGuideEpisodesForSeries(showPath));
                        case GUIDE_MOVIE:
                            return airingListForShow(tablo, tablo.getAPI().subscribeGuideMovieAiringsForMovie(showPath));
                        case GUIDE_SPORT:
                            return airingListForShow(tablo, tablo.getAPI().subscribeGuideSportEventsForSport(showPath));
                        case GUIDE_MANUAL_PROGRAM:
                            return airingListForShow(tablo, tablo.getAPI().subscribeGuideManualProgramAiringsForProgram(showPath));
                        default:
                            throw new IllegalStateException("The provided show path was not one of the valid recorded show types: " + showPath);
                    }
                });

        // A missing airing list is shown as an empty list instead of an error. Every other failure
        // continues to toLoaded and the retry.
        return airingListObservable.onErrorResumeNext(throwable -> {
            if (throwable instanceof NotFoundException) {
                return Observable.<SectionedList<Optional<Season>, GuideAiringElementViewData>>just(SectionedList.createEmpty());
            }
            return Observable.error(throwable);
        })
                .map(AiringState::new)
                .compose(new toLoaded<>(UserExceptions::fromException))
                .compose(new retryWithBackoff<>(MAX_RETRY_ATTEMPTS, BackoffStrategy.exponential(500, 2.0, 30000)));
    }

    /**
     * Only fully fulfilled episode lists are used. Each guide season becomes a present Season
     * header, and each episode is paired with the channel looked up by its airing's channel path.
     * The list is rebuilt whenever either the channels or the episodes change.
     */
    private static Observable<SectionedList<Optional<Season>, GuideAiringElementViewData>> subscribeAiringStateForSeries(
                                                                         final Tablo tablo,
                                                                         final Observable<FulfilledSectionedList<GuideSeason, GuideEpisode>> observable) {

        Observable<FulfilledSectionedList<GuideSeason, GuideEpisode>> episodesObservable = observable
                .filter(FulfilledSectionedList::isFulfilled);

        return Observable.combineLatest(
                subscribeGuideChannels(tablo),
                episodesObservable,
                (channels, episodeList) -> SectionedList.fromFulfilledSectionedList(episodeList, guideSeason -> Optional.of(Season.fromNullableGuideSeason(guideSeason)), guideEpisodeFulfilled -> GuideAiringElementViewData.createFrom(guideEpisodeFulfilled, channels.get(guideEpisodeFulfilled.getObject().getAiringInfo().getChannelPath())))
        ).compose(new retryWithBackoff<>(MAX_RETRY_ATTEMPTS, BackoffStrategy.exponential(500, 2.0, 30000)));
    }

    /**
     * Used for movies, sports and manual programs, which have no seasons. All fulfilled airings
     * are placed in one section under an absent header. For example, three airings give headers
     * [absent] and sections [[a1, a2, a3]], kept in the order of the fulfilled list.
     */
    private static <TAiringType extends GuideAiringType> Observable<SectionedList<Optional<Season>, GuideAiringElementViewData>> airingListForShow(
                                                                         final Tablo tablo,
                                                                         final Observable<FulfilledList<TAiringType>> observable) {

        Observable<FulfilledList<TAiringType>> airingsObservable = observable
                .filter(FulfilledList::isFulfilled);

        return Observable.combineLatest(
                subscribeGuideChannels(tablo),
                airingsObservable,
                (channels, airingsList) -> {
                    // Each airing's channel comes from the latest channel map. A path missing from
                    // the map yields null from get.
                    List<GuideAiringElementViewData> airings = Lists.newArrayList();
                    for (Fulfilled<TAiringType> airing : airingsList) {
                        airings.add(GuideAiringElementViewData.createFrom(
                                airing,
                                channels.get(airing.getObject().getAiringInfo().getChannelPath())));
                    }

                    List<Optional<Season>> sectionHeaders = Lists.newArrayList();
                    sectionHeaders.add(Optional.<Season>absent());

                    List<List<GuideAiringElementViewData>> sectionLists = Lists.newArrayList();
                    sectionLists.add(airings);

                    return new SectionedList<>(sectionHeaders, sectionLists);
                }
        );
    }

    /**
     * Unfulfilled channel lists are skipped. Each fulfilled list is rebuilt into a new
     * path-to-channel map. If two entries share a path, the later one wins because put replaces
     * the earlier value.
     */
    private static Observable<Map<ObjectPath,GuideChannel>> subscribeGuideChannels(final Tablo tablo) {
        return tablo.getAPI().subscribeGuideChannels()
                .filter(FulfilledList::isFulfilled)
                .map(guideChannels -> {
                    Map<ObjectPath,GuideChannel> channelsMap = Maps.newHashMap();
                    for (Fulfilled<GuideChannel> fulfilledChannel : guideChannels) {
                        channelsMap.put(fulfilledChannel.getPath(), fulfilledChannel.getObject());
                    }
                    return channelsMap;
                })
                .compose(new retryWithBackoff<>(MAX_RETRY_ATTEMPTS, BackoffStrategy.exponential(500, 2.0, 30000)));
    }

    private static Observable<? extends GuideShowType> subscribeShow(final Tablo tablo,
                                                                     final ObjectPath showPath) {

        // defer delays the switch until subscription, so the IllegalArgumentException for other
        // kinds arrives as an error signal. Each branch casts to GuideShowType so that all four
        // kinds share one return type.
        return Observable.defer(() -> {
            switch (showPath.getKind()) {
                case GUIDE_SERIES:
                    return tablo.getAPI().subscribeGuideSeries(showPath)
                            .cast(GuideShowType.class);
                case GUIDE_MOVIE:
                    return tablo.getAPI().subscribeGuideMovie(showPath)
                            .cast(GuideShowType.class);
                case GUIDE_SPORT:
                    return tablo.getAPI().subscribeGuideSport(showPath)
                            .cast(GuideShowType.class);
                case GUIDE_MANUAL_PROGRAM:
                    return tablo.getAPI().subscribeGuideManualProgram(showPath)
                            .cast(GuideShowType.class);
                default:
                    throw new IllegalArgumentException("Failed to subscribe to GuideShow: " + showPath);
            }
        }).compose(new retryWithBackoff<>(MAX_RETRY_ATTEMPTS, BackoffStrategy.exponential(500, 2.0, 30000)));
    }

    /**
     * Keeps the original throwable as the cause and wraps its message in a LocalizedString.
     */
    private static ShowProperties.ShowDeletedError createShowDeletedError(Throwable throwable) {
        return new ShowProperties.ShowDeletedError(new LocalizedString(throwable.getMessage()), throwable);
    }

    private ContentSources() {
        // Prevents construction.
    }
}
