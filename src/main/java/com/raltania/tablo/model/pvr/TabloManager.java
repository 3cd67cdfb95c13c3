/*
 * Keeps one active Tablo for the app and publishes it through a behaviour subject. The constructor
 * picks a discovery and resolution strategy from the variant configuration. load() restores or
 * creates the first Tablo and starts a binding that saves the active Tablo's name, server ID and
 * host, and updates analytics, as they change. activateTablo, activateCloudTablo and
 * deactivateTablo close the current Tablo first. They then write the manager preferences and push
 * the new value, with the writes run on a single-thread scheduler. Observers of getActiveTablo()
 * get an absent value until load() or an activation replaces it.
 */
package com.raltania.tablo.model.pvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.common.base.Optional;
import com.raltania.common.utils.StringUtil;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.transformers.log;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryForeverWithBackoff;
import com.raltania.rx.transformers.switchMapOptional;
import com.raltania.rx.transformers.toOptional;
import com.raltania.tablo.analytics.Analytics;
import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.accountlink.AccountManager;
import com.raltania.tablo.model.api.APIKeys;
import com.raltania.tablo.model.api.RestAPIAuthenticator;
import com.raltania.tablo.model.api.internal.notifier.EventSourceNotifier;
import com.raltania.tablo.model.api.internal.storage.InMemoryStorage;
import com.raltania.tablo.model.api.wamp.WampClient;
import com.raltania.tablo.model.association.ASDiscoverer;
import com.raltania.tablo.model.association.ASResolver;
import com.raltania.tablo.model.client.Client;
import com.raltania.tablo.model.client.rest.RemoteRestClient;
import com.raltania.tablo.model.client.rest.RestClient;
import com.raltania.tablo.model.discovery.AccountLinkDiscoverer;
import com.raltania.tablo.model.discovery.AccountLinkResolver;
import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.AggregateDiscoverer;
import com.raltania.tablo.model.discovery.AggregateResolver;
import com.raltania.tablo.model.discovery.Discoverer;
import com.raltania.tablo.model.discovery.ReachabilityVerifier;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.discovery.Resolver;
import com.raltania.tablo.model.discovery.bongour.BongourDiscoverer;
import com.raltania.tablo.model.discovery.bongour.BongourResolver;
import com.raltania.tablo.model.discovery.cloud.CloudDiscoverer;
import com.raltania.tablo.model.discovery.cloud.CloudResolver;
import com.raltania.tablo.model.discovery.hardcoded.StaticDiscoverer;
import com.raltania.tablo.model.discovery.hardcoded.StaticResolver;
import com.raltania.tablo.model.discovery.local.LocalDiscoverer;
import com.raltania.tablo.model.discovery.local.LocalResolver;
import com.raltania.tablo.model.discovery.reconnect.ReconnectionResolver;
import com.raltania.tablo.model.exceptions.tablo.NoNetworkConnectionException;
import com.raltania.tablo.model.exceptions.tablo.NoTabloDiscoveredException;
import com.raltania.tablo.model.notifier.Notifier;
import com.raltania.tablo.model.pairing.PairingManager;
import com.raltania.tablo.model.preferences.PreferencesStore;
import com.raltania.tablo.model.preferences.PreferencesStoreFactory;
import com.raltania.tablo.model.preferences.SharedPreferencesFactory;
import com.raltania.tablo.model.preferences.SharedPreferencesStore;
import com.raltania.tablo.model.preferences.test.TestPreferencesFactory;
import com.raltania.tablo.model.storage.Storage;
import com.raltania.tablo.model.variants.ActivationBehaviour;
import com.raltania.tablo.model.variants.ResolutionBehaviour;
import com.raltania.tablo.model.variants.TabloVariant;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public final class TabloManager {

    private static final String TAG = "TabloManager";
    /**
     * Starts out holding absent, so every subscriber gets a value at once. The load result, each
     * activation and each deactivation are pushed here, and the save binding watches it.
     */
    private final BehaviorSubject<Optional<Tablo>> mActiveTabloSubject = BehaviorSubject.createDefault(Optional.absent());
    private final AccountManager mAccountManager;
    private final PairingManager mPairingManager;
    private final Configuration mManagerConfiguration;
    /**
     * A single thread makes preference writes and subject updates from commitActiveTablo and the
     * save binding run one after another, never overlapping.
     */
    private final ExecutorService mWriteExecutor = Executors.newSingleThreadExecutor();
    private final Scheduler mWriteScheduler = Schedulers.from(mWriteExecutor);

    private final PreferencesStoreFactory mPreferencesStoreFactory;

    /**
     * Holds both bindings made by load(). It is null before load() and after unload().
     */
    private CompositeDisposable mDisposable;

    private Context mContext;

    /**
     * Only the test constructors assign this.
     */
    private Tablo.Configuration mTestConfiguration;
    private static final String DEFAULT_PREFERENCES_KEY = "TabloManager";

    /**
     * The preference store built here is shared by the account manager, the pairing manager and
     * Configuration. The per-Tablo stores come from mPreferencesStoreFactory.
     */
    public TabloManager(Context context) {
        this.mContext = context;

        mPreferencesStoreFactory = new SharedPreferencesFactory(context);

        SharedPreferences sharedPreferences = context.getSharedPreferences(DEFAULT_PREFERENCES_KEY, Context.MODE_PRIVATE);
        final PreferencesStore preferencesStore = new SharedPreferencesStore(sharedPreferences);

        mAccountManager = new AccountManager(preferencesStore);
        mPairingManager = new PairingManager(context, preferencesStore);

        // Feeds the reconnection resolver from the saved last name, server ID and host. It throws
        // NoTabloDiscoveredException when no host was saved or the reads fail, so the resolver
        // sees an error rather than an empty result.
        ReconnectionResolver.PreviousTabloInfoProvider previousTabloProvider = new ReconnectionResolver.PreviousTabloInfoProvider() {
            @Override
            public Single<PreviousTabloInfo> readPreviousTabloInfo() {
                return Single.fromCallable(() -> {
                    Optional<PreviousTabloInfo> info =  readPreviousTabloInfoFromPreferences(preferencesStore);

                    if(!info.isPresent()) {
                        throw new NoTabloDiscoveredException();
                    }

                    return info.get();
                });
            }
        };


        // These are the defaults. Each matching resolution behaviour below replaces both; if none
        // matches, these aggregates stay.
        Discoverer discoverer = new AggregateDiscoverer(new BongourDiscoverer(), new ASDiscoverer(mPairingManager));
        Resolver resolver = new AggregateResolver(new ReconnectionResolver(previousTabloProvider), new BongourResolver(), new ASResolver(mPairingManager));

        Timber.d("[HDMIDEBUG] TabloManager()");

        final ResolutionBehaviour resolutionBehaviour = VariantConfig.getResolutionBehaviour();

        if (resolutionBehaviour.isStatic()) {
            Timber.d("[HDMIDEBUG] Init static resolution behaviour");

            // In static mode the address comes from the variant config, and discovery and
            // resolution both answer with that one entry.
            final AddressableTabloInfo tabloInfo = createTabloFor(resolutionBehaviour.cast());

            discoverer = new StaticDiscoverer(tabloInfo);
            resolver = new StaticResolver(tabloInfo);
        } else if (resolutionBehaviour.isLocalServer()) {
            Timber.d("[HDMIDEBUG] Init local server resolution behaviour");

            discoverer = new LocalDiscoverer();
            resolver = new LocalResolver();
        } else if (resolutionBehaviour.isStaticLookup()) {
            Timber.d("[HDMIDEBUG] Init static lookup resolution behaviour");

            // The target server ID from the variant config drives cloud discovery.
            final String name = resolutionBehaviour.<ResolutionBehaviour.StaticLookup>cast().getTargetServerID();

            discoverer = new CloudDiscoverer(name);
            resolver = new CloudResolver();
        } else if (resolutionBehaviour.isPinCodeLink()) {
            Timber.d("[HDMIDEBUG] Init pin code link resolution behaviour");

            discoverer = new AccountLinkDiscoverer(mAccountManager);
            resolver = new AccountLinkResolver(mAccountManager);
        }

        mManagerConfiguration = new Configuration(discoverer, resolver, preferencesStore);
    }

    /**
     * Used in tests: there is no Context, and per-Tablo stores come from TestPreferencesFactory.
     * The account and pairing managers share the given preferences store.
     */
    public TabloManager(final Discoverer discoverer, final Resolver resolver, final PreferencesStore preferencesStore, final Tablo.Configuration testConfiguration) {
        mPreferencesStoreFactory = new TestPreferencesFactory();

        mManagerConfiguration = new Configuration(discoverer, resolver, preferencesStore);
        mAccountManager = new AccountManager(mManagerConfiguration.getPreferences());
        mPairingManager = new PairingManager(mManagerConfiguration.getPreferences());
        mTestConfiguration = testConfiguration;
    }

    public TabloManager(final Configuration managerConfiguration, final Tablo.Configuration testConfiguration) {
        mPreferencesStoreFactory = new TestPreferencesFactory();

        mManagerConfiguration = managerConfiguration;
        mAccountManager = new AccountManager(mManagerConfiguration.getPreferences());
        mPairingManager = new PairingManager(mManagerConfiguration.getPreferences());
        mTestConfiguration = testConfiguration;
    }

    /**
     * Synchronized so two loads cannot build overlapping bindings. Calling unload() first means a
     * repeated load() drops the old subscriptions instead of stacking new ones. The returned
     * composite is the same one unload() disposes.
     */
    public synchronized Disposable load() {
        // To be safe "unload()" the manager first
        unload();

        mDisposable = new CompositeDisposable();
        // The init binding pushes the restored Tablo into the subject, and the save binding then
        // reacts to it like any other activation.
        mDisposable.add(bindInitActiveTablo());
        mDisposable.add(bindSaveTabloNameToPreferences());

        return mDisposable;
    }

    public void unload() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    public PairingManager getPairingManager() {
        return mPairingManager;
    }

    /**
     * Forwards every Optional that initialiseTablo emits into the subject. For a local server this
     * can come much later, after the reachability retries succeed.
     */
    private Disposable bindInitActiveTablo() {
        return initialiseTablo()
            .compose(new log<Optional<Tablo>>("initialiseTablo"))
            .subscribeWith(new safeDisposableObserver<Optional<Tablo>>() {
                @Override
                public void onNext(Optional<Tablo> tabloOptional) {
                    mActiveTabloSubject.onNext(tabloOptional);
                }
            });
    }

    /**
     * Persists the active tablo's name, server ID and host whenever they change and keeps analytics in sync.
     */
    private Disposable bindSaveTabloNameToPreferences() {
        // Handle case when tablo is de-activated
        return getActiveTablo()
            .doOnNext((activeTablo) -> {
                // Deactivation only clears the analytics identity here; the preference keys were
                // already cleared by commitActiveTablo(absent).
                if (!activeTablo.isPresent()) {
                    clearAnalytics();
                }
            })
            .compose(new switchMapOptional<>((tablo) -> {
                // For each present Tablo, this waits until its resolved type, name and host have
                // all emitted at least once, and then emits on any change. When a new Tablo
                // arrives it replaces the previous inner subscription, so a stale Tablo's updates
                // are not written.
                return Observable.combineLatest(
                    tablo.subscribeResolvedInfo().map(ResolvedTabloInfo::getType),
                    tablo.getName().distinctUntilChanged(),
                    tablo.subscribeHostAddress(),
                    (type, name, host) -> new UpdatedTabloHolder(tablo, type, name, host)
                );
            }))
            .observeOn(mWriteScheduler)
            .compose(new log<>("TabloManager.updateNameInPrefs"))
            .subscribeWith(new safeDisposableObserver<UpdatedTabloHolder>() {
                @Override
                public void onNext(UpdatedTabloHolder holder) {
                    String name = holder.getName();
                    TabloInfo updatedInfo;

                    Tablo tablo = holder.getTablo();

                    // The previous-info form includes the host. If building it throws, the
                    // known-info form with only name and server ID is saved instead, and
                    // writeActiveTabloInfo leaves LAST_HOST alone for it.
                    try {
                        updatedInfo = tablo.createPreviousInfo().updateName(name);
                    } catch (Exception exception) {
                        updatedInfo = tablo.createKnownInfo().updateName(name);
                    }

                    // This runs on mWriteScheduler because of the observeOn above, so it is
                    // serialized with commitActiveTablo.
                    writeActiveTabloInfo(Optional.of(updatedInfo));

                    // The board type is re-tracked here, which also covers Tablos whose resolved
                    // info was not ready when commitActiveTablo ran.
                    configureAnalyticsForTabloInfo(holder.getTabloType(), holder.getTablo().getServerID());
                }

                @Override
                public void onError(Throwable t) {
                    // The base observer handles the error first; the log entry then records which
                    // binding stopped.
                    super.onError(t);

                    Timber.e(t,"bindSaveTabloNameToPreferences(): error = " + t);
                }
            });
    }

    private void clearAnalytics() {
        Analytics.getInstance().clearUserID().untrackTabloBoardType();
    }

    private void configureAnalyticsForTabloInfo(final TabloType tabloType, final String serverID) {
        // The enum name is lowercased and then passed to StringUtil.capitalize before tracking.
        // The server ID doubles as the analytics user ID.
        Analytics.getInstance().setUserID(serverID).trackTabloBoardType(StringUtil.capitalize(tabloType.name().toLowerCase()));
    }

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    /**
     * Creates the initial active tablo according to the activation behaviour, restoring the
     * previously used tablo where that behaviour asks for it.
     */
    private Observable<Optional<Tablo>> initialiseTablo() {
        // Returned when no branch matches, or when a linked cloud server has no saved API keys.
        Optional<Tablo> activeTablo = Optional.absent();

        Timber.d("[HDMIDEBUG] initialiseTablo()");

        ActivationBehaviour activationBehaviour = VariantConfig.getActivationBehaviour();

        if (activationBehaviour.isPreviousTablo()) {
            Timber.d("[HDMIDEBUG] init tablo with previous tablo activation behaviour");

            // Rebuilds the Tablo from the saved last name and server ID with the default keys. It
            // is absent if those reads failed.
            Optional<Tablo> tablo = readPreviouslyActiveTablo(APIKeys.getDefault());

            if (tablo.isPresent())
                Timber.i("Activating previous active Tablo: " + tablo.get().getName() + " " + tablo.get().getServerID());

            return Observable.just(tablo);
        } else if (activationBehaviour.isStatic()) {
            Timber.d("[HDMIDEBUG] init tablo with static activation behaviour");

            final ActivationBehaviour.Static staticBehaviour = activationBehaviour.cast();
            // The server ID and name come from the variant config; any failure while building
            // gives absent rather than an error.
            final Optional<Tablo> tablo = createStaticTablo(staticBehaviour.getServerID(), staticBehaviour.getName(), APIKeys.getDefault());

            if (tablo.isPresent())
                Timber.i("Activating static Tablo: " + tablo.get().getName() + " " + tablo.get().getServerID());

            return Observable.just(tablo);
        } else if (activationBehaviour.isStaticLookup()) {
            Timber.d("[HDMIDEBUG] init tablo with static lookup activation behaviour");

            final ActivationBehaviour.StaticLookup tabloInfo = activationBehaviour.cast();

            // This overload passes an empty name, so the name is filled in later from the Tablo
            // itself.
            final Optional<Tablo> tablo = createStaticTablo(tabloInfo.getTargetServerID(), APIKeys.getDefault());

            if (tablo.isPresent())
                Timber.i("Activating static lookup Tablo: " + tablo.get().getNameValue() + " " + tablo.get().getServerID());

            return Observable.just(tablo);
        } else if(activationBehaviour.isLocalServer()) {
            Timber.d("[HDMIDEBUG] init tablo with local server activation behaviour");

            // The only asynchronous branch; the others emit once, at once.
            return restoreLocalTablo();

        } else if(activationBehaviour instanceof ActivationBehaviour.LinkedCloudServer) {

        // The keys were stored by activateCloudTablo. Without them the code falls through to the
        // absent default below.
        final APIKeys apiKeys = mAccountManager.readLinkedAPIKeys().orNull();

        if (apiKeys != null) {
            final Optional<Tablo> tablo = readPreviouslyActiveTablo(apiKeys);

            if (tablo.isPresent())
                Timber.i("initialiseTablo: Activating linked cloud server: " + tablo.get().getNameValue() + " " + tablo.get().getServerID());

            return Observable.just(tablo);
        }

    }

        return Observable.just(activeTablo);
    }

    private Observable<Optional<Tablo>> restoreLocalTablo() {
        Timber.d("[HDMIDEBUG] restoreLocalTablo()");

        // This cast assumes the activation behaviour is LocalServer, which holds because it is
        // only called from that branch.
        ActivationBehaviour.LocalServer local = VariantConfig.getActivationBehaviour().cast();

        Timber.d("[HDMIDEBUG] local = " + local);

        String host = local.getHostAddress();

        // Uses the fixed server ID and name shown here, with the configured host as the address.
        AddressableTabloInfo tabloInfo = new AddressableTabloInfo("LOCALTABLO", "Tablo", host);

        Timber.d("[HDMIDEBUG] tabloInfo = " + tabloInfo);

        // Retries the reachability check every 500 ms on the computation scheduler for as long as
        // it keeps failing. take(1) stops after the first success, which is turned into a Tablo
        // with the default keys and wrapped as present. Until then nothing is emitted, so the
        // subject keeps its earlier value.
        return ReachabilityVerifier.verify(tabloInfo)
            .compose(new retryForeverWithBackoff<ResolvedTabloInfo>(BackoffStrategy.fixed(500L), Schedulers.computation()))
            .compose(new log<ResolvedTabloInfo>("HDMIDEBUG.restoreLocalTablo.resolvedTabloInfoSource"))
            .take(1)
            .map((resolvedTabloInfo) -> {
                return createTabloFromInfo(resolvedTabloInfo, APIKeys.getDefault());
            })
            .compose(new toOptional<>())
            .compose(new log<>("HDMIDEBUG.restoreLocalTablo"));
    }

    public Observable<Optional<Tablo>> getActiveTablo() {
        // onErrorComplete means a subscriber would see completion instead of an error if the
        // subject ever failed.
        return mActiveTabloSubject.onErrorComplete();
    }

    /**
     * One new WampClient is shared by the local REST client and the remote client of this Tablo.
     * The resolver is the manager's, and the Tablo gets its own preference store keyed by its
     * server ID.
     */
    private Tablo createTabloFromInfo(TabloInfo tabloInfo, APIKeys apiKeys) {
        WampClient wampClient = new WampClient();
        Client client = newDefaultClient(mPairingManager, wampClient, apiKeys);
        Storage storage = newDefaultStorage(mContext);
        Notifier notifier = newDefaultNotifier(apiKeys);
        Client remoteClient = newDefaultRemoteClient(mPairingManager, wampClient);

        Tablo.Configuration tabloConfiguration = new Tablo.Configuration(client, storage, notifier, mPairingManager, remoteClient);
        return new Tablo(tabloInfo, apiKeys, mManagerConfiguration.getResolver(), tabloConfiguration, mPreferencesStoreFactory.createStore(tabloInfo.getServerID()));
    }


    private Optional<Tablo> readPreviouslyActiveTablo(final APIKeys apiKeys) {
        // Attempt to restore the previously activated Tablo
        Optional<KnownTabloInfo> previousTabloInfo = readKnownTabloInfoFromPreferences(mManagerConfiguration.getPreferences());

        if (previousTabloInfo.isPresent()) {
            return Optional.of(createTabloFromInfo(previousTabloInfo.get(), apiKeys));
        }

        return Optional.absent();
    }

    private Optional<Tablo> createStaticTablo(final String serverID, final APIKeys apiKeys) {
        return createStaticTablo(serverID, "", apiKeys);
    }

    /**
     * Any exception, from KnownTabloInfo or from building the Tablo, becomes absent.
     */
    private Optional<Tablo> createStaticTablo(final String serverID, final String tabloName, final APIKeys apiKeys) {
        try {
            KnownTabloInfo knownTabloInfo = new KnownTabloInfo(serverID, tabloName);

            return Optional.of(createTabloFromInfo(knownTabloInfo, apiKeys));
        } catch (Exception exception) {
            return Optional.absent();
        }
    }

    private Optional<Tablo> createLocalTablo(final APIKeys apiKeys) {
        // Builds a Tablo with the fixed server ID and name shown here and the given keys.
        KnownTabloInfo knownTabloInfo = new KnownTabloInfo("LOCALSERVER", "Tablo");

        return Optional.of(createTabloFromInfo(knownTabloInfo, apiKeys));
    }

    /**
     * Name and server ID are read first, so a failure in either read gives absent. A present
     * result also needs LAST_HOST; without it the result is absent even when the other two exist.
     */
    private Optional<PreviousTabloInfo> readPreviousTabloInfoFromPreferences(PreferencesStore preferencesStore) {
        try {
            String name = preferencesStore.readString(Preferences.LAST_NAME);
            String serverID = preferencesStore.readString(Preferences.LAST_SERVER_ID);

            if (preferencesStore.hasPreferences(Preferences.LAST_HOST)) {
                String lastHost = preferencesStore.readString(Preferences.LAST_HOST);

                return Optional.of(new PreviousTabloInfo(serverID, name, lastHost));
            }

            return Optional.absent();
        } catch (Exception exception) {
            return Optional.absent();
        }
    }


    /**
     * Unlike the previous-info read, this needs no host, so it succeeds whenever name and server
     * ID can be read.
     */
    private Optional<KnownTabloInfo> readKnownTabloInfoFromPreferences(PreferencesStore preferencesStore) {
        try {
            String name = preferencesStore.readString(Preferences.LAST_NAME);
            String serverID = preferencesStore.readString(Preferences.LAST_SERVER_ID);

            return Optional.of(new KnownTabloInfo(serverID, name));
        } catch (Exception exception) {
            return Optional.absent();
        }
    }

    /**
     * False until the flag is first written. A present write in writeActiveTabloInfo sets it, and
     * clearing the last keys does not reset it.
     */
    public Observable<Boolean> hasPreviouslyActiveTablo() {
        if (!mManagerConfiguration.getPreferences().hasPreferences(Preferences.HAS_PREVIOUSLY_DISCOVERED_TABLO)) {
            return Observable.just(false);
        }

        return Observable.just(mManagerConfiguration.getPreferences().readBoolean(Preferences.HAS_PREVIOUSLY_DISCOVERED_TABLO));
    }

    // "Last" active tablo info only supports one tablo type at a time

    private void writeActiveTabloInfo(Optional<? extends TabloInfo> tabloInfoOptional) {
        // An absent value removes all three last keys but not the discovered flag.
        if (!tabloInfoOptional.isPresent()) {
            mManagerConfiguration.getPreferences().removePreference(Preferences.LAST_NAME);
            mManagerConfiguration.getPreferences().removePreference(Preferences.LAST_SERVER_ID);
            mManagerConfiguration.getPreferences().removePreference(Preferences.LAST_HOST);
            return;
        }

        // Known info writes only name and server ID; LAST_HOST is left as it was.
        if (tabloInfoOptional.get() instanceof KnownTabloInfo) {
            KnownTabloInfo knownInfo = (KnownTabloInfo) tabloInfoOptional.get();

            mManagerConfiguration.getPreferences().writeString(Preferences.LAST_NAME, knownInfo.getName());
            mManagerConfiguration.getPreferences().writeString(Preferences.LAST_SERVER_ID, knownInfo.getServerID());
        } else if (tabloInfoOptional.get() instanceof PreviousTabloInfo) {
            PreviousTabloInfo previousStaticInfo = (PreviousTabloInfo) tabloInfoOptional.get();

            mManagerConfiguration.getPreferences().writeString(Preferences.LAST_NAME, previousStaticInfo.getName());
            mManagerConfiguration.getPreferences().writeString(Preferences.LAST_SERVER_ID, previousStaticInfo.getServerID());
            mManagerConfiguration.getPreferences().writeString(Preferences.LAST_HOST, previousStaticInfo.getPreviousHost());
        }

        // Set for any present info, including a subtype that matches neither branch above.
        mManagerConfiguration.getPreferences().writeBoolean(Preferences.HAS_PREVIOUSLY_DISCOVERED_TABLO, true);
    }

    /**
     * The network check is skipped for HDMI products. Discovery results are collected and sorted
     * by ResolvedTabloInfo's natural order, then emitted as one list when discovery completes.
     */
    public Observable<List<ResolvedTabloInfo>> scan() {
        if (!isNetworkAvailable() && !TabloVariant.currentVariant().isHDMIProduct()) {
            return Observable.error(new NoNetworkConnectionException());
        }

        return mManagerConfiguration.getDiscoverer().discoverAndVerify()
            .toSortedList()
            .toObservable();
    }

    /**
     * Emits whether a tablo is currently active. If the subject holds no value yet, emits
     * false until the subject emits.
     */
    public Observable<Boolean> hasActiveTablo() {
        final Observable<Boolean> hasActiveTablo = getActiveTablo()
            .map(Optional::isPresent);

        // getActiveTablo() shares the underlying behaviour subject.
        // Until it has a value, start with false and switch over once it emits.

        if (!this.mActiveTabloSubject.hasValue()) {
            // If the subject emits first, takeUntil drops this false. Otherwise it is followed by
            // the mapped live values from the subject.
            final Observable<Boolean> startLocalValue = Observable.just(false)
                .takeUntil(mActiveTabloSubject);

            return startLocalValue.concatWith(hasActiveTablo);
        }

        return hasActiveTablo;
    }

    /**
     * The Tablo and the close step are created when this is called, not when it is subscribed to.
     * The existing Tablo is read at call time. On subscribe, the steps run in order: close the old
     * Tablo, save the linked keys, commit and push the new one, then emit it.
     */
    public Observable<Tablo> activateCloudTablo(final TabloInfo tabloInfo, final APIKeys apiKeys) {
        Tablo tablo = createTabloFromInfo(tabloInfo, apiKeys);

        return closeExistingTablo()
            .doOnSubscribe(disposable -> {
                Timber.i("Activating Tablo: " + tabloInfo.getName());
            })
            .andThen(Completable.fromRunnable(() -> mAccountManager.commitLinkedAPIKeys(apiKeys)))
            .andThen(commitActiveTablo(Optional.of(tablo))).andThen(Observable.just(tablo));
    }

    /**
     * Same as the cloud version, but no linked API keys are saved.
     */
    public Observable<Tablo> activateTablo(TabloInfo tabloInfo, APIKeys apiKeys) {
        Tablo tablo = createTabloFromInfo(tabloInfo, apiKeys);

        return closeExistingTablo()
            .doOnSubscribe(disposable -> {
                Timber.i("Activating Tablo: " + tabloInfo.getName());
            })
            .andThen(commitActiveTablo(Optional.of(tablo))).andThen(Observable.just(tablo));
    }

    public Observable<Tablo> activateTablo(final TabloInfo tabloInfo) {
        return activateTablo(tabloInfo, APIKeys.getDefault());
    }

    /**
     * The order is: close, then commit absent, which clears the last keys and pushes absent so the
     * save binding clears analytics, then delete the linked keys.
     */
    public Completable deactivateTablo() {
        return closeExistingTablo()
            .doOnSubscribe(disposable -> {
                Timber.i("Deactivating Tablo");
            })
            .andThen(commitActiveTablo(Optional.absent()))
            .andThen(Completable.fromRunnable(() -> mAccountManager.deleteLinkedAPIKeys()));
    }

    /**
     * Runs on mWriteScheduler, like the save binding. It prefers the previous-info form with a
     * host and falls back to known info when building that throws.
     */
    private Completable commitActiveTablo(final Optional<Tablo> tabloOptional) {
        return Completable.fromRunnable(() -> {
            Optional<? extends TabloInfo> updatedInfo = Optional.absent();

            if(tabloOptional.isPresent()) {
                final Tablo tablo = tabloOptional.get();

                try {
                    updatedInfo = Optional.of(tablo.createPreviousInfo());
                } catch (Exception exception) {
                    updatedInfo = Optional.of(tablo.createKnownInfo());
                }

                // Set the Analytics User ID for THIS tablo device.
                Analytics.getInstance().setUserID(tablo.getServerID());

                // Track the board type for THIS tablo.
                if (tablo.getResolvedInfo().isPresent()) {
                    // The board type is tracked only if the Tablo is already resolved. Otherwise
                    // the save binding tracks it once resolved info emits.
                    final String boardType = StringUtil.capitalize(tablo.getResolvedInfo().get().getType().name().toLowerCase());
                    Analytics.getInstance().trackTabloBoardType(boardType);
                }
            }

            writeActiveTabloInfo(updatedInfo);
            // Pushed after the preferences are written, so observers that read preferences in
            // reaction see the new values.
            mActiveTabloSubject.onNext(tabloOptional);
        })
        .subscribeOn(mWriteScheduler);
    }

    private Completable closeExistingTablo() {
        // The subject was created with a default value, so this read always finds a value.
        Optional<Tablo> existingTablo = mActiveTabloSubject.getValue();

        if (existingTablo.isPresent()) {
            final TabloState tabloState = existingTablo.get().getStateValue();

            // Only open Tablos and those needing an update are closed; in any other state this
            // completes at once.
            if(tabloState.isOpen() || tabloState.isUpdateRequired()) {
                return existingTablo.get().close();
            }
        }

        return Completable.complete();
    }

    private static AddressableTabloInfo createTabloFor(final ResolutionBehaviour.Static existingTablo) {
        // Copies the static behaviour's server ID, name, host and API port into a fixed address.
        return new AddressableTabloInfo(existingTablo.getServerID(), existingTablo.getName(), existingTablo.getHost(), existingTablo.getApiPort(), false);
    }

    private static Client newDefaultClient(PairingManager pairingManager, WampClient wampClient, APIKeys apiKeys) {
        // Each client and notifier builds its own RestAPIAuthenticator from the same keys.
        return new RestClient(pairingManager, wampClient, new RestAPIAuthenticator(apiKeys));
    }

    private static Storage newDefaultStorage(Context context) {
        return new InMemoryStorage();
    }

    private static Notifier newDefaultNotifier(APIKeys apiKeys) {
        return new EventSourceNotifier(new RestAPIAuthenticator(apiKeys));
    }

    private static Client newDefaultRemoteClient(PairingManager pairingManager, WampClient wampClient) {
        return new RemoteRestClient(pairingManager, wampClient);
    }

    /**
     * Holds the discoverer, resolver and manager-level preferences chosen at construction; none of
     * them change afterwards.
     */
    private static final class Configuration {
        private final Discoverer mDiscoverer;
        private final Resolver mResolver;
        private final PreferencesStore mPreferences;

        public Configuration(Discoverer discoverer, Resolver resolver, PreferencesStore preferences) {
            mDiscoverer = discoverer;
            mResolver = resolver;
            mPreferences = preferences;
        }

        public Discoverer getDiscoverer() {
            return mDiscoverer;
        }

        public Resolver getResolver() {
            return mResolver;
        }

        public PreferencesStore getPreferences() {
            return mPreferences;
        }
    }

    /**
     * Keys in the manager-level store that record the last active Tablo and whether one was ever
     * saved.
     */
    private static final class Preferences {
        public static final String HAS_PREVIOUSLY_DISCOVERED_TABLO = "TabloManager.HasPreviouslyDiscoveredTablo";
        public static final String LAST_NAME = "TabloManager.LastName";
        public static final String LAST_SERVER_ID = "TabloManager.LastServerID";
        public static final String LAST_HOST = "TabloManager.LastHost";
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A connection that is still connecting also counts as available; with no active network
        // the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public Observable<Boolean> getNetworkState() {
        // A snapshot taken at call time: one value, then completion, with no later network
        // changes.
        return Observable.just(isNetworkAvailable());
    }
}
