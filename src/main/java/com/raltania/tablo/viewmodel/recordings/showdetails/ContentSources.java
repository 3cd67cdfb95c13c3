/*
 * Builds the reactive state of a recorded show's details screen by combining several API streams
 * into one ShowDetailsVM.State stream. subscribeState merges four sources: the show's Properties,
 * its AiringState, its option view data and a deletion signal. All but the deletion signal are
 * wrapped as Loaded values, so their errors show up as states. The airing state picks a builder
 * from the show path's kind: series airings are sectioned by season, while movie, sport and
 * manual-program airings go into one unkeyed section. Each builder also folds in the image URL
 * generator and whether the cloud DVR subscription is in its grace period, and marks the airing
 * whose path equals the show's up-next path.
 */
package com.raltania.tablo.viewmodel.recordings.showdetails;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.IndexPath;
import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.api.data.FulfilledList;
import com.raltania.tablo.model.exceptions.api.DeletedException;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedShow;
import com.raltania.tablo.model.objects.recorded.RecordedSportEvent;
import com.raltania.tablo.model.objects.types.RecordedAiringType;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsVM;
import com.raltania.tablo.viewmodel.leanback.showdetails.ShowDetailsVM;
import com.raltania.tablo.viewmodel.recordings.RecordedAiringElementViewData;
import com.raltania.tablo.viewmodel.recordings.Season;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.Loaded;
import com.raltania.tablo.viewmodel.types.SectionedList;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;

final class ContentSources {
    private static final long STATE_THROTTLE_MS =
        Platform.currentPlatform().supportsFeature(PlatformFeature.FAST_PROCESSOR)
        ? 1000
        : 5000;

    /**
     * combineLatest emits only after each of its four sources has emitted once, so the deletion
     * source starts with false. The checks run in a fixed priority: deletion signal, then a
     * properties error, an airing error, an options error, then anything still loading. A Ready
     * state is built only when all three are loaded. As a result a deleted show wins over every
     * error, and any error wins over loading in the other sources.
     */
    public static Observable<ShowDetailsVM.State>
    subscribeState(Tablo tablo, ObjectPath showPath) {
        return Observable.combineLatest(
            subscribeShowProperties(tablo, showPath)
                .compose(new toLoaded<Properties>(
                    UserExceptions::fromException)),
            subscribeShowAiringState(tablo, showPath),
            ShowOptionsVM.subscribeViewDataForShow(tablo, showPath)
                .compose(new toLoaded<>(
                    UserExceptions::fromException)),
            showDeletedObservable(tablo, showPath),
            (dataLoaded, airingStateLoaded, optionsLoaded, showDeleted) -> {
            if (showDeleted) {
                return new ShowDetailsVM.State.Deleted();
            } else if (dataLoaded.isError()) {
                final UserException error = dataLoaded.getError();
                // A ShowDeletedError from the properties stream means the show is gone, so the
                // screen gets Deleted rather than an error message.
                if (error instanceof Properties.ShowDeletedError) {
                    return new ShowDetailsVM.State.Deleted();
                } else {
                    return new ShowDetailsVM.State.Error(error);
                }
            } else if (airingStateLoaded.isError()) {
                return new ShowDetailsVM.State.Error(
                    airingStateLoaded.getError());
            } else if (optionsLoaded.isError()) {
                return new ShowDetailsVM.State.Error(
                    optionsLoaded.getError());
            } else if (dataLoaded.isLoading()
                || airingStateLoaded.isLoading()
                || optionsLoaded.isLoading()) {
                return new ShowDetailsVM.State.Loading();
            } else {
                return new ShowDetailsVM.State.Ready<>(
                    dataLoaded.getValue(),
                    airingStateLoaded.getValue(),
                    optionsLoaded.getValue());
            }
        }).map((state) -> {
            if (!state.isError()) {
                return state;
            }
            final Throwable error =
                ((ShowDetailsVM.State.Error) state.cast()).getError();
            // This runs after the priority chain, so airing and options errors are remapped too.
            // Only the direct cause is checked: an error that is itself one of these exceptions,
            // or that nests one more deeply, stays an Error state.
            if (error.getCause() instanceof DeletedException
                || error.getCause() instanceof NotFoundException) {
                // swap error with deleted in case of API returning not found
                return new ShowDetailsVM.State.Deleted();
            } else {
                return state;
            }
        }).distinctUntilChanged();
    }

    private static List<RecordedShowDetailsVM.BulkDeleteOption>
    bulkDeleteOptionsForShow(Properties properties) {
        final List<RecordedShowDetailsVM.BulkDeleteOption> result =
            new ArrayList<>();
        if (properties.getUnprotectedAiringsCount() > 0) {
            result.add(RecordedShowDetailsVM.BulkDeleteOption.UNPROTECTED);
        }
        if (properties.getFailedAiringsCount() > 0) {
            result.add(RecordedShowDetailsVM.BulkDeleteOption.FAILED);
        }
        if (properties.getWatchedAiringsCount() > 0) {
            result.add(RecordedShowDetailsVM.BulkDeleteOption.WATCHED);
        }
        return result;
    }

    /**
     * Only the first image URL generator is used, so a later generator emission never restarts the
     * property stream; the inner stream then follows the show's own updates.
     */
    public static Observable<Properties>
    subscribeShowProperties(Tablo tablo, ObjectPath showPath) {
        return tablo.getAPI().getImageURLGenerator().take(1)
            .switchMap(imageURLGenerator ->
                subscribeShowProperties(tablo, showPath, imageURLGenerator));
    }

    private static Observable<Properties>
    subscribeShowProperties(Tablo tablo, ObjectPath showPath,
                            ImageURLGenerator imageURLGenerator) {
        // The path kind decides which API stream and which Properties factory apply; every update
        // of the recorded object is mapped into a fresh Properties.
        switch (showPath.getKind()) {
            case RECORDED_SERIES:
                return tablo.getAPI().subscribeRecordedSeries(showPath)
                .map((recordedSeries) ->
                    Properties.fromRecordedSeries(
                        recordedSeries, imageURLGenerator));
            case RECORDED_MOVIE:
                return tablo.getAPI().subscribeRecordedMovie(showPath)
                .map((recordedMovie) ->
                    Properties.fromRecordedMovie(
                        recordedMovie, imageURLGenerator));
            case RECORDED_SPORT:
                return tablo.getAPI().subscribeRecordedSport(showPath)
                .map((recordedSport) ->
                    Properties.fromRecordedSport(
                        recordedSport, imageURLGenerator));
            case RECORDED_MANUAL_PROGRAM:
                return tablo.getAPI().subscribeRecordedManualProgram(showPath)
                .map((recordedProgram) ->
                    Properties.fromRecordedManualProgram(
                        recordedProgram, imageURLGenerator));
        }

        // Reached for any other kind. Thrown inside the switchMap mapper, it reaches subscribers
        // as an error, which subscribeState turns into a Loaded error through toLoaded.
        throw new IllegalStateException("Unsupported kind of show path: "
                                        + showPath);
    }

    // Emits false first, then true once the show is reported as deleted.
    private static Observable<Boolean>
    showDeletedObservable(Tablo tablo, ObjectPath showPath) {
        // materialize turns the stream's terminal error into an ordinary item, so a
        // DeletedException can be seen without failing the combined stream. Values, completion and
        // other errors are all filtered out. Since an error ends the observed stream, true is
        // emitted at most once.
        Observable<Boolean> backingObservable =
            tablo.getAPI().observeRecordedShow(showPath).materialize()
                .filter(notification -> notification.isOnError()
                    && notification.getError() instanceof DeletedException)
                .map(notification -> true);
        // The leading false lets combineLatest in subscribeState emit before anything is known
        // about deletion.
        return Observable.just(false).concatWith(backingObservable);
    }

    public static Observable<Loaded<AiringState>>
    subscribeShowAiringState(Tablo tablo, ObjectPath showPath) {
        // defer picks the builder per subscription. An IllegalStateException thrown inside it
        // reaches subscribers as an error instead of being thrown to the caller of
        // subscribeShowAiringState.
        return Observable.combineLatest(Observable.defer(() -> {
            final Observable<ImageURLGenerator> imageURLGeneratorObservable =
                tablo.getAPI().getImageURLGenerator();
            switch (showPath.getKind()) {
                case RECORDED_SERIES:
                    return airingListForSeries(
                        tablo, showPath, imageURLGeneratorObservable);
                case RECORDED_MOVIE:
                    return airingListForMovie(
                        tablo, showPath, imageURLGeneratorObservable);
                case RECORDED_SPORT:
                    return airingListForSport(
                        tablo, showPath, imageURLGeneratorObservable);
                case RECORDED_MANUAL_PROGRAM:
                    return airingListForManualProgram(
                        tablo, showPath, imageURLGeneratorObservable);
            }

            throw new IllegalStateException("The provided show path was not one " +
                "of the valid recorded show types: " + showPath);
        }),
        tablo.getAPI().subscribeRecordedShow(showPath).map(
            (recordedShow) -> recordedShow.getUserInfo().getUpNext()),
        (sectionedAirings, nextObjectPath) ->
            new AiringState(sectionedAirings,
                            Optional.<IndexPath>absent(), nextObjectPath))
            .compose(new toLoaded<AiringState>(UserExceptions::fromException));
    }

    /**
     * Builds the episodes of a series grouped by season, marking the
     * episode that matches the series' up-next path.
     */
    private static Observable<SectionedList<Optional<Season>,
                                             RecordedAiringElementViewData>>
    airingListForSeries(Tablo tablo, ObjectPath seriesPath,
                        Observable<ImageURLGenerator>
                            imageURLGeneratorObservable) {
        // The series is subscribed alongside its episodes so that a change to its up-next path
        // rebuilds the whole list with the new marker; a change in the grace-period flag or
        // generator also rebuilds it.
        final Observable<SectionedList<Optional<Season>,
                                       RecordedAiringElementViewData>>
                airings =
            Observable.combineLatest(
                tablo.getAPI().subscribeRecordedSeries(seriesPath),
                tablo.getAPI().subscribeRecordedEpisodesForSeries(
                    seriesPath),
                imageURLGeneratorObservable,
                subscribeCloudServiceIsInGracePeriod(tablo),
                (series, sectionedAirings, imageURLGenerator, 
                 cloudDVRIsInGrace) ->
                    SectionedList.fromFulfilledSectionedList(
                        sectionedAirings,
                        (recordedSeason ->
                            Optional.of(Season.fromNullableRecordedSeason(
                                recordedSeason))),
                        (recordedSeason, fulfilled) -> {
                            // Read from the latest series on every rebuild, so the marker follows
                            // the current up-next value.
                            Optional<ObjectPath> nextObjectPath =
                                series.getUserInfo().getUpNext();
                            // An absent up-next path marks nothing; otherwise only airings whose
                            // path equals it are marked.
                            boolean isUpNext = nextObjectPath.isPresent()
                                && nextObjectPath.get().equals(
                                    fulfilled.getPath());
                            return RecordedAiringElementViewData
                                .createFrom(fulfilled, recordedSeason,
                                            isUpNext, cloudDVRIsInGrace,
                                            imageURLGenerator);
                        }));
        return airings;
    }

    private static Observable<SectionedList<Optional<Season>,
                  RecordedAiringElementViewData>>
    airingListForMovie(Tablo tablo, ObjectPath showPath,
            Observable<ImageURLGenerator> imageURLGeneratorObservable) {
        // Airing lists that do not report isFulfilled are skipped, so nothing is emitted until a
        // fulfilled list arrives. The four combined values reach createSectionedList in parameter
        // order: show, airings, generator, grace flag.
        return Observable.combineLatest(
            tablo.getAPI().subscribeRecordedShow(showPath),
            tablo.getAPI().subscribeRecordedMovieAiringsForMovie(showPath)
                .filter(FulfilledList::isFulfilled),
            imageURLGeneratorObservable,
            subscribeCloudServiceIsInGracePeriod(tablo),
            ContentSources::createSectionedList);
    }

    private static Observable<SectionedList<Optional<Season>,
                  RecordedAiringElementViewData>>
    airingListForSport(Tablo tablo, ObjectPath showPath,
            Observable<ImageURLGenerator> imageURLGeneratorObservable) {
        // Same shape as the movie builder: unfulfilled event lists are held back, and
        // combineLatest waits for a fulfilled one before its first emission.
        final Observable<FulfilledList<RecordedSportEvent>> sportEvents =
            tablo.getAPI().subscribeRecordedSportEventsForSport(showPath)
                .filter(FulfilledList::isFulfilled);
        return Observable.combineLatest(
            tablo.getAPI().subscribeRecordedShow(showPath),
            sportEvents,
            imageURLGeneratorObservable,
            subscribeCloudServiceIsInGracePeriod(tablo),
            ContentSources::createSectionedList);
    }

    private static Observable<SectionedList<Optional<Season>,
                  RecordedAiringElementViewData>>
    airingListForManualProgram(Tablo tablo, ObjectPath showPath,
            Observable<ImageURLGenerator> imageURLGeneratorObservable) {
        // Same as the movie and sport builders, with the manual program's airings as the list.
        return Observable.combineLatest(
            tablo.getAPI().subscribeRecordedShow(showPath),
            tablo.getAPI().subscribeRecordedManualProgramAiringsForProgram(
                showPath)
                    .filter(FulfilledList::isFulfilled),
            imageURLGeneratorObservable,
            subscribeCloudServiceIsInGracePeriod(tablo),
            ContentSources::createSectionedList);
    }

    /**
     * Shared by the movie, sport and manual-program builders, whose airings have no seasons. For
     * example, three airings where the second matches up-next give one section keyed absent,
     * holding three elements with only the second marked. An empty list still yields that one
     * section, with no items.
     */
    private static <T extends RecordedAiringType>
    SectionedList<Optional<Season>, RecordedAiringElementViewData>
    createSectionedList(RecordedShow recordedShow,
                        FulfilledList<T> list,
                        ImageURLGenerator imageURLGenerator,
                        Boolean cloudDVRIsInGrace) {
        List<RecordedAiringElementViewData> elements = Lists.newArrayList();
        Optional<ObjectPath> nextObjectPath = recordedShow.getUserInfo().getUpNext();
        for (Fulfilled<T> fulfilled : list) {
            boolean isUpNext = nextObjectPath.isPresent() && nextObjectPath.get()
                .equals(fulfilled.getPath());
            elements.add(RecordedAiringElementViewData.createFrom(
                fulfilled,
                Optional.<Season>absent(),
                isUpNext,
                cloudDVRIsInGrace,
                imageURLGenerator));
        }
        // A single section without a season holds all airings.
        List<Optional<Season>> sectionKeys = Lists.newArrayList();
        // Keys and item lists are added in step, one each, so both lists have the same length.
        sectionKeys.add(Optional.<Season>absent());
        List<List<RecordedAiringElementViewData>> sectionItems = Lists.newArrayList();
        sectionItems.add(elements);
        return new SectionedList<>(sectionKeys, sectionItems);
    }

    /**
     * Emits true when the account has a cloud DVR subscription whose state is Grace. It emits
     * false when there is no such subscription or its state is anything else.
     */
    private static Observable<Boolean>
    subscribeCloudServiceIsInGracePeriod(Tablo tablo) {
        return tablo.getAPI().getAccountInfo()
            .map((accountInfo) -> {
                AccountInfo.Subscription.CloudDVR cloudDVRService =
                    accountInfo.getCloudDVRSubscription();
                if (cloudDVRService == null) {
                    return false;
                }
                return cloudDVRService.getState()
                    instanceof AccountInfo.Subscription.State.Grace;
            })
            .distinctUntilChanged();
    }
}
