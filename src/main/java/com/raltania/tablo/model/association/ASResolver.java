/*
 * Resolves a server ID to an AddressableTabloInfo by first reading the stored pairing info and
 * then taking one of two paths. Unpaired servers are looked up only in the network info list from
 * ASClient. WAMP-paired servers also fetch SID info, so that a server missing from the local list
 * can still be reached through its remote URI when it is authorized and remote connection is
 * available. An empty result from either path is turned into a FailedToResolveException.
 */
package com.raltania.tablo.model.association;

import com.raltania.common.Pair;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.association.SIDInfoResponse.Server;
import com.raltania.tablo.model.config.ClientFeature;
import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.Resolver;
import com.raltania.tablo.model.exceptions.tablo.FailedToResolveException;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.pairing.PairingManager;
import com.raltania.tablo.model.pairing.PairingManager.PairingInfo.WampPaired;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import timber.log.Timber;

public final class ASResolver extends Resolver {

    private static final String TAG = "ASResolver";

    private final PairingManager mPairingManager;

    public ASResolver(final PairingManager pairingManager) {
        mPairingManager = pairingManager;
    }

    @Override
    protected Observable<AddressableTabloInfo> resolve(final String serverID) {
        // If the chosen path completes without emitting, switchIfEmpty turns that into a
        // FailedToResolveException naming the server ID, and each resolved item is logged.
        return mPairingManager.readPairingInfoForTabloAsync(serverID)
                .toObservable()
                .switchMap(pairingInfo -> {
                    // The paired path runs only when REMOTE_CONNECT_VIA_WAMP is enabled for the
                    // version from ServerVersion.createPastVersion() and the pairing info is
                    // WampPaired; any other pairing state uses the network list lookup.
                    if (ClientFeature.REMOTE_CONNECT_VIA_WAMP
                            .isEnabledForServerVersion(ServerVersion.createPastVersion())
                            && pairingInfo instanceof WampPaired) {
                        return resolvePaired((WampPaired) pairingInfo);
                    }
                    return resolveNotPaired(serverID);
                })
                .switchIfEmpty(Observable.error(new FailedToResolveException(serverID)))
                .doOnNext(info -> Timber.d("Resolved: " + serverID));
    }

    private Observable<AddressableTabloInfo> resolveNotPaired(final String serverID) {
        // Request errors are logged and then swallowed by onErrorComplete, so a failed request and
        // an unlisted server ID both end as an empty stream, which resolve reports as
        // FailedToResolveException. Only servers whose ID equals serverID pass the filter.
        return ASClient.requestNetworkInfo()
                .flatMapObservable(info -> Observable.fromIterable(info.getServers()))
                .doOnError(error -> Timber.e(error, "resolve() error = " + error))
                .onErrorComplete()
                .map(AddressableTabloInfo::new)
                .filter(info -> info.getServerID().equals(serverID));
    }

    private Observable<AddressableTabloInfo> resolvePaired(final WampPaired wampPaired) {
        // Single.zip fails as a whole if either request fails, and unlike the unpaired path, this
        // error reaches the subscriber of resolve.
        final Single<Pair<ASNetworkInfo, SIDInfoResponse.Server>> infoAndSIDInfo =
                Single.zip(
                        ASClient.requestNetworkInfo(),
                        ASClient.requestSIDInfo(wampPaired.getServerID(), wampPaired.getDeviceKey()),
                        Pair::new);

        return infoAndSIDInfo
                .toObservable()
                .flatMap(infoAndSIDInfoPair -> {
                    final ASNetworkInfo info = infoAndSIDInfoPair.getFirst();
                    final SIDInfoResponse.Server sidInfo = infoAndSIDInfoPair.getSecond();

                    // Check if the server is on the local network.
                    final ASNetworkInfo.Device device = ListUtil.find(info.getServers(), d -> d.getServerID().equals(wampPaired.getServerID()));
                    // A local match is returned even if the SID info says the server is not
                    // authorized.
                    if (device != null) {
                        final AddressableTabloInfo addressableTablo = new AddressableTabloInfo(device);
                        return Observable.just(addressableTablo);
                    }

                    // Check if not authorized.
                    if (!(sidInfo instanceof Server.Authorized)) {
                        return Observable.empty();
                    }

                    // Check if the remote connection info is available.
                    final Server.Authorized authorized = (Server.Authorized) sidInfo;
                    final Server.Details details = authorized.getDetails();

                    // A remote address needs both an Authorized SID response and an Available
                    // remote connect state; missing either gives an empty stream, which resolve
                    // turns into FailedToResolveException.
                    if (!(details.getRemoteConnectState() instanceof Server.RemoteConnectState.Available)) {
                        return Observable.empty();
                    }
                    final Server.RemoteConnectState.Available remoteConnectState =
                            (Server.RemoteConnectState.Available) details.getRemoteConnectState();
                    // Host and port come from the remote URI and the media port from the remote
                    // connect state; the two boolean flags are passed as false and true for this
                    // remotely built entry.
                    final AddressableTabloInfo addressableTablo =
                            new AddressableTabloInfo(
                                    authorized.getServerID(),
                                    details.getServerName(),
                                    remoteConnectState.getUri().getHost(),
                                    remoteConnectState.getUri().getPort(),
                                    remoteConnectState.getWampMediaPort(),
                                    false,
                                    true);
                    return Observable.just(addressableTablo);
                });
    }
}
