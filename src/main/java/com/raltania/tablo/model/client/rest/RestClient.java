/*
 * Opens REST sessions to a Tablo and, where the remote-connect feature is enabled, makes sure the
 * app is paired over WAMP and has synced before a session is emitted. A local-server build skips
 * both steps. Otherwise the stored pairing info decides the path: an unpaired device is paired
 * first, the session is built next, and every session then waits for a WAMP connect, sync and
 * close. Pairing and sync log their failures and complete instead of erroring, so a failure in
 * either does not stop the session from being emitted. Pairing results are shared through the
 * PairingManager, which both writes them and reads them back.
 */
package com.raltania.tablo.model.client.rest;

import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.api.APIAuthenticator;
import com.raltania.tablo.model.api.wamp.WampAPI;
import com.raltania.tablo.model.api.wamp.WampClient;
import com.raltania.tablo.model.api.wamp.WampSession;
import com.raltania.tablo.model.api.wamp.responses.WampRegistrationInfo;
import com.raltania.tablo.model.client.Client;
import com.raltania.tablo.model.client.ClientSession;
import com.raltania.tablo.model.config.ClientFeature;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.pairing.PairingManager;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

import java.net.URL;

import timber.log.Timber;

public final class RestClient implements Client {

    /**
     * Returned by getMaxBatchSize.
     */
    static final int MAX_BATCH_SIZE = 10;

    private final PairingManager mPairingManager;
    private final WampClient mWampClient;
    private final APIAuthenticator mAuthenticator;

    public RestClient(PairingManager pairingManager, WampClient wampClient, APIAuthenticator apiAuthenticator) {
        mPairingManager = pairingManager;
        mWampClient = wampClient;
        mAuthenticator = apiAuthenticator;
    }

    @Override
    public Observable<ClientSession> open(final String tabloId, final URL baseUrl) {
        // A local server needs no pairing or sync, so the session is emitted at once.
        if (VariantConfig.getServerBehaviour().isLocalServer()) {
            return Observable.just(new RestSession(baseUrl, mAuthenticator));
        }
        // The concatMap at the end holds back each session until the expiry sync completes, so
        // subscribers see a session only after sync has run or failed quietly.
        return mPairingManager
                .readPairingInfoForTabloAsync(tabloId)
                .flatMapObservable(pairingInfo -> {
                    Observable<ClientSession> o = Observable.just(new RestSession(baseUrl, mAuthenticator));
                    if (pairingInfo instanceof PairingManager.PairingInfo.NotPaired) {
                        // ignoreElements drops the registration info, cast only re-types the empty
                        // stream, and concatWith emits the session after pairing completes;
                        // because pairing turns errors into completion, a failed pairing still
                        // yields the session.
                        return performWampPairing(tabloId, baseUrl)
                                .ignoreElements().toObservable()
                                .cast(ClientSession.class)
                                .concatWith(o);
                    } else {
                        return o;
                    }
                })
                .concatMap(clientSession -> performSyncToUpdateClientExpiry(tabloId, baseUrl).andThen(Observable.just(clientSession)));
    }

    /**
     * Connects as a local guest, registers the client and closes, in that order; each registration
     * emitted is saved as a WampPaired record for the tablo. When the feature check fails, or any
     * step errors, the stream completes without emitting.
     */
    private Observable<WampRegistrationInfo> performWampPairing(final String tabloId, URL baseUrl) {

        // The feature is checked against ServerVersion.createPastVersion(), not a version read
        // from this server.
        if (!ClientFeature.REMOTE_CONNECT_VIA_WAMP.isEnabledForServerVersion(ServerVersion.createPastVersion())) {
            return Observable.empty();
        }

        Observable<WampSession> wampSession = mWampClient.createSession(baseUrl.getHost(), baseUrl.getPort());
        WampAPI api = new WampAPI(wampSession);

        // concat subscribes to each step only after the previous one completes; only
        // registerClient emits items, the connect and close steps contribute completion alone.
        return Observable.concat(
                api.connectAsLocalGuest(tabloId)
                        .toObservable().ignoreElements().toObservable()
                        .cast(WampRegistrationInfo.class),
                api.registerClient().toObservable(),
                api.close()
                        .toObservable().cast(WampRegistrationInfo.class)
        )
                .doOnNext(r -> {
                    PairingManager.PairingInfo.WampPaired newPairing = new PairingManager.PairingInfo.WampPaired(
                            tabloId,
                            r.getClientID(),
                            r.getClientKey(),
                            r.getDeviceKey()
                    );
                    // Saved before close runs, so a later close failure does not lose the pairing.
                    mPairingManager.savePairingInfoForTablo(newPairing);
                })
                .doOnError(e -> Timber.e(e, "performWampPairing(): Pairing failed. Error = " + e))
                .onErrorComplete();
    }

    /**
     * Connects locally with the stored client ID, then syncs, then closes, all on one WAMP
     * session. Each step logs and swallows its own error so the later steps still run, and the
     * whole Completable always completes.
     */
    private Completable performSyncToUpdateClientExpiry(final String tabloId, URL baseUrl) {

        // With the feature off no WAMP session is created.
        if (!ClientFeature.REMOTE_CONNECT_VIA_WAMP.isEnabledForServerVersion(ServerVersion.createPastVersion())) {
            return Completable.complete();
        }

        Observable<WampSession> wampSession = mWampClient.createSession(baseUrl.getHost(), baseUrl.getPort());
        WampAPI api = new WampAPI(wampSession);
        return Completable.concatArray(
                mPairingManager
                        .readPairingInfoForTabloAsync(tabloId)
                        .flatMapCompletable(pairingInfo -> {
                            // Without WAMP pairing the connect step is skipped, but sync and close
                            // below still run.
                            if (!(pairingInfo instanceof PairingManager.PairingInfo.WampPaired)) {
                                Timber.w("performSyncToUpdateClientExpiry(): No pairing info for " + tabloId + ", can't perform sync");
                                return Completable.complete();
                            }

                            return ((api.connectLocal(tabloId, ((PairingManager.PairingInfo.WampPaired) pairingInfo).getClientID())
                                    .ignoreElement()
                                    .onErrorResumeNext(e -> {
                                                // The server no longer knows this client: the stored
                                                // pairing is deleted, the device is paired again,
                                                // and connect is retried with the new client ID on
                                                // the same api. If re-pairing emits nothing,
                                                // flatMapCompletable completes without connecting.
                                                if (e instanceof WampAPI.UnknownClientError) {
                                                    Timber.w("Received unknownClient error. Deleting pairing data: " + pairingInfo);
                                                    return mPairingManager.deletePairingInfoAsync(pairingInfo)
                                                            .andThen(performWampPairing(tabloId, baseUrl)
                                                                    .flatMapCompletable(wampRegistrationInfo -> {
                                                                        return api.connectLocal(tabloId, wampRegistrationInfo.getClientID()).ignoreElement();
                                                                    })
                                                            );


                                                } else {
                                                    // Any other connect error reaches the doOnError
                                                    // below, is logged, and is then swallowed.
                                                    return Completable.error(e);
                                                }
                                            }
                                    )));
                        })
                        .doOnError(e -> Timber.e(e, "performSyncToUpdateClientExpiry(): Connect local failed. Error = " + e))
                        .onErrorComplete(),
                api.sync()
                        .doOnError(e -> Timber.e(e, "performSyncToUpdateClientExpiry(): Sync failed. Error = " + e))
                        .onErrorComplete(),
                api.close()
                        .doOnError(e -> Timber.e(e, "performSyncToUpdateClientExpiry(): Disconnect failed. Error = " + e))
                        .onErrorComplete()
        )
                .doOnError(e -> Timber.e(e, "performSyncToUpdateClientExpiry(): Process failed. Error = " + e))
                .onErrorComplete();
    }

    @Override
    public int getMaxBatchSize() {
        return MAX_BATCH_SIZE;
    }

    /**
     * Unchecked exception carrying the standard RuntimeException constructors.
     */
    public static final class PairingFailedException extends RuntimeException {

        public PairingFailedException() {
            super();
        }

        public PairingFailedException(String message) {
            super(message);
        }

        public PairingFailedException(String message, Throwable cause) {
            super(message, cause);
        }

        public PairingFailedException(Throwable cause) {
            super(cause);
        }

        public PairingFailedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }

    }


}
