package com.raltania.tablo.model.discovery.reconnect;

import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.ReachabilityVerifier;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.discovery.Resolver;
import com.raltania.tablo.model.exceptions.tablo.FailedToResolveException;
import com.raltania.tablo.model.pvr.PreviousTabloInfo;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import timber.log.Timber;

/**
 * A {@link Resolver} which attempts to resolve a Tablo using previously used connection
 * info.
 */
public final class ReconnectionResolver extends Resolver {
    /**
     * Supplies the last-known Tablo details used to try a reconnect.
     */
    public interface PreviousTabloInfoProvider {
        Single<PreviousTabloInfo> readPreviousTabloInfo();
    }

    private final PreviousTabloInfoProvider mTabloInfoProvider;

    public ReconnectionResolver(PreviousTabloInfoProvider tabloInfoProvider) {
        mTabloInfoProvider = tabloInfoProvider;
    }

    private static AddressableTabloInfo createAddressableTabloInfoFrom(PreviousTabloInfo previousTabloInfo) {
        return new AddressableTabloInfo(previousTabloInfo.getServerID(),
                previousTabloInfo.getName(),
                previousTabloInfo.getPreviousHost());
    }

    @Override
    public Observable<AddressableTabloInfo> resolve(final String serverID) {
        // Errors from reading the previous info are swallowed by the later onErrorComplete and
        // become FailedToResolveException.
        return mTabloInfoProvider.readPreviousTabloInfo()
                .flatMap(previousTabloInfo-> Single.just(createAddressableTabloInfoFrom(previousTabloInfo)))

                // Test all interfaces to see if the Tablo is reachable.
                .flatMapObservable(previousTabloInfo -> ReachabilityVerifier.verify(previousTabloInfo)
                        .take(1)
                        .map(ResolvedTabloInfo::getAddressableInfo)
                        .onErrorComplete())

                // Switch to an error if the Server ID does not match the expectation.
                .switchMap(d -> {
                    // A stored Tablo different from the requested one is rejected rather than
                    // reused.
                    if (!d.getServerID().equals(serverID)) return Observable.error(new FailedToResolveException(serverID));
                    else return Observable.just(d);
                })

                // Completing produces an empty observable, so we need to error.
                .onErrorComplete()
                .switchIfEmpty(Observable.error(new FailedToResolveException(serverID)))

                .doOnNext(r -> Timber.d("Resolved " + serverID + ": " + r));
    }
}
