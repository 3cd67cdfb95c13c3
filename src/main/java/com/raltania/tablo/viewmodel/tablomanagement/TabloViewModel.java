/*
 * Turns a recorder's connection state, server info and account info into one stream of screen
 * states, held in a BehaviorSubject for the UI. The constructor chains stages in order: open state
 * and open progress, the minimum firmware check, the HDMI subscription barrier, setup completion,
 * error merging, and finally the availability check. Each stage uses switchMap, so a new upstream
 * state drops the previous stage's server or account subscription. Nothing reaches the subject
 * until load() is called, which relays the state source into it and reruns the API load after each
 * open; unload() disposes all of it.
 */
package com.raltania.tablo.viewmodel.tablomanagement;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;

import com.google.common.base.Optional;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.defaultSafeDisposableObserver;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryForeverWithBackoff;
import com.raltania.rx.transformers.retryWithBackoff;
import com.raltania.tablo.model.accountlink.AccountLinkAPI;
import com.raltania.tablo.model.api.wamp.WampAPI;
import com.raltania.tablo.model.client.rest.RestClient;
import com.raltania.tablo.model.exceptions.tablo.ConnectionLostException;
import com.raltania.tablo.model.exceptions.tablo.FailedToConnectException;
import com.raltania.tablo.model.exceptions.tablo.FailedToResolveException;
import com.raltania.tablo.model.exceptions.tablo.NoTabloDiscoveredException;
import com.raltania.tablo.model.exceptions.tablo.UnderlyingAPIException;
import com.raltania.tablo.model.exceptions.tablo.UnsupportedTabloException;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.recorded.RecordedAiring;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.objects.server.SettingsInfo;
import com.raltania.tablo.model.preferences.PreferencesStore;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloSession;
import com.raltania.tablo.model.pvr.TabloState;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.viewmodel.APIProvider;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.action.VMAction0;
import com.raltania.tablo.viewmodel.common.TabloProvider;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.types.ContentSource;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Every stream here goes through the API seam, so a subclass of API can stand in for the recorder.
 */
public final class TabloViewModel extends ViewModel {

    /**
     * Holds the subscriptions made by load(); it is null before the first load and after unload(),
     * and both methods are synchronized on it.
     */
    @Nullable private CompositeDisposable mDisposable;
    /**
     * Starts as Closed, so subscribers see Closed until load() relays the first computed state.
     * Every public state query reads this subject rather than the pipeline itself.
     */
    @NonNull private BehaviorSubject<State> mStateSubject;
    @NonNull private final API mApi;
    @NonNull private final VMAction0<Void> mOpenAction;
    @NonNull private final VMAction0<Void> mCloseAction;
    /**
     * Built once in the constructor; load() relays its values and starts it.
     */
    @NonNull private final ContentSource<State> mStateContentSource;

    /**
     * Wraps the provider in the default API implementation from createAPIProvider.
     */
    public TabloViewModel(@NonNull TabloProvider tabloProvider) {
        this(API.createAPIProvider(tabloProvider));
    }

    public TabloViewModel(@NonNull API api) {
        mApi = api;
        mStateSubject = BehaviorSubject.createDefault(new State.Closed());
        // Opening completes when openTablo completes, because ignoreElements drops the sessions.
        // On failure it waits for the first name, so the user message can include the recorder
        // name, and fails with the converted UserException.
        mOpenAction = VMAction0.createFromCompletable(
                () -> mApi.openTablo()
                        .onErrorResumeNext(e ->
                                mApi.subscribeName()
                                        .take(1)
                                        .flatMap(name -> Observable.error(Errors.toUserException(e, name))))
                        .ignoreElements()
        );
        // Closing is wrapped as an action so callers can run it the same way as the open action.
        mCloseAction = new VMAction0<>(() -> mApi.close().toObservable());

        // True while the open action runs; only the Closed versus Opening choice below depends on
        // it.
        Observable<Boolean> isOpening = mOpenAction.isExecuting();

        // Errors come from two places: failures of the open action (already UserException, others
        // dropped by the filter) and connection errors reported after opening. The latter are
        // converted using the first name emitted. concatMap keeps them in arrival order even while
        // a name lookup is pending.
        Observable<State.Error> errorState =
                Observable.merge(
                        mOpenAction.getErrors()
                                .filter(e -> e instanceof UserException)
                                .cast(UserException.class),
                        mApi.subscribeConnectionErrors()
                                .concatMap(e -> mApi.subscribeName()
                                        .take(1)
                                        .map(name -> Errors.toUserException(e, name)))
                )
                        .map(State.Error::new);

        // combineLatest emits only after both the recorder state and the executing flag have
        // emitted once. Open wins over FirmwareTooOldForUpdate, which wins over the opening flag.
        // For example, a non-open state with the action running gives Opening, and with it idle
        // gives Closed.
        Observable<State> openingState =
                Observable.combineLatest(
                        mApi.subscribeState(),
                        isOpening, (s, i) -> {
                            if (s.isOpen()) {
                                return new State.Open();
                            } else if (s .isFirmwareTooOldForUpdate()) {
                                // Copies the recorder's own firmware verdict into a view state;
                                // the cast is guarded by the check above.
                                return new State.FirmwareTooOldForUpdate(((TabloState.FirmwareTooOldForUpdate) s).getServerID(), ((TabloState.FirmwareTooOldForUpdate) s).getServerVersion(), ((TabloState.FirmwareTooOldForUpdate) s).getTabloType());
                            } else if (i){
                                return new State.Opening();
                            } else {
                                return new State.Closed();
                            }
                        });

        // Only an Open state is checked against firmware limits; all others pass through
        // unchanged. Beta builds are compared to the beta minimum, all others to the regular
        // minimum. A version below that minimum but at or above the updatable floor gives
        // UpdateRequired; below the floor it gives FirmwareTooOldForUpdate.
        Observable<State> minimumtabloversionState =
                openingState.switchMap(state -> {
                    if (state.isOpen()) {
                        return mApi.subscribeServerInfo()
                                .map(serverInfo -> {
                                    ServerVersion serverVersion = serverInfo.getVersion();
                                    // The minimum depends on isBetaVersion, so a beta build is
                                    // never compared to the release minimum.
                                    if (serverVersion.isGreaterOrEqual(serverVersion.isBetaVersion() ? Tablo.Constants.MINIMUM_TABLO_BETA_VERSION : Tablo.Constants.MINIMUM_TABLO_VERSION)) {
                                        return state;
                                    } else if (serverVersion.isGreaterOrEqual(Tablo.Constants.MINIMUM_UPDATABLE_TABLO_VERSION)) {
                                        return new State.UpdateRequired(serverInfo.getServerID(), serverVersion, serverInfo.getModel().getType());
                                    } else {
                                        return new State.FirmwareTooOldForUpdate(serverInfo.getServerID(), serverVersion, serverInfo.getModel().getType());
                                    }
                                });
                    } else {
                        return Observable.just(state);
                    }
                });

        // On builds that are not HDMI products, an HDMI server whose account has no active or
        // trial guide subscription is blocked with NoSubscriptionHDMIBarrier. Every other state
        // passes through, including states that are not Open (server info waits for an open
        // recorder, so only Open and UpdateRequired consult it).
        Observable<State> nosubscriptionhdmibarrierState =
        minimumtabloversionState.switchMap(state -> {
                            if (!TabloVariant.currentVariant().isHDMIProduct() && (state.isOpen() || state.isUpdateRequired())) {
                                // combineLatest holds the state back until both server info and
                                // account info have emitted, then re-evaluates whenever either
                                // changes.
                                return Observable
                                        .combineLatest(mApi.subscribeServerInfo(), mApi.subscribeAccountInfo(), (serverInfo, account) -> {
                                            if (serverInfo.getProduct() != ServerInfo.Product.TABLO_HDMI) {
                                                return state;
                                            }
                                            else if (!account.getGuideSubscription().getState().isActiveOrTrial()) {
                                                return new State.NoSubscriptionHDMIBarrier();
                                            } else {
                                                return state;
                                            }
                                        });                            }
                                        else {
                                return Observable.just(state);
                            }});

        // Only Open states are checked for setup. A server that is software updating counts as set
        // up, so the state stays Open and the availability stage later reports SoftwareUpdating
        // instead of SetupIncomplete.
        Observable<State> setupincompleteState =
                nosubscriptionhdmibarrierState.switchMap(state -> {
                    if (state.isOpen()) {
                        return mApi.subscribeServerInfo()
                                .map(serverInfo -> {
                                    boolean setupCompleted = serverInfo.isSetupCompleted() ||
                                            serverInfo.getAvailability() == ServerInfo.Availability.SOFTWARE_UPDATING;
                                    if (!setupCompleted) {
                                        return new State.SetupIncomplete();
                                    } else {
                                        return state;
                                    }
                                });
                    } else {
                        return Observable.just(state);
                    }
                });


        // Duplicate states are dropped before errors are merged in, so a repeated Error is not
        // filtered at this point. The scan keeps an Error when the next value is Closed, so a
        // failed open that falls back to Closed still shows the error. For example, Error then
        // Closed stays Error, while Error then Opening becomes Opening.
        Observable<State> combinedState = setupincompleteState
                .distinctUntilChanged()
                .mergeWith(errorState)
                .scan((previous, next) -> {
                    if (previous == null) {
                        return next;
                    } else if (previous instanceof State.Error && next instanceof State.Closed) {
                        return previous;
                    } else {
                        return next;
                    }
                });
        // Open and UpdateRequired states are checked for server availability; every other state
        // passes through. MAINTENANCE maps to MaintenanceMode and SOFTWARE_UPDATING maps to
        // SoftwareUpdating. Any other unavailable value throws, which makes retryWithBackoff
        // resubscribe to server info up to 5 times on the computation scheduler.
        Observable<State> outputState =
                combinedState
                        .switchMap(state -> {
                            if (!state.isOpen() && !(state instanceof State.UpdateRequired)) {
                                return Observable.just(state);
                            } else {
                                return mApi.subscribeServerInfo()
                                        .map(serverInfo -> {
                                            if (!serverInfo.getAvailability().isAvailable()) {
                                                if (serverInfo.getAvailability() == ServerInfo.Availability.MAINTENANCE) {
                                                    return new State.MaintenanceMode();
                                                }
                                                else if (serverInfo.getAvailability() == ServerInfo.Availability.SOFTWARE_UPDATING) {
                                                    return new State.SoftwareUpdating();
                                                }
                                                else {
                                                    // This error is retried by the compose below before
                                                    // it can reach the state source.
                                                    throw new IllegalArgumentException("Unknown availability state: " + serverInfo.getAvailability());
                                                }
                                            } else {
                                                return state;
                                            }
                                        })
                                        .compose(new retryWithBackoff<>(5, BackoffStrategy.exponential(500, 2, TimeUnit.SECONDS.toMillis(30)), Schedulers.computation()));
                            }
                        })
                        .distinctUntilChanged();

        // Pairs the final state stream with the open signal; load() reads its values and starts
        // it.
        ContentSource<State> stateContentSource =
                new ContentSource<>(
                        outputState,
                        mApi.didOpen()
                );
        mStateContentSource = stateContentSource;
    }

    /**
     * Calls unload() first, so repeated calls never stack subscriptions. Each open signal starts a
     * fresh API load, and switchMap cancels a previous one that has not finished. Load failures
     * are retried forever with a fixed 500 strategy. The state source's values are relayed into
     * the subject and then the source is loaded. Disposing the returned composite stops all three.
     */
    public synchronized Disposable load() {
        unload();
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(
                mApi.didOpen()
                        .switchMap(open -> mApi.load().toObservable())
                        .compose(new retryForeverWithBackoff<>(BackoffStrategy.fixed(500)))
                        .subscribeWith(new defaultSafeDisposableObserver<>())
        );
        disposable.add(ObservableExtensionsKt.relayValues(mStateContentSource.getValues(), mStateSubject));
        disposable.add(mStateContentSource.load());
        mDisposable = disposable;
        return disposable;
    }

    /**
     * Safe to call when nothing is loaded; it only clears mDisposable after disposing it.
     */
    public synchronized void unload() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Blocks until the provider yields a recorder. Any failure in that lookup is reported as
     * Opening instead of being thrown.
     */
    public TabloState getTabloState() {
        try {
            return mApi.getStateValue();
        } catch (Exception e) {
            return new TabloState.Opening();
        }
    }

    /**
     * The view data marks a grace period only when a cloud DVR subscription exists and its state
     * is Grace; its expiry date becomes absent if null. A missing subscription or any other state
     * gives no grace period and no date. distinctUntilChanged compares by CloudDVRViewData.equals,
     * so an unchanged result is not emitted again.
     */
    public Observable<CloudDVRViewData> subscribeCloudDVRServiceInfo() {
        return mApi.subscribeAccountInfo()
                .map(account -> {
                    final AccountInfo.Subscription.CloudDVR subscription = account.getCloudDVRSubscription();
                    if (subscription == null) {
                        return new CloudDVRViewData(false, Optional.absent());
                    } else {
                        if (subscription.getState().isGrace()) {
                            // The cast is guarded by isGrace above.
                            Date expiryDate = ((AccountInfo.Subscription.State.Grace) subscription.getState())
                                    .getExpiryDate();
                            return new CloudDVRViewData(true, Optional.fromNullable(expiryDate));
                        } else {
                            return new CloudDVRViewData(false, Optional.absent());
                        }
                    }
                })
                .distinctUntilChanged();
    }

    /**
     * Uses only the first preferences store emitted. After that it follows the stored flag, which
     * reads false until it is set.
     */
    public Observable<Boolean> subscribeInitialSetupCompletePreference() {
        return mApi.subscribeTabloPreferences()
                .take(1)
                .switchMap(preferences -> preferences.subscribeBoolean("Tablo.Preferences.Key.InitialSetupComplete", false));
    }

    public Single<Boolean> isStoreReadable() {
        return mApi.isPreferencesStoreReadable();
    }

    /**
     * Scheduling airings is allowed exactly when the guide subscription is active or in trial.
     */
    public Observable<Boolean> isSchedulingAiringsEnabled() {
        return hasGuideSubscription();
    }

    /**
     * Emits on every account info update, with no filtering of repeats.
     */
    public Observable<Boolean> hasGuideSubscription() {
        return mApi.subscribeAccountInfo()
                .map(account -> {
                    final AccountInfo.Subscription subscription = account.getGuideSubscription();
                    return subscription.getState().isActiveOrTrial();
                });
    }

    /**
     * Because the subject replays its latest state, a new subscriber gets the current answer at
     * once: false until an Open state has been relayed.
     */
    public Observable<Boolean> isOpen() {
        return mStateSubject.map(State::isOpen);
    }
    public Observable<Boolean> isReady() {
        return isOpen();
    }

    /**
     * True only for State.Error; other failure states such as FirmwareTooOldForUpdate give false.
     */
    public Observable<Boolean> isError() {
        return mStateSubject.map(s -> s.isError());
    }

    /**
     * The operations the view model needs from a recorder. createAPIProvider supplies the default
     * implementation, and the view model can be built with any subclass instead.
     */
    public abstract static class API extends APIProvider {
        public API(TabloProvider tabloProvider) {
            super(tabloProvider);
        }

        public abstract Observable<TabloState> subscribeState();

        public abstract Observable<Boolean> subscribeSetupComplete();

        /**
         * Synchronous read; callers may block on it.
         */
        public abstract TabloState getStateValue();

        public abstract Observable<TabloSession> openTablo();
        public abstract Completable close();

        public abstract Observable<Throwable> subscribeConnectionErrors();

        public abstract Observable<ServerInfo> subscribeServerInfo();

        public abstract Observable<String> subscribeName();

        public abstract Observable<PreferencesStore> subscribeTabloPreferences();

        public abstract Observable<AccountInfo> subscribeAccountInfo();

        public abstract Single<Boolean> isPreferencesStoreReadable();

        public abstract Completable updateCommercialSkipEnabled(boolean enabled);

        public abstract Observable<SettingsInfo> subscribeSettingsInfo();

        /**
         * The Disposable emitted is the recorder's own load handle.
         */
        public abstract Single<Disposable> load();

        /**
         * Each emission marks an open; load() and the state source both react to it.
         */
        public abstract Observable<Object> didOpen();

        public abstract Observable<RecordedAiring> updateRecordedAiring(ObjectPath path, long curPlayPosition);

        /**
         * Each method first resolves the recorder from the provider's Single and then delegates to
         * it. Server, account and settings calls go through usingOpenTablo from APIProvider; load
         * and didOpen go through usingTablo.
         */
        public static API createAPIProvider(TabloProvider tablo) {
            return new API(tablo) {
                @Override
                public TabloState getStateValue() {
                    // blockingGet holds the calling thread until the provider yields, and rethrows
                    // any provider failure to the caller.
                    return tablo.getTablo().blockingGet().getStateValue();
                }

                @Override
                public Observable<TabloState> subscribeState() {
                    return tablo.getTablo().flatMapObservable(Tablo::getState);
                }

                @NonNull
                @Override
                public Observable<Boolean> subscribeSetupComplete() {
                    return usingOpenTablo(tablo -> tablo.getAPI().setupCompleted());
                }

                @Override
                public Observable<TabloSession> openTablo() {
                    return tablo.getTablo().flatMapObservable(Tablo::open);
                }

                @Override
                public Completable close() {
                    return tablo.getTablo().flatMapCompletable(Tablo::close);
                }

                @Override
                public Observable<Throwable> subscribeConnectionErrors() {
                    return tablo.getTablo().flatMapObservable(Tablo::getConnectionErrors);
                }

                @Override
                public Observable<ServerInfo> subscribeServerInfo() {
                    return usingOpenTablo(tablo -> tablo.getAPI().getServerInfo());
                }

                @Override
                public Observable<String> subscribeName() {
                    return tablo.getTablo().flatMapObservable(Tablo::getName);
                }

                @Override
                public Observable<PreferencesStore> subscribeTabloPreferences() {
                    // usingPreferences is given Observable::just, so the store itself is emitted
                    // as the value.
                    return tablo.getTablo().flatMapObservable(t -> t.usingPreferences(Observable::just));
                }

                @Override
                public Observable<AccountInfo> subscribeAccountInfo() {
                    return usingOpenTablo(tablo -> tablo.getAPI().getAccountInfo());
                }

                @Override
                public Single<Boolean> isPreferencesStoreReadable() {
                    return tablo.getTablo().flatMap(t -> t.isStoreReadable());
                }

                @Override
                public Completable updateCommercialSkipEnabled(boolean enabled) {
                    return usingOpenTabloCompletable(tablo -> tablo.getAPI().updateCommercialSkipEnabled(enabled));
                }

                @Override
                public Observable<SettingsInfo> subscribeSettingsInfo() {
                    return usingOpenTablo(tablo -> tablo.getAPI().getSettingsInfo());
                }

                @Override
                public Single<Disposable> load() {
                    // The recorder's load handle is wrapped in an Observable so firstOrError can
                    // return it as a Single. An empty result becomes an error.
                    return usingTablo(t -> Observable.just(t.load())).firstOrError();
                }

                @Override
                public Observable<Object> didOpen() {
                    return usingTablo(t -> t.didOpen());
                }

                @Override
                public Observable<RecordedAiring> updateRecordedAiring(ObjectPath path, long curPlayPosition) {
                    return usingOpenTablo(tablo -> tablo.getAPI().updateRecordedAiring(path, curPlayPosition));
                }
            };
        }
    }

    /**
     * Exposes the API's recorder access to callers outside this class.
     */
    public <T> Observable<T> usingTablo(Function<Tablo, ObservableSource<T>> handler) {
        return mApi.usingTablo(handler);
    }

    public Observable<TabloType> getTabloType() {
        return mApi.subscribeServerInfo().map(serverInfo -> serverInfo.getModel().getType());
    }

    /**
     * Returns the subject itself, so subscribers get the latest state at once and every later one.
     */
    public Observable<State> subscribeState() {
        return mStateSubject;
    }

    @NonNull
    public VMAction0<Void> getCloseAction() {
        return mCloseAction;
    }

    @NonNull public VMAction0<Void> getOpenAction() {
        return mOpenAction;
    }

    @NonNull
    public Observable<String> getName() {
        return mApi.subscribeName();
    }

    /**
     * Blocks for at most 10 seconds waiting for the first name. If none arrives, the timeout error
     * is thrown from blockingFirst.
     */
    public String getNameValue() {
        return mApi.subscribeName().timeout(10, TimeUnit.SECONDS).take(1).blockingFirst();
    }

    /**
     * Returns whatever the recorder reports after the new play position is sent.
     */
    public Observable<RecordedAiring> updateRecordedAiringPlayPosition(ObjectPath path, long curPlayPosition) {
        return mApi.updateRecordedAiring(path, curPlayPosition);
    }

    /**
     * States compare by class alone, so two Opening instances are equal. UpdateRequired and
     * FirmwareTooOldForUpdate also compare their fields. Error does not override equals, so two
     * Error states are equal whatever their exceptions, and the final distinctUntilChanged passes
     * only the first of consecutive errors.
     */
    public abstract static class State {
        public static final class Closed extends State {}
        public static final class Opening extends State {}
        public static final class SetupIncomplete extends State {}
        public static final class MaintenanceMode extends State {}
        public static final class NoSubscriptionHDMIBarrier extends State {}

        public static final class Open extends State {}
        /**
         * Carries the converted exception so the UI can show its localized text.
         */
        public static final class Error extends State {
            @NonNull private UserException mError;

            public Error(@NonNull UserException error) {
                mError = error;
            }

            @NonNull
            public UserException getError() {
                return mError;
            }
        }

        /**
         * Built by the firmware check when the version is below the minimum but at or above the
         * updatable floor. Its fields let the UI name the recorder and version to update.
         */
        public static final class UpdateRequired extends State {
            @NonNull
            private final String serverID;
            @NonNull private final ServerVersion serverVersion;
            @NonNull private final TabloType tabloType;

            public UpdateRequired(@NonNull String serverID, @NonNull ServerVersion serverVersion, @NonNull TabloType tabloType) {
                this.serverID = serverID;
                this.serverVersion = serverVersion;
                this.tabloType = tabloType;
            }

            @NonNull
            public String getServerID() {
                return serverID;
            }

            @NonNull
            public ServerVersion getServerVersion() {
                return serverVersion;
            }

            @NonNull
            public TabloType getTabloType() {
                return tabloType;
            }

            @Override
            public boolean equals(@Nullable Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                // Applies the base class check; the getClass comparison above already implies it.
                if (!super.equals(o)) return false;
                UpdateRequired that = (UpdateRequired) o;
                if (!serverID.equals(that.serverID)) return false;
                if (!serverVersion.equals(that.serverVersion)) return false;
                // TabloType values are compared by identity, which is exact for an enum.
                return tabloType == that.tabloType;
            }

            @Override
            public int hashCode() {
                // Starts from the class hash, matching the base equals, then mixes in each field
                // with the usual factor of 31.
                int result = super.hashCode();
                result = 31 * result + serverID.hashCode();
                result = 31 * result + serverVersion.hashCode();
                result = 31 * result + tabloType.hashCode();
                return result;
            }

        }

        /**
         * Comes either from the recorder's own state or from the firmware check when the version
         * is below the updatable floor.
         */
        public static final class FirmwareTooOldForUpdate extends State {
            @NonNull
            private final String serverID;
            @NonNull private final ServerVersion serverVersion;
            @NonNull private final TabloType tabloType;

            public FirmwareTooOldForUpdate(@NonNull String serverID, @NonNull ServerVersion serverVersion, @NonNull TabloType tabloType) {
                this.serverID = serverID;
                this.serverVersion = serverVersion;
                this.tabloType = tabloType;
            }

            @NonNull
            public String getServerID() {
                return serverID;
            }

            @NonNull
            public ServerVersion getServerVersion() {
                return serverVersion;
            }

            @NonNull
            public TabloType getTabloType() {
                return tabloType;
            }

            @Override
            public boolean equals(@Nullable Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                if (!super.equals(o)) return false;
                FirmwareTooOldForUpdate that = (FirmwareTooOldForUpdate) o;
                if (!serverID.equals(that.serverID)) return false;
                if (!serverVersion.equals(that.serverVersion)) return false;
                // TabloType is compared by identity, as in UpdateRequired.
                return tabloType == that.tabloType;
            }

            @Override
            public int hashCode() {
                // Mixes each field into the class hash with the usual factor of 31, as in
                // UpdateRequired.
                int result = super.hashCode();
                result = 31 * result + serverID.hashCode();
                result = 31 * result + serverVersion.hashCode();
                result = 31 * result + tabloType.hashCode();
                return result;
            }

        }

        public static final class SoftwareUpdating extends State {}

        public boolean isClosed() {
            return this instanceof Closed;
        }

        public boolean isOpening() {
            return this instanceof Opening;
        }

        public boolean isSetupIncomplete() {
            return this instanceof State.SetupIncomplete;
        }

        public boolean isMaintenanceMode() {
            return this instanceof State.MaintenanceMode;
        }

        public boolean isNoSubscriptionHDMIBarrier() {
            return this instanceof NoSubscriptionHDMIBarrier;
        }

        public boolean isOpen() {
            return this instanceof Open;
        }

        public boolean isError() {
            return this instanceof Error;
        }

        public boolean isUpdateRequired() {
            return this instanceof UpdateRequired;
        }

        public boolean isFirmwareTooOldForUpdate() {
            return this instanceof FirmwareTooOldForUpdate;
        }

        /**
         * Only produced by the availability stage for a recorder that is Open or needs an update.
         */
        public boolean isSoftwareUpdating() { return this instanceof SoftwareUpdating; }

        @Override
        public boolean equals(@Nullable Object o) {
            // Any two states of the same class are equal here; subclasses with fields add their
            // own comparison on top.
            return o != null && this.getClass().equals(o.getClass());
        }

        @Override
        public int hashCode() {
            // Hashes by class to stay consistent with equals.
            return this.getClass().hashCode();
        }

    }

    /**
     * Used by both the open action and connection errors to turn a failure and the recorder name
     * into a message the user can read.
     */
    private static final class Errors {
        /**
         * The first matching branch wins. Only the resolve failure uses the name, for example the
         * message for failed_to_resolve_address filled with the recorder's name. On the
         * SKINNY_BASIC_TV variant, the pairing and unknown client branches are never reached.
         * There an unmatched error, even a pairing failure, falls through to
         * UserExceptions.fromException.
         */
        private static UserException toUserException(Throwable throwable, String name) {
            if (throwable instanceof FailedToResolveException) {
                return new UserException(new LocalizedString(
                        R.string.failed_to_resolve_address,
                        name
                ), throwable);
            } else if (throwable instanceof UnderlyingAPIException) {
                return new UserException(new LocalizedString(R.string.underlying_api_error), throwable);
            } else if (throwable instanceof UnsupportedTabloException) {
                // This one is the only mapping with both a message and a resolution, apart from
                // the expired pairing data case.
                return new UserException(
                        new LocalizedString(R.string.unsupported_version_message),
                        new LocalizedString(R.string.unsupported_version_resolution),
                        throwable
                );
            } else if (throwable instanceof FailedToConnectException || throwable instanceof ConnectionLostException) {
                // Failing to connect and losing an open connection get the same message.
                return new UserException(
                        new LocalizedString(R.string.cannot_connect),
                        throwable
                );
            } else if (throwable instanceof NoTabloDiscoveredException) {
                return new UserException(
                        new LocalizedString(R.string.cannot_find_tablo),
                        throwable
                );
            } else if (TabloVariant.currentVariant() == TabloVariant.SKINNY_BASIC_TV) {
                // This variant reports unknown hosts and account-link authentication failures as address resolution errors
                if (throwable instanceof UnknownHostException || throwable instanceof AccountLinkAPI.AuthenticationFailedError) {
                    return new UserException(new LocalizedString(R.string.failed_to_resolve_address), throwable);
                }
            } else if (throwable instanceof RestClient.PairingFailedException) {
                return new UserException(
                        new LocalizedString("Failed to register with Tablo"),
                        throwable
                );
            } else if (throwable instanceof WampAPI.UnknownClientError) {
                return new UserException(
                        new LocalizedString("Tablo Pairing Data Expired"),
                        new LocalizedString(
                                "Pairing data can be renewed on this device by re-connecting to your Tablo on its home network."
                        ),
                        throwable
                );
            }

            // The fallback for every exception not matched above.
            return UserExceptions.fromException(throwable);
        }
    }


    /**
     * Has value equality, so distinctUntilChanged in subscribeCloudDVRServiceInfo drops unchanged
     * results.
     */
    public static final class CloudDVRViewData {
        private final boolean mIsGracePeriod;
        @NonNull private final Optional<Date> mGraceExpiryDate;

        /**
         * When isGracePeriod is false, the date is always absent in the way
         * subscribeCloudDVRServiceInfo builds it.
         */
        public CloudDVRViewData(boolean isGracePeriod, @NonNull Optional<Date> graceExpiryDate) {
            mIsGracePeriod = isGracePeriod;
            mGraceExpiryDate = graceExpiryDate;
        }

        public boolean isGracePeriod() {
            return mIsGracePeriod;
        }

        @NonNull
        public Optional<Date> getGraceExpiryDate() {
            return mGraceExpiryDate;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CloudDVRViewData other = (CloudDVRViewData) o;
            if (mIsGracePeriod != other.mIsGracePeriod) return false;
            // Optional equality compares the contained dates, and two absents are equal.
            return mGraceExpiryDate.equals(other.mGraceExpiryDate);
        }

        @Override
        public int hashCode() {
            // Uses 1 or 0 for the flag, then combines it with the date hash using the factor 31.
            int result = (mIsGracePeriod ? 1 : 0);
            result = 31 * result + mGraceExpiryDate.hashCode();
            return result;
        }
    }

}
