/*
 * Resolves a name or IP to candidate addresses, verifies each, and emits one ResolvedTabloInfo per
 * server.
 */
package com.raltania.tablo.model.discovery;

import com.raltania.tablo.model.exceptions.tablo.NoTabloDiscoveredException;

import io.reactivex.rxjava3.core.Observable;

import timber.log.Timber;

/**
 * An abstract class that resolves Tablo addresses to {@link AddressableTabloInfo}
 */
public abstract class Resolver {

    public Observable<ResolvedTabloInfo> resolveAndVerify(String tabloNameOrIP) {
        // Unreachable candidates are logged and dropped; distinct keeps the first verified result
        // per server ID, so two addresses of one Tablo yield one entry, and having no verified
        // result ends in NoTabloDiscoveredException.
        return resolve(tabloNameOrIP)
                .flatMap(addressableTab -> ReachabilityVerifier.verify(addressableTab)
                        .doOnError(error -> Timber.w("resolveAndVerify(): Tablo is not reachable = %s", addressableTab))
                        .onErrorComplete())
                .distinct(ResolvedTabloInfo::getServerID)
                .switchIfEmpty(Observable.error(new NoTabloDiscoveredException()));
    }

    protected abstract Observable<AddressableTabloInfo> resolve(String tabloNameOrIP);
}
