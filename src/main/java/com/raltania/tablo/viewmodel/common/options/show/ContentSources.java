package com.raltania.tablo.viewmodel.common.options.show;

import com.google.common.base.Optional;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryWithBackoff;
import com.raltania.tablo.model.exceptions.api.DeletedException;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedShow;
import com.raltania.tablo.model.objects.types.ShowType;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.rxextensions.toLoaded;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import timber.log.Timber;

/**
 * Class which returns an observable stream of data for the show options screen.
 */
final class ContentSources {
    /**
     * Create a stream of {@code State}s representing the logical state of the VM. Loads data from
     * API and combines into `Loaded<Data>` which represents state of show loading, as streamed data.
     */
    public static Observable<ShowOptionsVM.State> subscribeState(ShowOptionsVM.APIProvider tablo, ObjectPath showPath) {
        // Loading emissions are dropped here because the leading STATE_LOADING already covers
        // them, and distinctUntilChanged removes repeats.
        Observable<ShowOptionsVM.State> dataState = subscribeShowState(tablo, showPath)
                .concatMap(showState -> {
                    if (showState.isLoading()) {
                        return Observable.empty();
                    }

                    // Only the anchor show's error ends the flow; a failing sibling does not stop
                    // a ready state from being built.
                    Optional<UserException> showError = extractAnchorShowError(showState);
                    if (showError.isPresent()) {
                        UserException error = showError.get();
                        Throwable cause = error.getCause();
                        Timber.d("statesForLoadedShows: anchor show error=" + error + ", cause=" + cause);
                        // A deleted show gets its own state so the screen can react to it apart
                        // from other failures.
                        if (cause instanceof DeletedException) {
                            return Observable.just(ShowOptionsVM.State.STATE_DELETED);
                        }
                        return Observable.just(new ShowOptionsVM.State.Error(error));
                    }

                    // concatMap waits for each ready state to finish before handling the next show
                    // state, so view data is built in order.
                    return createReadyState(tablo, showState).toObservable();
                })
                .onErrorReturn(error -> {
                    // Any error left after the retries becomes a terminal Error state instead of
                    // an error event, so subscribers always receive a state.
                    UserException userError = (error instanceof UserException) ?
                            (UserException) error : UserExceptions.fromException(error);
                    return new ShowOptionsVM.State.Error(userError);
                });

        // Start with the loading state and drop consecutive duplicate states.
        return Observable.concat(
                Observable.just(ShowOptionsVM.State.STATE_LOADING),
                dataState
        ).distinctUntilChanged();
    }

    /**
     * Processes a {@link ShowState} which has all data properly loaded, and
     * returns a {@link ShowOptionsVM.State.Ready} state.
     */
    private static Single<ShowOptionsVM.State> createReadyState(ShowOptionsVM.APIProvider tablo, ShowState showState) {
        // Deferred so the presence check runs at subscription time and its exception becomes an
        // error signal rather than being thrown to the caller.
        return Single.defer(() -> {
            if (!showState.getPrimaryShowPath().isPresent()) {
                throw new IllegalStateException("Primary path is absent. At this stage, we should have one.");
            }

            ObjectPath primaryShowPath = showState.getPrimaryShowPath().get();
            return createViewData(tablo, showState)
                    .map(viewData -> {
                        // The anchor path is the show that was opened; the primary path can point
                        // to its sibling.
                        ObjectPath animateForKeepChangePath = showState.getAnchorShowPath();
                        return new ShowOptionsVM.State.Ready(animateForKeepChangePath, primaryShowPath, viewData);
                    });
        });
    }

    private static Single<ShowOptionsViewData> createViewData(ShowOptionsVM.APIProvider tablo, ShowState showState) {
        // An exception thrown inside this flatMap becomes an error of the returned Single and ends
        // up in onErrorReturn.
        return tablo.getImageURLGenerator().flatMap(imageUrlGenerator -> {
            Optional<ShowType> primaryShowOptional = showState.getPrimaryShow();
            if (!primaryShowOptional.isPresent()) {
                throw new IllegalStateException("Cannot create State.Ready; primary show is not loaded");
            }

            ShowType primaryShow = primaryShowOptional.get();
            ObjectKind kind = primaryShow.getPath().getKind();
            if (kind.isRecordedShow()) {
                return Single.just(ShowOptionsViewData.createFromRecordedShow(imageUrlGenerator, (RecordedShow) primaryShow));
            } else if (kind.isGuideShow()) {
                GuideShow guideShow = (GuideShow) primaryShow;
                // Calls get() on the schedule info without a check, so a guide show is assumed to
                // always carry it.
                if (!guideShow.getScheduleInfo().get().getChannelPath().isPresent()) {
                    return Single.just(ShowOptionsViewData.createFromGuideShow(imageUrlGenerator, guideShow, Optional.absent()));
                } else {
                    ObjectPath path = guideShow.getScheduleInfo().get().getChannelPath().get();
                    // Only the first channel emission is used; if the stream ends empty,
                    // firstOrError signals NoSuchElementException.
                    return subscribeGuideChannel(tablo, path)
                            .firstOrError()
                            .map(channel -> ShowOptionsViewData.createFromGuideShow(imageUrlGenerator, guideShow, Optional.of(channel)));
                }
            } else {
                throw new IllegalStateException("Cannot create State.Ready; primary show is unexpected type: " +
                        primaryShow.getClass().getSimpleName() + ". Expected GuideShow or RecordedShow.");
            }
        });
    }

     /**
     * Get a {@link UserException} for the anchor show, if any.
     */
    private static Optional<UserException> extractAnchorShowError(ShowState showState) {
        Loaded<ShowType> loaded = showState.getAnchorShowLoaded();
        if (loaded.isError()) {
            return Optional.of(loaded.getError());
        }

        return Optional.absent();
    }

    /**
     * Stream a sequence of {@link ShowState}s. This method creates separate streams for the
     * anchor show (the show at the given path) and its sibling show, if it has one, and
     * combines them.
     */
    public static Observable<ShowState> subscribeShowState(ShowOptionsVM.APIProvider tablo, ObjectPath showPath) {
        // Fails fast at call time, before any subscription, when the path is not a show.
        if (!showPath.getKind().isShow()) {
            throw new IllegalArgumentException("Path is not a Show: " + showPath);
        }

        // This stream is subscribed twice, once directly by combineLatest and once through the
        // sibling switchMap, which gives two upstream subscriptions.
        Observable<Loaded<ShowType>> anchorShowLoaded = subscribeShow(tablo, showPath);
        Observable<Optional<Loaded<ShowType>>> siblingShowLoaded = anchorShowLoaded
                .switchMap(showLoaded -> {
                    if (showLoaded.isError()) {
                        // If the anchor doesn't load, the anchor will have delivered the error event.
                        return Observable.just(Optional.<Loaded<ShowType>>absent());

                    } else if (showLoaded.isLoading()) {
                        // The sibling shows as loading while the anchor loads, so combineLatest
                        // can emit at once instead of waiting.
                        return Observable.just(Optional.of(Loaded.<ShowType>loading()));

                    } else {
                        Optional<ObjectPath> siblingPath = siblingPathForShow(showLoaded.getValue());
                        if (siblingPath.isPresent()) {
                            return subscribeShow(tablo, siblingPath.get()).map(Optional::of);
                        } else {
                            // The show has no sibling
                            return Observable.just(Optional.absent());
                        }
                    }
                });

        // combineLatest emits nothing until both sides have emitted at least once.
        return Observable.combineLatest(anchorShowLoaded, siblingShowLoaded, (anchor, sibling) ->
                new ShowState(showPath, anchor, sibling)
        ).compose(new retryWithBackoff<>(3, BackoffStrategy.exponential(500L, 2.0, 30000L)));
    }

    /**
     * For the given show (Recorded or Guide), return the sibling.
     *
     * @return the sibling path (Recorded sibling for Guide shows; Guide sibling for Recorded shows)
     * if the given show has a valid sibling. Otherwise, return absent.
     */
    private static Optional<ObjectPath> siblingPathForShow(ShowType show) {
        // A recorded show points to its guide version and a guide show points to its recording;
        // either one may be absent.
        if (show.getPath().getKind().isRecordedShow()) {
            return ((RecordedShow) show).getGuidePath();
        } else if (show.getPath().getKind().isGuideShow()) {
            return ((GuideShow) show).getRecordingPath();
        } else {
            throw new IllegalArgumentException("Show is not a Guide or Rec show: " + show);
        }
    }

    /**
     * Observe the Show of the given path.
     * The path may be either a GuideShow or a RecordedShow.
     */
    @SuppressWarnings("unchecked")
    private static <T extends ShowType> Observable<Loaded<T>> subscribeShow(ShowOptionsVM.APIProvider tablo, ObjectPath showPath) {
        // The unchecked cast is sound only if the caller's T matches the kind of the path.
        if (showPath.getKind().isGuideShow()) {
            return subscribeShowInternal(tablo, showPath, GuideShow.class).map(path -> (Loaded<T>) path);
        } else if (showPath.getKind().isRecordedShow()) {
            return subscribeShowInternal(tablo, showPath, RecordedShow.class).map(path -> (Loaded<T>) path);
        } else {
            throw new IllegalArgumentException("Path is not a Show: " + showPath);
        }
    }

    /**
     * Subscribe directly to a Show (rec or guide).
     */
    private static <T extends ShowType> Observable<Loaded<T>> subscribeShowInternal(
            ShowOptionsVM.APIProvider tablo,
            ObjectPath showPath,
            Class<T> showClass
    ) {
        // The retry comes before toLoaded, so transient failures are retried first and only the
        // last failure becomes a Loaded error.
        return tablo.subscribeShow(showPath, showClass)
                .compose(new retryWithBackoff<>(3, BackoffStrategy.exponential(500L, 2.0, 30000L)))
                .compose(new toLoaded<>(UserExceptions::fromException));
    }

    /**
     * Observes the {@code GuideChannel}s for the given path.
     */
    private static Observable<GuideChannel> subscribeGuideChannel(ShowOptionsVM.APIProvider tablo, ObjectPath path) {
        return tablo.subscribeGuideChannel(path);
    }

    /**
     * Observes the API's open events.
     */
    private static Observable<Object> apiDidOpen(ShowOptionsVM.APIProvider tablo) {
        // Not called anywhere in this class.
        return tablo.didOpen();
    }
}
