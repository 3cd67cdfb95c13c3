/*
 * Drives a show's options screen for one anchor show path: state comes from ContentSources keyed
 * on that path, and State.Ready supplies the primary show path and view data the rest of the class
 * reads. Five select actions emit only the class of an option-selector view model for the UI to
 * open. The use-defaults action resets the primary show on the server. Enabled flags for the
 * select actions are recomputed from every state emission, and every server call goes through an
 * APIProvider, which routes guide-show and recorded-show writes to their own API calls. Two static
 * helpers expose view data and show state without building a view model.
 */
package com.raltania.tablo.viewmodel.common.options.show;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Optional;
import com.raltania.rx.transformers.toOptional;
import com.raltania.tablo.model.api.data.FulfilledList;
import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.guide.ShowScheduleInfo;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.objects.server.capabilities.ServerCapabilities;
import com.raltania.tablo.model.objects.types.ShowType;
import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.options.show.select.ChannelOptionSelectVM;
import com.raltania.tablo.viewmodel.common.options.show.select.EndOffsetOptionSelectVM;
import com.raltania.tablo.viewmodel.common.options.show.select.KeepConfigOptionSelectVM;
import com.raltania.tablo.viewmodel.common.options.show.select.ScheduleOptionSelectVM;
import com.raltania.tablo.viewmodel.common.options.show.select.ShowOptionSelectVM;
import com.raltania.tablo.viewmodel.common.options.show.select.StartOffsetOptionSelectVM;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

/**
 * The four nested State subclasses are the states it moves through, and bindings set up in
 * onSetupBindings keep the select actions' enabled flags in step with them.
 */
public final class ShowOptionsVM extends StatefulViewModel<ShowOptionsVM.State> {
    /**
     * Validated in the constructor to be a guide or recorded show; the actions never use it
     * directly and act on the Ready state's primary show path, which may be a different path.
     */
    private final ObjectPath mAnchorShowPath;
    /**
     * Every server read and write goes through this provider, so swapping it in the second
     * constructor changes where data comes from without touching the state logic.
     */
    private final APIProvider mApi;

    /**
     * Each select action yields a selector class and makes no server call; deciding what to open
     * with that class is left to the subscriber.
     */
    @NonNull
    private final VMAction0<Class<? extends ShowOptionSelectVM>> mSelectScheduleAction;

    @NonNull
    private final VMAction0<Class<? extends ShowOptionSelectVM>> mSelectKeepConfigAction;

    @NonNull
    private final VMAction0<Class<? extends ShowOptionSelectVM>> mSelectChannelAction;

    @NonNull
    private final VMAction0<Class<? extends ShowOptionSelectVM>> mSelectStartOffsetAction;

    @NonNull
    private final VMAction0<Class<? extends ShowOptionSelectVM>> mSelectEndOffsetAction;

    /**
     * Emits no value; only completion or an error is meaningful.
     */
    @NonNull
    private final VMAction0<Void> mUseDefaultsAction;

    /**
     * Wraps the Tablo in the default provider built by APIProvider.createFromTablo.
     */
    public ShowOptionsVM(@NonNull Tablo tablo, @NonNull ObjectPath anchorShowPath) {
        this(anchorShowPath, APIProvider.createFromTablo(tablo));
    }

    public ShowOptionsVM(@NonNull ObjectPath anchorShowPath, @NonNull APIProvider api) {
        // Any path kind that is neither a guide show nor a recorded show fails fast here, before
        // any field is set.
        if (!(anchorShowPath.getKind().isGuideShow() || anchorShowPath.getKind().isRecordedShow()))
            throw new IllegalArgumentException("ObjectPath does not refer to a Show: " + anchorShowPath);
        mAnchorShowPath = anchorShowPath;
        mApi = api;
        // The supplier runs each time an action executes, producing a fresh Single.just of the
        // fixed class.
        mSelectScheduleAction = VMAction0.createFromSingle(() -> createOptionSelectAction(ScheduleOptionSelectVM.class));
        mSelectKeepConfigAction = VMAction0.createFromSingle(() -> createOptionSelectAction(KeepConfigOptionSelectVM.class));
        mSelectChannelAction = VMAction0.createFromSingle(() -> createOptionSelectAction(ChannelOptionSelectVM.class));
        mSelectStartOffsetAction = VMAction0.createFromSingle(() -> createOptionSelectAction(StartOffsetOptionSelectVM.class));
        mSelectEndOffsetAction = VMAction0.createFromSingle(() -> createOptionSelectAction(EndOffsetOptionSelectVM.class));
        // Deferred through a method reference so the current state is read when the action runs,
        // not at construction.
        mUseDefaultsAction = VMAction0.createFromCompletable(this::createUseDefaultsAction);
    }

    @Override
    @NonNull
    protected Observable<Object> onCreateStateReloader() {
        // Supplies the provider's didOpen stream as the reload trigger handed to the base class.
        return mApi.didOpen();
    }

    @Override
    @NonNull
    protected Observable<ShowOptionsVM.State> onCreateStateSource() {
        // The state stream is built from the same provider and anchor path given at construction.
        return ContentSources.subscribeState(mApi, mAnchorShowPath);
    }

    @Override
    protected void onSetupBindings(@NonNull CompositeDisposable bindings) {
        // All five enabled bindings are added as one disposable, so disposing the base class's
        // bindings releases them together; the use-defaults action gets no enabled binding here.
        bindings.add(bindActionsEnabled());
    }

    @NonNull
    public VMAction0<Class<? extends ShowOptionSelectVM>> getSelectScheduleAction() {
        return mSelectScheduleAction;
    }

    @NonNull
    public VMAction0<Class<? extends ShowOptionSelectVM>> getSelectKeepConfigAction() {
        return mSelectKeepConfigAction;
    }

    @NonNull
    public VMAction0<Class<? extends ShowOptionSelectVM>> getSelectChannelAction() {
        return mSelectChannelAction;
    }

    @NonNull
    public VMAction0<Class<? extends ShowOptionSelectVM>> getSelectStartOffsetAction() {
        return mSelectStartOffsetAction;
    }

    @NonNull
    public VMAction0<Class<? extends ShowOptionSelectVM>> getSelectEndOffsetAction() {
        return mSelectEndOffsetAction;
    }

    @NonNull
    public VMAction0<Void> getUseDefaultsAction() {
        return mUseDefaultsAction;
    }

    @NonNull
    private Disposable bindActionsEnabled() {
        // Grouping the bindings lets one dispose call tear down all five subscriptions.
        CompositeDisposable bindings = new CompositeDisposable();
        bindings.add(bindSelectScheduleActionEnabled());
        bindings.add(bindSelectKeepConfigActionEnabled());
        bindings.add(bindSelectChannelActionEnabled());
        bindings.add(bindSelectStartOffsetActionEnabled());
        bindings.add(bindSelectEndOffsetActionEnabled());
        return bindings;
    }

    @NonNull
    private Disposable bindSelectScheduleActionEnabled() {
        // Example: a Ready guide series gives (true, true, false), so the action is enabled; a
        // Ready recorded show gives isGuide false and disables it; Loading gives isReady false.
        // distinctUntilChanged stops repeated identical flags from being pushed on every state
        // update.
        Observable<Boolean> isEnabled = Observable.combineLatest(
                stateIsReady(),
                primaryShowIsGuide(),
                primaryShowIsManualProgram(),
                (isReady, isGuide, isManualProgram) -> isReady && isGuide && !isManualProgram
        ).distinctUntilChanged();
        return mSelectScheduleAction.bindEnabled(isEnabled);
    }

    @NonNull
    private Disposable bindSelectKeepConfigActionEnabled() {
        // Enabled in any Ready state, for guide and recorded shows alike.
        Observable<Boolean> isEnabled = stateIsReady();
        return mSelectKeepConfigAction.bindEnabled(isEnabled);
    }

    @NonNull
    private Disposable bindSelectChannelActionEnabled() {
        // Only Ready states pass this filter, so this stream has no value until the first Ready
        // state and combineLatest below pushes nothing before then; later non-Ready states still
        // recompute using the last manual-program value and are disabled through stateIsReady.
        Observable<Boolean> isManualProgram = getState()
                .filter(state -> state instanceof State.Ready)
                .cast(State.Ready.class)
                .map(ready -> ready.getPrimaryShowPath().getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM);

        // Disabled when the primary show's kind is exactly GUIDE_MANUAL_PROGRAM, checked by kind
        // equality rather than isManualProgramShow().
        Observable<Boolean> isEnabled = Observable.combineLatest(
                stateIsReady(),
                primaryShowIsGuide(),
                isManualProgram,
                (isReady, isGuide, isManProg) -> isReady && isGuide && !isManProg
        ).distinctUntilChanged();
        return mSelectChannelAction.bindEnabled(isEnabled);
    }

    @NonNull
    private Disposable bindSelectStartOffsetActionEnabled() {
        // Same Ready-only manual-program stream as in the channel binding, built again for this
        // action.
        Observable<Boolean> isManualProgram = getState()
                .filter(state -> state instanceof State.Ready)
                .cast(State.Ready.class)
                .map(ready -> ready.getPrimaryShowPath().getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM);

        // Enabled only for a Ready guide show whose kind is not GUIDE_MANUAL_PROGRAM.
        Observable<Boolean> isEnabled = Observable.combineLatest(
                stateIsReady(),
                primaryShowIsGuide(),
                isManualProgram,
                (isReady, isGuide, isManProg) -> isReady && isGuide && !isManProg
        ).distinctUntilChanged();
        return mSelectStartOffsetAction.bindEnabled(isEnabled);
    }

    @NonNull
    private Disposable bindSelectEndOffsetActionEnabled() {
        // Same Ready-only manual-program stream, built again for the end-offset action.
        Observable<Boolean> isManualProgram = getState()
                .filter(state -> state instanceof State.Ready)
                .cast(State.Ready.class)
                .map(ready -> ready.getPrimaryShowPath().getKind() == ObjectKind.GUIDE_MANUAL_PROGRAM);

        // Enabled only for a Ready guide show whose kind is not GUIDE_MANUAL_PROGRAM.
        Observable<Boolean> isEnabled = Observable.combineLatest(
                stateIsReady(),
                primaryShowIsGuide(),
                isManualProgram,
                (isReady, isGuide, isManProg) -> isReady && isGuide && !isManProg
        ).distinctUntilChanged();
        return mSelectEndOffsetAction.bindEnabled(isEnabled);
    }

    @NonNull
    private Completable createUseDefaultsAction() {
        // Fails with IllegalStateException if the state at execution time is not Ready.
        return usingReadyState((ready) -> {
            ObjectPath path = ready.getPrimaryShowPath();
            // The Completable becomes an empty Observable and ignoreElements turns the result back
            // into a Completable, so callers see only completion or the provider's error.
            return mApi.updateShowUseDefaults(path).toObservable();
        }).ignoreElements();
    }

    @NonNull
    private Single<Class<? extends ShowOptionSelectVM>> createOptionSelectAction(@NonNull Class<? extends ShowOptionSelectVM> clazz) {
        // Completes at once with the given class; nothing is validated or fetched.
        return Single.just(clazz);
    }

    @NonNull
    private <T> Observable<T> usingReadyState(@NonNull Function<State.Ready, Observable<T>> work) {
        // take(1) makes the work run against a single state and then drops the state subscription,
        // so later state changes never re-run it; an exception thrown inside work.apply, such as
        // the provider's IllegalArgumentException, reaches the subscriber as onError through
        // flatMap.
        return getState().take(1).flatMap((state) -> {
            if (!(state instanceof State.Ready))
                return Observable.error(new IllegalStateException("Cannot execute action while in state: " + state));
            return work.apply((State.Ready) state.cast());
        });
    }

    @NonNull
    private Observable<Boolean> stateIsReady() {
        // Emits once per state, including repeated values; callers apply distinctUntilChanged
        // where needed.
        return getState().map((state -> state instanceof State.Ready));
    }

    @NonNull
    private Observable<Boolean> primaryShowIsGuide() {
        return getState().map((state -> {
            // Non-Ready states map to false so the combined enabled flag stays false while
            // loading, deleted or in error.
            if (!(state instanceof State.Ready))
                return false;
            State.Ready ready = state.cast();
            return ready.getPrimaryShowPath().getKind().isGuideShow();
        }));
    }

    @NonNull
    private Observable<Boolean> primaryShowIsManualProgram() {
        return getState().map((state -> {
            // Non-Ready states map to false; only the Ready primary path's kind decides true.
            if (!(state instanceof State.Ready))
                return false;
            State.Ready ready = state.cast();
            return ready.getPrimaryShowPath().getKind().isManualProgramShow();
        }));
    }

    @NonNull
    public static Observable<Optional<ShowOptionsViewData>> subscribeViewDataForShow(@NonNull Tablo tablo, @NonNull ObjectPath showPath) {
        // Movies short-circuit to a single absent value that completes, without creating a
        // provider or state source.
        if (showPath.getKind() == ObjectKind.GUIDE_MOVIE || showPath.getKind() == ObjectKind.RECORDED_MOVIE)
            return Observable.just(Optional.absent());
        APIProvider api = APIProvider.createFromTablo(tablo);
        // Loading, Error and Deleted states are dropped, so the stream emits only view data from
        // Ready states, with consecutive equal view data suppressed before being wrapped for the
        // Optional result type.
        return ContentSources.subscribeState(api, showPath)
               .filter(State::isReady)
               .cast(State.Ready.class)
               .map(State.Ready::getViewData)
               .distinctUntilChanged()
               .compose(new toOptional<>());
    }

    @NonNull
    public static Observable<ShowState> subscribeShowState(@NonNull Tablo tablo, @NonNull ObjectPath showPath) {
        APIProvider api = APIProvider.createFromTablo(tablo);
        // Consecutive equal ShowState values are suppressed before reaching subscribers.
        return ContentSources.subscribeShowState(api, showPath).distinctUntilChanged();
    }

    /**
     * Abstract seam over the server API; the state source and the use-defaults action depend only
     * on these methods.
     */
    public static abstract class APIProvider {
        public abstract Observable<GuideChannel> subscribeGuideChannel(@NonNull ObjectPath path);

        public abstract Observable<FulfilledList<GuideChannel>> searchGuideChannelsForGuideShow(@NonNull ObjectPath showPath);

        public abstract Observable<FulfilledList<GuideChannel>> subscribeGuideChannels();

        public abstract <T extends ShowType> Observable<T> subscribeShow(@NonNull ObjectPath showPath, @NonNull Class<T> type);

        public abstract Observable<Object> didOpen();

        public abstract Completable updateShowScheduleRule(@NonNull ObjectPath path, @NonNull ShowScheduleInfo.ScheduleRule rule);

        public abstract Completable updateShowKeepConfig(@NonNull ObjectPath path, @NonNull KeepConfig config);

        public abstract Completable updateShowScheduleChannel(@NonNull ObjectPath path, @NonNull Optional<ObjectPath> channelPath);

        public abstract Completable updateShowScheduleOffsets(@NonNull ObjectPath path, @NonNull ScheduleOffsets offsets);

        public abstract Completable updateShowUseDefaults(@NonNull ObjectPath showPath);

        public abstract Single<ImageURLGenerator> getImageURLGenerator();

        public abstract Observable<ServerCapabilities> subscribeServerCapabilities();

        public abstract Observable<ServerVersion> subscribeServerVersion();

        @NonNull
        public static APIProvider createFromTablo(@NonNull Tablo tablo) {
            // Each method calls tablo.getAPI() when invoked rather than capturing the API once.
            return new APIProvider() {
                @Override
                public Observable<GuideChannel> subscribeGuideChannel(@NonNull ObjectPath path) {
                    return tablo.getAPI().subscribeGuideChannel(path);
                }

                @Override
                public Observable<FulfilledList<GuideChannel>> searchGuideChannelsForGuideShow(@NonNull ObjectPath showPath) {
                    return tablo.getAPI().searchGuideChannelsForGuideShow(showPath);
                }

                @Override
                public Observable<FulfilledList<GuideChannel>> subscribeGuideChannels() {
                    return tablo.getAPI().subscribeGuideChannels();
                }

                @Override
                public <T extends ShowType> Observable<T> subscribeShow(@NonNull ObjectPath showPath, @NonNull Class<T> type) {
                    return tablo.getAPI().subscribeObject(showPath, type, Optional.absent());
                }

                @Override
                public Observable<Object> didOpen() {
                    return tablo.didOpen();
                }

                @Override
                public Completable updateShowScheduleRule(@NonNull ObjectPath showPath, @NonNull ShowScheduleInfo.ScheduleRule rule) {
                    // Guide and recorded shows use separate API calls; the returned stream's
                    // elements are discarded and any other kind throws synchronously.
                    if (showPath.getKind().isGuideShow())
                        return tablo.getAPI().updateGuideShowScheduleRule(showPath, rule).ignoreElements();
                    if (showPath.getKind().isRecordedShow())
                        return tablo.getAPI().updateRecordedShowScheduleRule(showPath, rule).ignoreElements();
                    throw new IllegalArgumentException("Path is not for a Show: " + showPath);
                }

                @Override
                public Completable updateShowKeepConfig(@NonNull ObjectPath showPath, @NonNull KeepConfig config) {
                    // Same guide-versus-recorded routing as the schedule rule update, with the
                    // same synchronous throw for other kinds.
                    if (showPath.getKind().isGuideShow())
                        return tablo.getAPI().updateGuideShowKeepConfig(showPath, config).ignoreElements();
                    if (showPath.getKind().isRecordedShow())
                        return tablo.getAPI().updateRecordedShowKeepConfig(showPath, config).ignoreElements();
                    throw new IllegalArgumentException("Path is not for a Show: " + showPath);
                }

                @Override
                public Completable updateShowScheduleChannel(@NonNull ObjectPath showPath, @NonNull Optional<ObjectPath> channelPath) {
                    // Passes any path kind straight through; an absent channel path is forwarded
                    // as is.
                    return tablo.getAPI().updateShowScheduleChannel(showPath, channelPath).ignoreElements();
                }

                @Override
                public Completable updateShowScheduleOffsets(@NonNull ObjectPath showPath, @NonNull ScheduleOffsets offsets) {
                    // No kind check here; the offsets go unchanged to the API.
                    return tablo.getAPI().updateShowScheduleOffsets(showPath, offsets).ignoreElements();
                }

                @Override
                public Completable updateShowUseDefaults(@NonNull ObjectPath showPath) {
                    // A guide show is reset in one call: rule NONE, no channel, offset source NONE
                    // with both offsets 0L, and a none keep config.
                    if (showPath.getKind().isGuideShow())
                        return tablo.getAPI().updateGuideShowScheduleInfo(showPath,
                                ShowScheduleInfo.create(ShowScheduleInfo.ScheduleRule.NONE,
                                        Optional.absent(),
                                        ScheduleOffsets.OffsetSource.NONE, 0L, 0L),
                                KeepConfig.createNone()).ignoreElements();
                    if (showPath.getKind().isRecordedShow())
                        return tablo.getAPI().updateRecordedShowScheduleInfo(showPath, KeepConfig.createNone()).ignoreElements();
                    throw new IllegalArgumentException("Path is not for a Show: " + showPath);
                }

                @Override
                public Single<ImageURLGenerator> getImageURLGenerator() {
                    // Takes the first generator emitted and errors if the source completes without
                    // one.
                    return tablo.getAPI().getImageURLGenerator().firstOrError();
                }

                @Override
                public Observable<ServerCapabilities> subscribeServerCapabilities() {
                    return tablo.getAPI().getServerCapabilities();
                }

                @Override
                public Observable<ServerVersion> subscribeServerVersion() {
                    // Only the version field of each ServerInfo emission is passed on.
                    return tablo.getAPI().getServerInfo().map(ServerInfo::getVersion);
                }
            };
        }
    }

    /**
     * The private constructor means only classes nested in ShowOptionsVM can extend State, keeping
     * the four subclasses below the complete set the is-checks test for.
     */
    public static abstract class State {
        private State() {
        }

        /**
         * Shared instances; Loading and Deleted do not override equals, so only the same instance
         * compares equal.
         */
        @NonNull
        static final State STATE_LOADING = new Loading();

        @NonNull
        static final State STATE_DELETED = new Deleted();

        public boolean isLoading() {
            return this instanceof Loading;
        }

        public boolean isReady() {
            return this instanceof Ready;
        }

        public boolean isError() {
            return this instanceof Error;
        }

        public boolean isDeleted() {
            return this instanceof Deleted;
        }

        @NonNull
        @SuppressWarnings("unchecked")
        public <T extends State> T cast() {
            return (T) this;
        }

        public static final class Loading extends State {
            public Loading() {
            }
        }

        public static final class Error extends State {
            @NonNull
            private final UserException mUserException;

            public Error(@NonNull UserException userException) {
                mUserException = userException;
            }

            @NonNull
            public UserException getUserException() {
                return mUserException;
            }

            @Override
            public boolean equals(@Nullable Object obj) {
                // Equality delegates entirely to the UserException's own equals.
                if (this == obj) return true;
                if (obj == null || getClass() != obj.getClass()) return false;

                Error error = (Error) obj;
                return mUserException.equals(error.mUserException);
            }

            @Override
            public int hashCode() {
                return mUserException.hashCode();
            }

            @NonNull
            @Override
            public String toString() {
                // Includes the exception's cause, which may print as null.
                return "State.Error(error: " + mUserException + ", cause: " + mUserException.getCause() + ")";
            }
        }

        public static final class Deleted extends State {
            public Deleted() {
            }
        }

        /**
         * Carries both the anchor path the view model was built with and the primary path that
         * actions and enabled flags use.
         */
        public static final class Ready extends State {
            @NonNull
            private final ObjectPath mAnchorShowPath;

            @NonNull
            private final ObjectPath mPrimaryShowPath;

            @NonNull
            private final ShowOptionsViewData mViewData;

            public Ready(@NonNull ObjectPath anchorShowPath,
                         @NonNull ObjectPath primaryShowPath,
                         @NonNull ShowOptionsViewData viewData) {
                mAnchorShowPath = anchorShowPath;
                mPrimaryShowPath = primaryShowPath;
                mViewData = viewData;
            }

            @NonNull
            public ShowOptionsViewData getViewData() {
                return mViewData;
            }

            @NonNull
            public ObjectPath getAnchorShowPath() {
                return mAnchorShowPath;
            }

            @NonNull
            public ObjectPath getPrimaryShowPath() {
                return mPrimaryShowPath;
            }

            @Override
            public boolean equals(@Nullable Object obj) {
                // Two Ready states are equal only when anchor, primary path and view data are all
                // equal, which is what lets distinctUntilChanged drop unchanged emissions.
                if (this == obj) return true;
                if (obj == null || getClass() != obj.getClass()) return false;

                Ready ready = (Ready) obj;

                if (!mAnchorShowPath.equals(ready.mAnchorShowPath)) return false;
                if (!mPrimaryShowPath.equals(ready.mPrimaryShowPath)) return false;
                return      mViewData.equals(ready.mViewData);
            }

            @Override
            public int hashCode() {
                // Folds the three hashes with multiplier 31; for field hashes 1, 2 and 3 the
                // result is (1*31+2)*31+3 = 1026.
                int result = mAnchorShowPath.hashCode();
                result = 31 * result + mPrimaryShowPath.hashCode();
                result = 31 * result + mViewData.hashCode();
                return result;
            }

            @NonNull
            @Override
            public String toString() {
                // Prints anchor and primary paths followed by the view data's own text form.
                return "Ready(anchor: " + mAnchorShowPath + ", primary: " + mPrimaryShowPath + ", " + mViewData + ")";
            }
        }
    }
}
