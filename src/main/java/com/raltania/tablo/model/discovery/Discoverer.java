package com.raltania.tablo.model.discovery;

import com.raltania.tablo.model.exceptions.tablo.NoTabloDiscoveredException;

import io.reactivex.rxjava3.core.Observable;

import timber.log.Timber;

/**
 * An abstract class that discovers Tablo devices on the Internet or LAN. Once a Tablo server is
 * discovered, it is verified by hitting each server's {@code /server/info} endpoint. If the endpoint
 * responds, then the discovered server is emitted to subscribers.
 */
public abstract class Discoverer {

    /**
     * Addresses that fail verification are logged and dropped; the same Tablo found by several
     * routes is emitted once, keyed by the verified server ID.
     */
    public Observable<ResolvedTabloInfo> discoverAndVerify() {
        return discover()
                .flatMap(addressableTab -> ReachabilityVerifier.verify(addressableTab)
                        .doOnError(error -> Timber.e(error, "discoverAndVerify(): Failed to verify %s (%s). Error = %s",
                                addressableTab.getServerID(), addressableTab.getName(), error))
                        .onErrorComplete())
                .distinct(ResolvedTabloInfo::getServerID)
                .switchIfEmpty(Observable.error(new NoTabloDiscoveredException()));
    }

    protected abstract Observable<AddressableTabloInfo> discover();
}
