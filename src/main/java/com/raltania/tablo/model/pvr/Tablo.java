/*
 * Manages the connection lifecycle of one Tablo, identified by a server ID. open() resolves and
 * verifies the device, checks its firmware version, opens a TabloSession and moves a state machine
 * from Closed through Opening to Open; close() walks it back through Closing to Closed. All state
 * lives in a BehaviorSubject of StateHolder values that only transitionToState writes, on a
 * single-thread scheduler. The session, host and resolved-info streams are derived from it. load()
 * must be called for the name and host subjects to follow the live session and for a lost
 * connection to close the Tablo, and close() ends by calling unload().
 */
package com.raltania.tablo.model.pvr;

import com.google.common.base.Optional;
import com.raltania.common.Pair;
import com.raltania.common.utils.HashUtil;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.transformers.onNextDo;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryForeverWithBackoff;
import com.raltania.rx.transformers.retryForeverWithBackoffCompletable;
import com.raltania.rx.transformers.transformIf;
import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.api.APIKeys;
import com.raltania.tablo.model.api.APIMediator;
import com.raltania.tablo.model.client.Client;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.discovery.Resolver;
import com.raltania.tablo.model.exceptions.tablo.ConnectionLostException;
import com.raltania.tablo.model.exceptions.tablo.FailedToConnectException;
import com.raltania.tablo.model.exceptions.tablo.UnsupportedTabloException;
import com.raltania.tablo.model.notifier.Notifier;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.pairing.PairingManager;
import com.raltania.tablo.model.preferences.PreferencesStore;
import com.raltania.tablo.model.preferences.test.TestPreferences;
import com.raltania.tablo.model.storage.Storage;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * An Tablo that can be opened and closed.
 */
public final class Tablo {

    private static final String TAG = Tablo.class.getSimpleName();
    private final String mServerID;
    private final APIKeys mApiKeys;
    private final Resolver mResolver;
    private final Configuration mConfiguration;
    private final PreferencesStore mPreferences;
    /**
     * Starts with the name passed in and, after load(), follows the name in the open session's
     * server info. It keeps its last value while no session is open.
     */
    private final BehaviorSubject<String> mNameSubject;
    /**
     * Absent until load() relays a session's local address, and reset to absent on every state
     * without a session.
     */
    private final BehaviorSubject<Optional<String>> mHostSubject;
    /**
     * One thread runs every state transition, so the read, check and write inside
     * transitionToState never interleaves with another transition.
     */
    private final ExecutorService mTabloExecutor;
    private final Scheduler mTabloScheduler;
    /**
     * Current state paired with its session. It starts Closed with no session, and StateHolder
     * requires a session exactly when the state is open.
     */
    private final BehaviorSubject<StateHolder> mStateSubject;
    private final PublishSubject<Throwable> mConnectionErrorSubject;
    private final TabloAPI mAPI;
    /**
     * Subscriptions started by load(); null before load() and after unload().
     */
    private CompositeDisposable mDisposable;

    protected Tablo(TabloInfo tabloInfo, Resolver resolver, Configuration configuration) {
        this(tabloInfo, APIKeys.getDefault(), resolver, configuration, new TestPreferences());
    }

    public Tablo(TabloInfo tabloInfo, APIKeys apiKeys, Resolver resolver, Configuration configuration,
                 PreferencesStore preferences) {
        mApiKeys = apiKeys;
        mServerID = tabloInfo.getServerID();
        mResolver = resolver;
        mConfiguration = configuration;
        mPreferences = preferences;
        mNameSubject = BehaviorSubject.createDefault(tabloInfo.getName());
        mHostSubject = BehaviorSubject.createDefault(Optional.<String>absent());

        mTabloExecutor = Executors.newSingleThreadExecutor();
        mTabloScheduler = Schedulers.from(mTabloExecutor);

        mStateSubject = BehaviorSubject.createDefault(new StateHolder(new TabloState.Closed()));
        mConnectionErrorSubject = PublishSubject.create();
        mAPI = new TabloAPI(getSession());
    }

    /**
     * Takes the first readability flag that usingSessionMediator yields; firstOrError fails if the
     * stream completes without one.
     */
    public Single<Boolean> isStoreReadable() {
        return mAPI.usingSessionMediator((APIMediator mediator) -> {
            return Observable.just(mediator.getStore().isReadable());
        }).firstOrError();
    }

    public Observable<Optional<String>> subscribeHostAddress() {
        // The host relay pushes absent on each non-open state, so repeated values are dropped
        // here.
        return mHostSubject.distinctUntilChanged();
    }

    public Observable<PairingManager.PairingInfo> subscribePairingInfo() {
        return mConfiguration.getPairingManager().subscribePairingInfoForTablo(mServerID);
    }

    /**
     * Absent in every state except open.
     */
    private Observable<Optional<TabloSession>> getSession() {
        return mStateSubject.map(StateHolder::getSession);
    }

    /**
     * Disposes any previous set before starting a new one, so at most one set of background
     * subscriptions is active. unload() and close() dispose the same object that is returned.
     */
    public synchronized Disposable load() {
        unload();

        mDisposable = new CompositeDisposable();
        mDisposable.add(bindCloseOnConnectionFailure());
        mDisposable.add(ObservableExtensionsKt.relayValues(subscribeServerNameInternal(), mNameSubject));
        mDisposable.add(ObservableExtensionsKt.relayValues(subscribeHostAddressInternal(), mHostSubject));
        return mDisposable;
    }

    public synchronized void unload() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Watches the session of every open state and closes the Tablo when that session reports a
     * disconnect. Errors are retried every 500 ms without limit.
     */
    private Disposable bindCloseOnConnectionFailure() {
        return getSession().flatMapCompletable(
                        optionalSession -> {
                            if (!optionalSession.isPresent()) {
                                return Completable.complete();
                            }

                            TabloSession session = optionalSession.get();
                            return listenForConnectionFailure(session);
                        })
                .compose(new retryForeverWithBackoffCompletable(BackoffStrategy.fixed(500L)))
                .onErrorComplete()
                .subscribeWith(new defaultSafeDisposableCompletableObserver());
    }

    /**
     * switchMap drops the previous session's server-info stream on each state change. While no
     * session exists nothing is emitted, so the name subject keeps its last value.
     */
    private Observable<String> subscribeServerNameInternal() {
        return getSession().switchMap(optionalSession -> {
                    if (!optionalSession.isPresent()) {
                        return Observable.empty();
                    }
                    return optionalSession.get().getServerInfo();
                })
                .map(ServerInfo::getName);
    }

    /**
     * For example, a session reporting local address A makes the host subject emit Optional.of(A),
     * and the next Closing state resets it to absent.
     */
    private Observable<Optional<String>> subscribeHostAddressInternal() {
        return getSession().switchMap(optionalSession -> {
            if (!optionalSession.isPresent()) {
                return Observable.just(Optional.absent());
            }
            return optionalSession.get().getServerInfo().map(serverInfo -> Optional.of(serverInfo.getLocalAddress()));
        });
    }

    /**
     * The state subject replays its current value, so this emits at once and completes if the
     * Tablo is already closed.
     */
    public Observable<Object> waitUntilClosed() {
        return getState()
                .filter(TabloState::isClosed)
                .take(1)
                .map(tabloState -> new Object());
    }

    public Observable<Object> waitUntilOpened() {
        return getState()
                .filter(TabloState::isOpen)
                .take(1)
                .map(tabloState -> new Object());
    }

    /**
     * Subscribes to all successful Tablo open call. This can be used to detect if a connection
     * has been re-established some time after a failure.
     */
    public Observable<Object> didOpen() {
        // skip(1) drops the state replayed on subscription, so only open states reached later are
        // reported.
        return getState()
                .skip(1)
                .filter(TabloState::isOpen)
                .map(tabloState -> new Object())
                .onErrorComplete();
    }

    public KnownTabloInfo createKnownInfo() {
        return new KnownTabloInfo(mServerID, mNameSubject.getValue());
    }

    /**
     * The host is present only while a loaded Tablo has an open session that has reported its
     * server info; otherwise this throws.
     */
    public PreviousTabloInfo createPreviousInfo() throws IllegalStateException {
        Optional<String> hostValue = mHostSubject.getValue();
        if (!hostValue.isPresent()) {
            throw new IllegalStateException("Cannot create PreviousTabloInfo.");
        }
        return new PreviousTabloInfo(mServerID, mNameSubject.getValue(), hostValue.get());
    }

    /**
     * Transitions to a new state.
     */
    private Completable transitionToState(TabloState newState) {
        return transitionToState(newState, null);
    }

    /**
     * Nothing changes until the Completable is subscribed, and the step then runs on the Tablo
     * thread. If the old state rejects the transition, the Completable fails with
     * IllegalStateException and the state is left as it was. A session is attached only to open
     * states.
     */
    private Completable transitionToState(TabloState newState, TabloSession session) {
        return Completable.fromRunnable(() -> {
            StateHolder holder = mStateSubject.getValue();
            TabloState oldState = holder.getTabloState();

            if (!oldState.validTransitionToState(newState)) {
                throw new IllegalStateException("Cannot transition from " + oldState + " -> " + newState);
            }
            Timber.d("Performing state transition from " + oldState + " -> " + newState);
            // An open state with a null session fails here, since Optional.of rejects null.
            if (newState.isOpen()) {
                mStateSubject.onNext(new StateHolder(newState, Optional.of(session)));
            } else {
                mStateSubject.onNext(new StateHolder(newState));
            }
        }).subscribeOn(mTabloScheduler);
    }

    public String getNameValue() {
        return mNameSubject.getValue();
    }

    public Observable<String> getName() {
        return mNameSubject;
    }

    public Observable<TabloState> getState() {
        return mStateSubject.map(StateHolder::getTabloState);
    }

    public TabloState getStateValue() {
        return mStateSubject.getValue().getTabloState();
    }

    public APIMediator getTestMediator() {
        // Once the state is open, StateHolder guarantees the session get() below reads is present.
        if (!getStateValue().isOpen()) {
            throw new IllegalStateException("Tablo is not open. (state=" + getStateValue() + ")");
        }
        return mStateSubject.getValue().getSession().get().getMediator();
    }

    public TabloAPI getAPI() {
        return mAPI;
    }

    public String getServerID() {
        return mServerID;
    }

    /**
     * Subject for emitting errors indicating that the underlying connection to the Tablo has
     * been lost. The correct thing to do upon receiving an error in this subject
     * is to close the current {@link Tablo} and open a new one to a similar device.
     */
    public Observable<Throwable> getConnectionErrors() {
        return mConnectionErrorSubject;
    }

    public <T> Observable<T> usingPreferences(Function<PreferencesStore, ObservableSource<T>> callback) {
        // defer calls the callback anew for each subscriber, at subscription time rather than when
        // usingPreferences is called.
        return Observable.defer(() -> callback.apply(mPreferences));
    }

    public PreferencesStore getPreferences() {
        return mPreferences;
    }

    /**
     * Only false values from the session's connection signal pass the filter. For such a value,
     * the Completable handed to onNextDo first publishes a ConnectionLostException to
     * getConnectionErrors() subscribers and then runs close().
     */
    private Completable listenForConnectionFailure(TabloSession session) {
        return session.isConnected()
                .filter(isConnected -> !isConnected)
                .doOnSubscribe(v -> {
                    Timber.v("Subscribing to the connection error signal.");
                })
                .doOnNext(v -> Timber.i("Closing Tablo due to connection error"))
                .compose(new onNextDo<>(v -> {
                    return Completable
                            .fromRunnable(() -> mConnectionErrorSubject.onNext(new ConnectionLostException()))
                            .andThen(Tablo.this.close());
                }))
                .ignoreElements();
    }

    public Optional<ResolvedTabloInfo> getResolvedInfo() {
        // The open check keeps the result absent for every state without a session.
        if (!mStateSubject.getValue().getTabloState().isOpen()) {
            return Optional.absent();
        }
        return mStateSubject.getValue().getSession()
                .transform(TabloSession::getResolvedInfo);
    }

    /**
     * Only holders carrying a session, that is open states, pass, and repeated resolved info is
     * dropped.
     */
    public Observable<ResolvedTabloInfo> subscribeResolvedInfo() {
        return mStateSubject
                .filter(stateHolder -> stateHolder.getSession().isPresent())
                .map(stateHolder -> stateHolder.getSession().get())
                .map(TabloSession::getResolvedInfo)
                .distinctUntilChanged();
    }

    /**
     * The returned stream is cold: nothing happens until it is subscribed. It first waits for the
     * Closed state, so opening a Tablo that is still closing waits for the close to finish. It
     * then emits the opened session. After that stream completes, it waits for the first Open
     * state and runs a firmware update check whose result and errors are ignored.
     */
    public Observable<TabloSession> open() {
        Observable<TabloSession> opener = transitionToState(new TabloState.Opening())
                .andThen(mResolver.resolveAndVerify(mServerID))
                .concatMap(resolvedTabloInfo -> {
                    ServerInfo serverInfo = resolvedTabloInfo.getServerInfo();

                    try {
                        // This first check uses the server info from discovery, before any session
                        // exists.
                        validateServerInfo(serverInfo, mServerID);

                        // Return an Observable that continues to the next step, but
                        // includes the ResolvedTabloInfo instance.
                        return Observable.just(resolvedTabloInfo);
                    } catch (Exception e) {
                        if (e instanceof UnsupportedTabloException) {
                            // Example: a release Tablo on 2.2.20 fails the 2.2.38 minimum but is
                            // at least 2.2.18, so opening continues. One on 2.2.10 moves to
                            // FirmwareTooOldForUpdate and the stream errors.
                            if (resolvedTabloInfo.getServerInfo().getVersion().isGreaterOrEqual(Constants.MINIMUM_UPDATABLE_TABLO_VERSION)) {
                                // The firmware can still be updated, so keep opening the Tablo.
                                return Observable.just(resolvedTabloInfo);
                            } else {
                                return transitionToState(
                                        new TabloState.FirmwareTooOldForUpdate(
                                                serverInfo.getServerID(),
                                                serverInfo.getVersion(),
                                                serverInfo.getModel().getType()
                                        )
                                ).andThen(Observable.error(e));
                            }
                        }
                        // Other failures, such as a server ID mismatch, error the stream and reach
                        // the close() in the error handler below.
                        return Observable.error(e);
                    }
                })
                .concatMap(this::openTabloSession)
                .concatMap((TabloSession session) -> {
                    // Only the first server info the live session reports is used for the second
                    // validation.
                    return session.getServerInfo()
                            .switchMap(serverInfo -> {
                                return Observable.just(new Pair<>(session, serverInfo));
                            })
                            // Only get first serverInfo.
                            .take(1);
                })
                .concatMap(pair -> {
                    TabloSession session = pair.getFirst();
                    ServerInfo serverInfo = pair.getSecond();
                    try {
                        // Repeats the checks against the session's own server info. The session is
                        // closed here before failing because it is not yet in the state, so
                        // close() would not reach it.
                        validateServerInfo(serverInfo, mServerID);
                        return Observable.just(session);
                    } catch (UnsupportedTabloException e) {
                        // Close the session and transition to the correct
                        // status.
                        if (!serverInfo.getVersion().isGreaterOrEqual(Constants.MINIMUM_UPDATABLE_TABLO_VERSION)) {
                            return session.close()
                                    .andThen(transitionToState(
                                            new TabloState.FirmwareTooOldForUpdate(
                                                    serverInfo.getServerID(),
                                                    serverInfo.getVersion(),
                                                    serverInfo.getModel().getType()
                                            )
                                    ))
                                    .andThen(Observable.error(e));
                        }

                        // Firmware that is unsupported but still updatable ends up open.
                        return Observable.just(session);
                    } catch (Exception e) {
                        return session.close().andThen(Observable.error(e));
                    }
                })
                .concatMap(session -> transitionToState(
                        new TabloState.Open(),
                        session
                ).andThen(Observable.just(session)))
                .onErrorResumeNext(e -> {
                    // An unsupported Tablo ends the stream without an error and is not closed, so
                    // the state stays FirmwareTooOldForUpdate.
                    if (e instanceof UnsupportedTabloException) {
                        return Observable.empty();
                    }
                    // Every other error closes the Tablo before it is passed on to the subscriber.
                    return close().andThen(Observable.error(e));
                })
                .doOnError(e -> Timber.d(e, "Tablo: Error Opening Tablo: " + e));

        // Completes as soon as the Tablo is closed.
        Completable waitClosed = getState()
                .filter(TabloState::isClosed)
                .take(1)
                .ignoreElements();

        // Subscribed only after the opener completes. If opening succeeded, the replayed Open
        // state triggers the check at once.
        Completable checkFirmware = getState()
                .filter(TabloState::isOpen)
                .take(1)
                .switchMapCompletable(tabloState ->
                        mAPI.checkForAvailableFirmwareUpdate()
                                .ignoreElements()
                                .onErrorComplete()
                );

        return Observable.concatArray(waitClosed.toObservable(), opener, checkFirmware.toObservable());
    }

    /**
     * In a local-server build, opening the session is retried every second without limit on the
     * computation scheduler. Otherwise the first failure reaches open()'s error handling.
     */
    private Observable<TabloSession> openTabloSession(ResolvedTabloInfo resolvedTabloInfo) {
        return TabloSession.open(mConfiguration, resolvedTabloInfo)
                .compose(new transformIf<>(
                        VariantConfig.getServerBehaviour().isLocalServer(),
                        sessionObservable -> sessionObservable.compose(new retryForeverWithBackoff<>(BackoffStrategy.fixed(1000L), Schedulers.computation()))
                ));
    }

    /**
     * Ends by calling unload(), so the subscriptions from load() stop after each successful close,
     * and load() must be called again to follow a new session.
     */
    public Completable close() {
        return Completable
                .defer(() -> {
                    Completable closing = transitionToState(
                            new TabloState.Closing()
                    );
                    Completable closed = transitionToState(
                            new TabloState.Closed()
                    );

                    StateHolder stateHolder = mStateSubject.getValue();

                    // Only attempt to close the session if the tablo was opened
                    // correctly.
                    if (stateHolder != null && stateHolder.getTabloState().isOpen()) {
                        return Completable.concatArray(
                                closing,
                                stateHolder.getSession().get().close(),
                                closed
                        );
                    }

                    return Completable.concatArray(
                            closing,
                            closed
                    );
                })
                .subscribeOn(mTabloScheduler)
                .doOnComplete(this::unload);
    }

    /**
     * The server ID check runs first, so a different device fails with FailedToConnectException
     * whatever its version. Example: a beta Tablo on 2.2.40 fails the 2.2.41 beta minimum, while a
     * release Tablo on 2.2.40 passes the 2.2.38 minimum.
     */
    private static final ServerInfo validateServerInfo(ServerInfo serverInfo, String expectedServerID)
            throws FailedToConnectException, UnsupportedTabloException {
        if (!serverInfo.getServerID().equals(expectedServerID)) {
            throw new FailedToConnectException("Connected to unexpected Tablo");
        }

        ServerVersion version = serverInfo.getVersion();
        ServerVersion minimumVersion;
        if (version.isBetaVersion()) {
            minimumVersion = Constants.MINIMUM_TABLO_BETA_VERSION;
        } else {
            minimumVersion = Constants.MINIMUM_TABLO_VERSION;
        }

        if (!version.isGreaterOrEqual(minimumVersion)) {
            throw new UnsupportedTabloException(serverInfo, minimumVersion.toString());
        }

        return serverInfo;
    }

    /**
     * Pairs a state with its session so that both change in one emission. The constructor rejects
     * an open state without a session, and a session with any other state.
     */
    private static final class StateHolder {
        private final TabloState mTabloState;
        private final Optional<TabloSession> mSession;

        public StateHolder(TabloState tabloState) {
            this(tabloState, Optional.<TabloSession>absent());
        }

        public StateHolder(TabloState tabloState, Optional<TabloSession> session) {
            if (!session.isPresent() && tabloState.isOpen()) {
                throw new IllegalArgumentException("Must have a session when state is OPEN");
            }
            if (session.isPresent() && !tabloState.isOpen()) {
                throw new IllegalArgumentException("Cannot have a session unless state is OPEN");
            }

            mTabloState = tabloState;
            mSession = session;
        }

        public TabloState getTabloState() {
            return mTabloState;
        }

        public Optional<TabloSession> getSession() {
            return mSession;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StateHolder that = (StateHolder) o;

            if (mTabloState != that.mTabloState) return false;
            return mSession.equals(that.mSession);
        }

        @Override
        public int hashCode() {
            return HashUtil.combine(
                    mTabloState.hashCode(),
                    mSession.hashCode()
            );
        }
    }

    /**
     * Dependencies handed to TabloSession.open and used for pairing lookups; it holds both a local
     * and a remote Client.
     */
    public static final class Configuration {
        private final Client mClient;
        private final Storage mStorage;
        private final PairingManager mPairingManager;
        private final Client mRemoteClient;
        private final Notifier mNotifier;

        public Configuration(Client client, Storage storage, Notifier notifier, PairingManager pairingManager, Client remoteClient) {
            mClient = client;
            mStorage = storage;
            mNotifier = notifier;
            mPairingManager = pairingManager;
            mRemoteClient = remoteClient;
        }

        public Client getClient() {
            return mClient;
        }

        public Storage getStorage() {
            return mStorage;
        }

        public Notifier getNotifier() {
            return mNotifier;
        }

        public PairingManager getPairingManager() {
            return mPairingManager;
        }

        public Client getRemoteClient() {
            return mRemoteClient;
        }
    }

    public static final class Constants {
        // The minimum supported version of a Tablo.
        public static final ServerVersion MINIMUM_TABLO_VERSION = new ServerVersion(2, 2, 38);

        // The minimum supported version of a beta Tablo.
        public static final ServerVersion MINIMUM_TABLO_BETA_VERSION = new ServerVersion(2, 2, 41);

        // The minimum version of a Tablo we will attempt to update.
        public static final ServerVersion MINIMUM_UPDATABLE_TABLO_VERSION = new ServerVersion(2, 2, 18);

        // The minimum version of firmware required for remote REST watch to be supported.
        public static final ServerVersion MINIMUM_VERSION_REMOTE_REST_WATCH = new ServerVersion(2, 2, 36);
    }

    /**
     * Key strings for values kept in a PreferencesStore.
     */
    public static final class Preferences {
        public static final String INITIAL_SETUP_COMPLETE = "Tablo.Preferences.Key.InitialSetupComplete";

        public static final String PREFERENCES_KEY_LAST_UPDATE_PROMPT_TIME = "Tablo.Preferences.Key.PREFERENCES_KEY_LAST_UPDATE_PROMPT_TIME";
        public static final String PREFERENCES_KEY_LAST_UPDATE_PROMPT_VERSION = "Tablo.Preferences.Key.PREFERENCES_KEY_LAST_UPDATE_PROMPT_VERSION";
    }
}
