/*
 * Finds a Tablo at the host address from the variant's local server configuration, verifying it
 * answers before emitting one AddressableTabloInfo built from the verified reply.
 */
package com.raltania.tablo.model.discovery.local;

import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryForeverWithBackoff;
import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.Discoverer;
import com.raltania.tablo.model.discovery.ReachabilityVerifier;
import com.raltania.tablo.model.exceptions.tablo.NoTabloDiscoveredException;
import com.raltania.tablo.model.variants.ResolutionBehaviour;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class LocalDiscoverer extends Discoverer {

    @Override
    public Observable<AddressableTabloInfo> discover() {
        // The cast expects the resolution behaviour to be LocalServer; any other kind throws
        // ClassCastException as soon as discover is called, before the stream exists.
        ResolutionBehaviour.LocalServer localServer =
                (ResolutionBehaviour.LocalServer)VariantConfig.getResolutionBehaviour().cast();

        final String methLan = localServer.getHostAddress();

        // The composed retry transformer resubscribes to the whole verify chain with a fixed
        // backoff strategy on the computation scheduler, so an unreachable host or an empty result
        // leads to another attempt.
        return ReachabilityVerifier

                // Check if the Tabli is reachable at the provided address.
                .verify(new AddressableTabloInfo("LOCALSERVER", "Tablo", methLan))

                // Grab the first Tabli info, and produce an addressable version.
                .take(1)
                .map(r -> new AddressableTabloInfo(r.getServerID(), r.getName(), r.getAddressableInfo().getBaseUrl()))
                .switchIfEmpty(Observable.error(new NoTabloDiscoveredException()))

                .compose(new retryForeverWithBackoff<>(BackoffStrategy.fixed(500), Schedulers.computation()));
    }

}
