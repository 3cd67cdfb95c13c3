/*
 * Backs the detail screen for one guide airing: what can be done with it, and whether it is live,
 * schedulable or deleted. The constructor builds a content source for the airing's properties, a
 * subject that starts at loading, and four actions from the nested Actions factories. load() binds
 * each action's enabled state, relays the content source's values into the subject and starts the
 * source; unload() disposes all of that, and onCleared calls it. Most flags come from
 * enabledByTestingBroadcastState, which turns the airing's info into a BroadcastState stream on
 * the shared single scheduler and tests it with a predicate. The other flags also read the
 * subscription state or the scheduling config.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.AiringDetails;

import androidx.lifecycle.ViewModel;

import com.google.common.base.Optional;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryWithBackoff;
import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.exceptions.api.DeletedException;
import com.raltania.tablo.model.objects.guide.AiringScheduleState;
import com.raltania.tablo.model.objects.guide.BroadcastState;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.action.VMAction1;
import com.raltania.tablo.viewmodel.common.TabloProvider;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.leanback.guide.ShowScheduleOptions;
import com.raltania.tablo.viewmodel.leanback.guide.ShowScheduleState;
import com.raltania.tablo.viewmodel.leanback.livetv.LiveTVViewModel;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.types.ContentSource;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import timber.log.Timber;

public final class AiringDetailsViewModel extends ViewModel {

    private final LiveTVViewModel.API mAPI;
    private final ObjectPath mAiringPath;
    /**
     * Produces the Loaded properties for this airing; its values reach mProperties only between
     * load() and unload().
     */
    private final ContentSource<Loaded<Properties>> mPropertiesContentSource;

    private final VMAction0<Void>                   mReloadAction;
    private final VMAction0<AiringScheduleState>    mToggleAiringScheduleAction;
    private final VMAction0<ObjectPath>             mWatchAction;
    private final VMAction1<ShowScheduleState, ShowScheduleState> mUpdateShowScheduleAction;
    /**
     * A BehaviorSubject, so each new subscriber at once gets the latest Loaded value, and UI bound
     * before load() still sees the loading state.
     */
    private final BehaviorSubject<Loaded<Properties>> mProperties;

    /**
     * Null until load() and again after unload(); holds every subscription load() made so they can
     * be disposed together.
     */
    private CompositeDisposable mDisposable;

    public AiringDetailsViewModel(
            TabloProvider tabloProvider,
            ObjectPath airingPath
    ) {
        this(
                LiveTVViewModel.API.createFromTablo( tabloProvider ),
                airingPath
        );
    }

    public AiringDetailsViewModel(
            LiveTVViewModel.API api,
            ObjectPath airingPath
    ) {
        // Inputs.
        this.mAPI = api;
        this.mAiringPath = airingPath;

        // Derived inputs.
        this.mPropertiesContentSource = Properties.makeContentSource( this.mAPI, this.mAiringPath );

        // Seeded with loading so getProperties() always has a value to replay, even before the
        // first relayed value arrives.
        this.mProperties = BehaviorSubject.createDefault( Loaded.loading() );

        // Actions.
        this.mUpdateShowScheduleAction = Actions.updateShowSchedule( this.mAPI, this.mAiringPath );
        this.mToggleAiringScheduleAction = Actions.toggleScheduled( this.mAPI, this.mAiringPath );
        // The reload action comes from the content source itself, so it is not among the bindings
        // made in bindActionsEnabled.
        this.mReloadAction = this.mPropertiesContentSource.createReloadVMAction();
        this.mWatchAction = Actions.watchLive( this.mAPI, this.mAiringPath );
    }

    @Override protected void onCleared() {
        super.onCleared();
        // Disposes the subscriptions when the ViewModel is cleared, so they do not outlive it.
        this.unload();
    }

    //region loading/unloading

    public Disposable load() {
        // A second load() while loaded returns the same disposable, so the enabled bindings and
        // the relay are not subscribed twice; once unload() has nulled the field, or the caller
        // has disposed the result, a fresh set is built.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            Timber.w("Already loaded. Ignoring load request.");
            return mDisposable;
        }

        CompositeDisposable disposable = new CompositeDisposable();

        disposable.add( bindActionsEnabled() );
        // The relay into mProperties is added before the content source's load(), so it is already
        // subscribed when loading begins.
        disposable.add( ObservableExtensionsKt.relayValues( loadedPropertiesContentSourceValues(), mProperties ) );
        disposable.add( mPropertiesContentSource.load() );

        mDisposable = disposable;
        return disposable;
    }

    public void unload() {
        // Disposing the composite also disposes the content source's load subscription; the source
        // is then unloaded in any case, even if load() was never called.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
        mPropertiesContentSource.unload();
    }

    /**
     * Binds the enabled state of the schedule-update, toggle and watch actions to their Actions
     * streams, inside one composite so that load() can add it as a single entry.
     */
    private Disposable bindActionsEnabled() {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(this.mUpdateShowScheduleAction.bindEnabled(
                Actions.updateShowScheduleEnabled( this.mAPI, this.mAiringPath )));
        disposable.add( this.mToggleAiringScheduleAction.bindEnabled(
                Actions.toggleScheduleEnabled( this.mAPI, this.mAiringPath )));
        disposable.add( this.mWatchAction.bindEnabled(
                Actions.watchLiveEnabled( this.mAPI, this.mAiringPath )));
        return  disposable;
    }


    //endregion

    //region make sources

    private Observable<Loaded<Properties>> loadedPropertiesContentSourceValues() {
        return this.mPropertiesContentSource.getValues();
    }

    //endregion

    //region Public Getters

    public ObjectPath getAiringPath() {
        return this.mAiringPath;
    }

    public VMAction0<Void> getReloadAction() {
        return this.mReloadAction;
    }

    public VMAction0<AiringScheduleState> getToggleAiringScheduleAction() {
        return this.mToggleAiringScheduleAction;
    }

    /**
     * Read-only scheduling gives a constant false, checked once at call time; otherwise true while
     * the airing is broadcasting or not yet started, so it turns false once the airing ends.
     */
    public Observable<Boolean> isRecordActionVisible() {
        if (VariantConfig.getSchedulingBehaviour().isReadOnly()) {
            return Observable.just(false);
        }
        return Actions.enabledByTestingBroadcastState(this.mAPI, this.mAiringPath, broadcastState -> {
            return broadcastState.isBroadcasting() || broadcastState.isNotStarted();
        });
    }

    public VMAction0<ObjectPath> getWatchAction() {
        return this.mWatchAction;
    }

    public VMAction1<ShowScheduleState, ShowScheduleState> getUpdateShowScheduleAction() {
        return this.mUpdateShowScheduleAction;
    }

    public Observable<Loaded<Properties>> getProperties() {
        return this.mProperties;
    }

    /**
     * True only while the airing is broadcasting.
     */
    public Observable<Boolean> isWatchable() {
        return Actions.enabledByTestingBroadcastState(
                this.mAPI,
                this.mAiringPath,
                BroadcastState::isBroadcasting
        );
    }

    /**
     * combineLatest emits nothing until both sides have emitted, and the properties side only lets
     * through finished loads with a value. Example: an airing not yet started (false) with a
     * requested schedule (true) gives !false && true = true; the same airing once live gives
     * false. distinctUntilChanged drops repeats.
     */
    public Observable<Boolean> subscribeAiringOptionsButtonVisible() {
        return Observable.combineLatest(
                Actions.enabledByTestingBroadcastState(
                        this.mAPI,
                        this.mAiringPath,
                        broadcastState -> (
                                broadcastState.isBroadcasting() ||
                                        broadcastState.isEnded()
                        )
                ),

                this.mProperties
                        .map( loaded -> {
                            // Loading states, and finished loads without a value, become absent
                            // and are filtered out, so the last good value stays in effect.
                            if (loaded.isDone() ) {
                                return Optional.fromNullable( loaded.getValue() ) ;
                            }
                            return Optional.<Properties>absent();
                        })
                .filter( Optional::isPresent )
                .map( Optional::get )
                .map( properties -> properties.getAiringScheduleState().isRequested() ),

                (broadcastingOrEnded, scheduleRequested) -> {
                    return  !broadcastingOrEnded && scheduleRequested;
                }
        ).distinctUntilChanged();
    }

    /**
     * Schedulable only while the airing has not ended, the account is subscribed and the
     * scheduling config is read-write. That config is read again on each combined emission.
     */
    public Observable<Boolean> isSchedulable() {
        Observable<Boolean> schedulable = Observable.combineLatest(
                Actions.enabledByTestingBroadcastState(this.mAPI, this.mAiringPath, broadcastState -> {
                    return !broadcastState.isEnded();
                }),

                this.mAPI.isSubscribed(),

                (hasNotEnded, isSubscribed) -> {
                    return hasNotEnded &&
                            isSubscribed &&
                            VariantConfig.getSchedulingBehaviour().isReadWrite();
                });

        /*
         * We use concat to make sure isSchedulable emits false until schedulable emits.
         */
        return Observable.concat(Observable.just(false), schedulable);
    }

    /**
     * Emits false at once, then true only if the airing turns out to be deleted.
     */
    public Observable<Boolean> isAiringDeleted() {
        /*
         * We use concat to make sure isAiringDeleted emits false until airingDeletedObservable emits.
         */
        return Observable.concat(
                Observable.just(false),
                airingDeletedObservable(this.mAPI, mAiringPath));
    }

    /**
     * Only movie, sport event and episode airing paths have a label; a path of any other kind
     * throws, so callers must only pass guide airing paths.
     */
    public LocalizedString getAiringDisplayKind() {
        switch (this.mAiringPath.getKind()) {
            case GUIDE_MOVIE_AIRING:
                return new LocalizedString(R.string.common_airing_movie);
            case GUIDE_SPORT_EVENT:
                return new LocalizedString(R.string.common_airing_sport);
            case GUIDE_EPISODE:
                return new LocalizedString(R.string.common_airing_episode);
            default:
                throw new IllegalStateException(
                        "Invalid guide airing kind: " + this.mAiringPath.getKind());
        }
    }

    //endregion

    //region static methods

    public static Observable<Boolean> airingDeletedObservable(
            LiveTVViewModel.API api,
            ObjectPath airingPath
    ) {
        // materialize turns the source's error into an ordinary notification. Only an error that
        // is a DeletedException maps to true. Values, other errors and completion are all dropped,
        // so any other failure ends the stream with no emission.
        return api.observeGuideAiring(airingPath)
                .materialize()
                .filter( (notification) -> {
                    return notification.isOnError() && notification.getError() instanceof DeletedException;
                })
                .map( (notification) -> true );
    }


    //endregion

    //region private nested types
    
    /**
     * Side effecting actions for the view model.
     */
    private static final class Actions {

        private static final String TAG = "AiringDetailsVM.Actions";

        /**
         * The action takes the wanted ShowScheduleState, finds the show this airing belongs to,
         * and sends that state to the series or sport update by the show path's kind; any other
         * kind fails with an unknown-error UserException.
         */
        public static VMAction1<ShowScheduleState, ShowScheduleState> updateShowSchedule(
                LiveTVViewModel.API api,
                ObjectPath airingPath
        ) {
            return new VMAction1<ShowScheduleState, ShowScheduleState>(
                    (shouldSchedule) -> {
                        return api.subscribeShowForGuideAiring( airingPath, GuideShow.class )
                                .distinctUntilChanged()
                                .map( GuideShow::getPath )
                                .take( 1 )
                                .switchMap( showPath -> {
                                    switch (showPath.getKind()) {
                                        case GUIDE_SERIES: {
                                            return updateGuideSeries( api, showPath, shouldSchedule );
                                        }
                                        case GUIDE_SPORT: {
                                            return updateGuideSport( api, showPath, shouldSchedule );
                                        }
                                        default: {
                                            return Observable.error(UserException.unknownError());
                                        }
                                    }
                                });
                    }
            );
        }

        /**
         * With a read-write config, enabled while subscribed and the show path's schedule options
         * do not contain NONE; otherwise always false. Emits nothing until both the subscription
         * state and the show have emitted.
         */
        public static Observable<Boolean> updateShowScheduleEnabled(
                LiveTVViewModel.API api,
                ObjectPath airingPath
        ) {
            Observable<GuideShow> showProperty =
                    api.subscribeShowForGuideAiring( airingPath, GuideShow.class )
                            .distinctUntilChanged();
            return Observable.combineLatest(
                    api.isSubscribed()
                            .distinctUntilChanged(),

                    showProperty,

                    (isSubscribed, guideShow) -> {
                        if (!VariantConfig.getSchedulingBehaviour().isReadWrite() ) {
                            return false;
                        }
                        return isSubscribed && !ShowScheduleOptions.optionsForPath( guideShow.getPath() ).contains( ShowScheduleOptions.NONE );
                    }
            );
        }

        /**
         * Not subscribed gives false. Subscribed gives true until the airing ends. switchMap drops
         * the old broadcast-state stream whenever the subscription state changes.
         */
        public static Observable<Boolean> toggleScheduleEnabled(
                LiveTVViewModel.API api,
                ObjectPath airingPath
        ) {
            final Observable<Boolean> guideAiringIsEnabledProperty =
                    api.isSubscribed()
                            .distinctUntilChanged().switchMap((isSubscribed) -> {
                                if (!isSubscribed) {
                                    return Observable.just(false);
                                }
                                return Actions.enabledByTestingBroadcastState(api, airingPath, (broadcastState) -> {
                                    return !broadcastState.isEnded();
                                });
                            });
            // The leading false is emitted before the enabled stream is subscribed, so the action
            // starts disabled.
            return Observable.just(false)
                    .concatWith(guideAiringIsEnabledProperty);
        }

        /**
         * Each run reads the airing once, flips its schedule-requested flag on the server and
         * returns the state built from the updated schedule; any error becomes a UserException.
         * The airing observable is made once here, and each run subscribes to it again.
         */
        public static VMAction0<AiringScheduleState> toggleScheduled(
                LiveTVViewModel.API api,
                ObjectPath airingPath
        ) {
            final Observable<GuideAiring> guideAiringProperty = api.subscribeGuideAiring(airingPath);
            return new VMAction0<>(
                    () -> {
                        return guideAiringProperty.take(1)
                                .flatMap((guideAiring) -> {
                                    // Example: a requested airing (isOn true) is updated with
                                    // false, which cancels it; an unrequested one is updated with
                                    // true.
                                    final boolean isOn = guideAiring.getScheduleInfo().isRequested();
                                    return api.updateGuideAiring(guideAiring.getPath(), !isOn);
                                })
                                .map((updatedAiring) -> {
                                    return AiringScheduleState.fromAiringSchedule(updatedAiring.getScheduleInfo());
                                })
                                .onErrorResumeNext((error) -> {
                                    return Observable.error(UserExceptions.fromException(error));
                                });
                    }
            );
        }

        /**
         * Each run emits the channel path of the airing's first emitted value and then completes;
         * the caller uses it to tune to the channel.
         */
        public static VMAction0<ObjectPath> watchLive(
                LiveTVViewModel.API api,
                ObjectPath airingPath
        ) {
            final Observable<GuideAiring> property = api.subscribeGuideAiring(airingPath);
            return new VMAction0<>(() -> {
                return property.take(1)
                        .map((airing) -> airing.getAiringInfo().getChannelPath());
            });
        }

        public static Observable<Boolean> watchLiveEnabled(
                LiveTVViewModel.API api,
                ObjectPath airingPath
        ) {
            return enabledByTestingBroadcastState( api, airingPath, broadcastState -> {
                return broadcastState.isBroadcasting();
            });
        }

        /**
         * distinctUntilChanged starts a new BroadcastState stream only when the airing info really
         * changes, and switchMap cancels the stream for the old info. Errors anywhere in the chain
         * go through retryWithBackoff with a count of 3 and BackoffStrategy.exponential(500 ms,
         * 2.0, 30000 ms).
         */
        private static Observable<Boolean> enabledByTestingBroadcastState(
                Observable<GuideAiring> nonTabloGuideAiringSource,
                Predicate<BroadcastState> broadcastStatePredicate
        ) {
            // Broadcast state timing runs on the one shared single thread, not a new one per call.
            final Scheduler calendarEventThread = Schedulers.single();
            return nonTabloGuideAiringSource.map(GuideAiring::getAiringInfo)
                    .distinctUntilChanged()
                    .switchMap((airingInfo) -> {
                        return BroadcastState.stateForAiringInfo(airingInfo, calendarEventThread)
                                .map(broadcastState -> {
                                    return broadcastStatePredicate.test(broadcastState);
                                });

                    })
                    .compose(
                            new retryWithBackoff<>(3,
                                    BackoffStrategy.exponential(500L, 2.0, 30000L)
                            )
                    );
        }

        /**
         * This public overload subscribes to the airing at the given path and feeds it to the
         * private overload; the view model's flags all go through it.
         */
        public static Observable<Boolean> enabledByTestingBroadcastState(
                LiveTVViewModel.API api,
                ObjectPath airingPath,
                Predicate<BroadcastState> broadcastStatePredicate
        ) {
            return enabledByTestingBroadcastState(
                    api.subscribeGuideAiring(airingPath),
                    broadcastStatePredicate
            );
        }

        /**
         * Sends the state's sport schedule and rebuilds a ShowScheduleState from the rule the
         * server returns, so the caller sees what was actually saved; errors become
         * UserExceptions.
         */
        private static Observable<ShowScheduleState> updateGuideSport (
                LiveTVViewModel.API api,
                ObjectPath sportPath,
                ShowScheduleState showScheduleState
        ) {
            return api.updateGuideSport(sportPath, showScheduleState.getSportSchedule())
                    .map( sport -> ShowScheduleState.createFromSportSchedule( sport.getScheduleRule() ) )
                    .onErrorResumeNext( throwable -> Observable.error(UserExceptions.fromException(throwable) ) );
        }

        /**
         * Same flow as updateGuideSport, but sends the series schedule and rebuilds the state from
         * the series rule.
         */
        private static Observable<ShowScheduleState> updateGuideSeries(
                LiveTVViewModel.API api,
                ObjectPath seriesPath,
                ShowScheduleState showScheduleState
        ) {
            return api.updateGuideSeries(seriesPath, showScheduleState.getSeriesSchedule() )
                    .map( series -> ShowScheduleState.createFromSeriesSchedule( series.getScheduleRule() ) )
                    .onErrorResumeNext( throwable -> Observable.error( UserExceptions.fromException(throwable) ));
        }
    }

    //endregion
}
