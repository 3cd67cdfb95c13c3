/*
 * Opens a session to a resolved server through an APIMediator, fetches ten server resources as one
 * snapshot, and exposes each resource as an observable that replays its latest value. open drives
 * the flow. Each mediator it receives is switched into subscribeServerDetails, whose combineLatest
 * builds a Details once every request has produced a value. bindObservations then feeds later
 * mediator updates into that Details' subjects. If the fetch fails, the mediator is closed before
 * the error reaches the caller, with APIException wrapped as UnderlyingAPIException on the way.
 */
package com.raltania.tablo.model.pvr;

import com.google.common.collect.Lists;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.transformers.log;
import com.raltania.rx.transformers.logCompletable;
import com.raltania.tablo.model.api.APIMediator;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.exceptions.api.APIException;
import com.raltania.tablo.model.exceptions.tablo.UnderlyingAPIException;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.server.GuideState;
import com.raltania.tablo.model.objects.server.HardDriveInfo;
import com.raltania.tablo.model.objects.server.LocationInfo;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerUpdateInfo;
import com.raltania.tablo.model.objects.server.ServerUpdateInfoOld;
import com.raltania.tablo.model.objects.server.SettingsInfo;
import com.raltania.tablo.model.objects.server.TunerInfo;
import com.raltania.tablo.model.objects.server.capabilities.ServerCapabilities;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * The constructor is private and is called only from open, so every session holds a mediator whose
 * initial resource fetch produced a full Details.
 */
public final class TabloSession {

    private final ResolvedTabloInfo mResolvedInfo;

    private final APIMediator mMediator;

    /**
     * Per-resource subjects seeded with the first fetched values; the resource getters below hand
     * these subjects straight to callers.
     */
    private final TabloSession.Details mDetails;

    private TabloSession(ResolvedTabloInfo resolvedInfo, APIMediator mediator, TabloSession.Details details) {
        mResolvedInfo = resolvedInfo;
        mMediator = mediator;
        mDetails = details;
    }

    public ResolvedTabloInfo getResolvedInfo() {
        return mResolvedInfo;
    }

    public Completable close() {
        return mMediator.close();
    }

    public Observable<Boolean> isConnected() {
        return mMediator.isConnected();
    }

    /**
     * Each resource getter returns a BehaviorSubject, so a new subscriber receives the current
     * value at once and then any later relayed updates.
     */
    public Observable<ServerInfo> getServerInfo() {
        return mDetails.getServerInfo();
    }

    public Observable<TunerInfo> getTunerInfo() {
        return mDetails.getTunerInfo();
    }

    public Observable<HardDriveInfo> getHardDriveInfo() {
        return mDetails.getHardDriveInfo();
    }

    public Observable<LocationInfo> getLocationInfo() {
        return mDetails.getLocationInfo();
    }

    public Observable<AccountInfo> getAccountInfo() {
        return mDetails.getAccountInfo();
    }

    public Observable<SettingsInfo> getSettingsInfo() {
        return mDetails.getSettingsInfo();
    }

    public Observable<GuideState> getGuideState() {
        return mDetails.getGuideState();
    }

    @Deprecated
    public Observable<ServerUpdateInfoOld> getServerUpdateInfoOld() {
        // Reads the same SERVER_UPDATE_INFO path as getServerUpdateInfo, but parsed into the older
        // model class.
        return mDetails.getServerUpdateInfoOld();
    }

    public Observable<ServerUpdateInfo> getServerUpdateInfo() {
        return mDetails.getServerUpdateInfo();
    }

    public Observable<ServerCapabilities> getServerCapabilities() {
        return mDetails.getServerCapabilities();
    }

    public APIMediator getMediator() {
        return mMediator;
    }

    public static Observable<TabloSession> open(Tablo.Configuration configuration, ResolvedTabloInfo resolvedInfo) {
        // switchMap means each new mediator emission drops the detail fetch still running for the
        // previous mediator and starts a new fetch against the new one.
        return APIMediator.open(configuration, resolvedInfo)
                .compose(new log<>("TabloSession.open_APIMediator.open"))
                .switchMap(mediator -> {
                    // The error branch closes the mediator first and only then re-emits the error,
                    // so a failed fetch does not leave the mediator open when the failure reaches
                    // the caller.
                    return subscribeServerDetails(mediator)
                            .compose(new log<>("TabloSession.open_subscribeServerDetails"))
                            .onErrorResumeNext(e -> {
                                // Close the mediator before propagating the failure
                                return mediator.close()
                                        .compose(new logCompletable("TabloSession.open_mediator.close"))
                                        .andThen(Observable.error(e));
                            }).map(details -> {
                                // The pair carries both values past this point, because the outer
                                // map only sees one emitted value and the session constructor
                                // needs both the mediator and the details.
                                return new TabloSession.DetailMediatorPair(details, mediator);
                            });
                }).map(pair -> {
                    return new TabloSession(resolvedInfo, pair.getMediator(), pair.getDetails());
                });
    }

    private static Observable<TabloSession.Details> subscribeServerDetails(APIMediator mediator) {
        // combineLatest calls the combiner only after all ten sources have emitted at least once,
        // and again on each later emission from any source, building a new Details each time. The
        // list order fixes the results indices read below, so adding or reordering a request means
        // updating those indices. SERVER_UPDATE_INFO is requested twice, once for each model
        // class. The raw Iterable casts let the Observable array fit combineLatest's Iterable of
        // ObservableSource parameter.
        return Observable.combineLatest((Iterable<ObservableSource<?>>) (Iterable) Lists.newArrayList(new Observable[]{mediator.requestResource(ResourcePath.SERVER_INFO, ServerInfo.class), mediator.requestResource(ResourcePath.SERVER_CAPABILITIES, ServerCapabilities.class), mediator.requestResource(ResourcePath.SERVER_UPDATE_INFO, ServerUpdateInfoOld.class), mediator.requestResource(ResourcePath.SERVER_UPDATE_INFO, ServerUpdateInfo.class), requestAccountInfo(mediator), mediator.requestResource(ResourcePath.GUIDE_STATE, GuideState.class), mediator.requestResource(ResourcePath.LOCATION_INFO, LocationInfo.class), mediator.requestResource(ResourcePath.TUNER_INFO, TunerInfo.class), mediator.requestResource(ResourcePath.HARD_DRIVE_INFO, HardDriveInfo.class), mediator.requestResource(ResourcePath.SETTINGS_INFO, SettingsInfo.class)}), (results) -> {
            // Indices follow the request order above; for example, results[3] is the second
            // SERVER_UPDATE_INFO request, parsed as ServerUpdateInfo, and results[4] comes from
            // requestAccountInfo.
            ServerInfo serverInfo = (ServerInfo) results[0];
            ServerCapabilities serverCapabilities = (ServerCapabilities) results[1];
            ServerUpdateInfoOld serverUpdateInfoOld = (ServerUpdateInfoOld) results[2];
            ServerUpdateInfo serverUpdateInfo = (ServerUpdateInfo) results[3];
            AccountInfo accountInfo = (AccountInfo) results[4];
            GuideState guideState = (GuideState) results[5];
            LocationInfo locationInfo = (LocationInfo) results[6];
            TunerInfo tunerInfo = (TunerInfo) results[7];
            HardDriveInfo hardDriveInfo = (HardDriveInfo) results[8];
            SettingsInfo settingsInfo = (SettingsInfo) results[9];
            // The constructor's parameter order differs from the results order, so arguments are
            // matched by name rather than by index.
            return new TabloSession.Details(serverInfo, tunerInfo, hardDriveInfo, settingsInfo, locationInfo, accountInfo, guideState, serverUpdateInfoOld, serverUpdateInfo, serverCapabilities);
        }).map((d) -> {
            // Relaying starts before the Details reaches open, so the subjects already follow the
            // mediator when the session is built; each repeated combineLatest emission creates and
            // binds a fresh Details.
            d.bindObservations(mediator);
            return d;
        }).onErrorResumeNext((e) -> {
            // Only APIException is wrapped, into UnderlyingAPIException; every other error passes
            // through unchanged.
            if (e instanceof APIException) {
                APIException apiException = (APIException) e;
                return Observable.error(new UnderlyingAPIException(apiException));
            } else {
                return Observable.error(e);
            }
        });
    }

    /**
     * Used for the initial snapshot in subscribeServerDetails, while observeAccountInfo is used
     * for later updates in bindObservations.
     */
    private static Observable<AccountInfo> requestAccountInfo(APIMediator mediator) {
        return mediator.requestResource(ResourcePath.ACCOUNT_INFO, AccountInfo.class);
    }

    private static Observable<AccountInfo> observeAccountInfo(APIMediator mediator) {
        return mediator.observeResource(ResourcePath.ACCOUNT_INFO, AccountInfo.class);
    }

    /**
     * Private carrier that moves the fetched details and their mediator together from the inner
     * stream to the session constructor.
     */
    private static final class DetailMediatorPair {

        private final TabloSession.Details mDetails;

        private final APIMediator mMediator;

        public DetailMediatorPair(TabloSession.Details details, APIMediator mediator) {
            mDetails = details;
            mMediator = mediator;
        }

        public TabloSession.Details getDetails() {
            return mDetails;
        }

        public APIMediator getMediator() {
            return mMediator;
        }
    }

    /**
     * Every subject is seeded with createDefault, which in RxJava 3 rejects null, so all ten
     * snapshot values must be non-null.
     */
    private static final class Details {

        private final BehaviorSubject<ServerInfo> mServerInfo;
        private final BehaviorSubject<TunerInfo> mTunerInfo;
        private final BehaviorSubject<HardDriveInfo> mHardDriveInfo;
        private final BehaviorSubject<SettingsInfo> mSettingsInfo;
        private final BehaviorSubject<GuideState> mGuideState;
        private final BehaviorSubject<ServerUpdateInfoOld> mServerUpdateInfoOld;
        private final BehaviorSubject<ServerUpdateInfo> mServerUpdateInfo;
        private final BehaviorSubject<ServerCapabilities> mServerCapabilities;
        private final BehaviorSubject<LocationInfo> mLocationInfo;
        private final BehaviorSubject<AccountInfo> mAccountInfo;

        private Details(ServerInfo serverInfo, TunerInfo tunerInfo, HardDriveInfo hardDriveInfo, SettingsInfo settingsInfo, LocationInfo locationInfo, AccountInfo accountInfo, GuideState guideState, ServerUpdateInfoOld serverUpdateInfoOld, ServerUpdateInfo serverUpdateInfo, ServerCapabilities serverCapabilities) {
            mServerInfo = BehaviorSubject.createDefault(serverInfo);
            mTunerInfo = BehaviorSubject.createDefault(tunerInfo);
            mHardDriveInfo = BehaviorSubject.createDefault(hardDriveInfo);
            mSettingsInfo = BehaviorSubject.createDefault(settingsInfo);
            mGuideState = BehaviorSubject.createDefault(guideState);
            mServerUpdateInfoOld = BehaviorSubject.createDefault(serverUpdateInfoOld);
            mServerUpdateInfo = BehaviorSubject.createDefault(serverUpdateInfo);
            mServerCapabilities = BehaviorSubject.createDefault(serverCapabilities);
            mLocationInfo = BehaviorSubject.createDefault(locationInfo);
            mAccountInfo = BehaviorSubject.createDefault(accountInfo);
        }

        public Observable<ServerInfo> getServerInfo() {
            return mServerInfo;
        }

        public Observable<TunerInfo> getTunerInfo() {
            return mTunerInfo;
        }

        public Observable<HardDriveInfo> getHardDriveInfo() {
            return mHardDriveInfo;
        }

        public Observable<SettingsInfo> getSettingsInfo() {
            return mSettingsInfo;
        }

        public Observable<GuideState> getGuideState() {
            return mGuideState;
        }

        public Observable<ServerUpdateInfoOld> getServerUpdateInfoOld() {
            return mServerUpdateInfoOld;
        }

        public BehaviorSubject<ServerUpdateInfo> getServerUpdateInfo() {
            return mServerUpdateInfo;
        }

        public Observable<ServerCapabilities> getServerCapabilities() {
            return mServerCapabilities;
        }

        public Observable<LocationInfo> getLocationInfo() {
            return mLocationInfo;
        }

        public Observable<AccountInfo> getAccountInfo() {
            return mAccountInfo;
        }

        // Relays later resource updates from the mediator into the subjects
        public Disposable bindObservations(APIMediator mediator) {
            // Nine relays are registered and mServerCapabilities has none, so capabilities keep
            // their snapshot value for the life of this Details. Disposing the returned
            // CompositeDisposable stops all nine relays at once.
            CompositeDisposable bindings = new CompositeDisposable();
            bindings.addAll(
                    ObservableExtensionsKt.relayValues(mediator.observeResource(ResourcePath.SERVER_INFO, ServerInfo.class), mServerInfo),
                    ObservableExtensionsKt.relayValues(mediator.observeResource(ResourcePath.TUNER_INFO, TunerInfo.class), mTunerInfo),
                    ObservableExtensionsKt.relayValues(mediator.observeResource(ResourcePath.HARD_DRIVE_INFO, HardDriveInfo.class), mHardDriveInfo),
                    ObservableExtensionsKt.relayValues(mediator.observeResource(ResourcePath.SETTINGS_INFO, SettingsInfo.class), mSettingsInfo),
                    ObservableExtensionsKt.relayValues(mediator.observeResource(ResourcePath.GUIDE_STATE, GuideState.class), mGuideState),
                    ObservableExtensionsKt.relayValues(mediator.observeResource(ResourcePath.SERVER_UPDATE_INFO, ServerUpdateInfoOld.class), mServerUpdateInfoOld),
                    ObservableExtensionsKt.relayValues(mediator.observeResource(ResourcePath.SERVER_UPDATE_INFO, ServerUpdateInfo.class), mServerUpdateInfo),
                    ObservableExtensionsKt.relayValues(mediator.observeResource(ResourcePath.LOCATION_INFO, LocationInfo.class), mLocationInfo),
                    ObservableExtensionsKt.relayValues(TabloSession.observeAccountInfo(mediator), mAccountInfo)
            );
            return bindings;
        }
    }
}
