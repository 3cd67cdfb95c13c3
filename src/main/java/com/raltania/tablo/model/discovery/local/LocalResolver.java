/*
 * Ignores the requested server ID and resolves to a fixed placeholder Tablo at the configured
 * local host address, without checking reachability.
 */
package com.raltania.tablo.model.discovery.local;

import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.Resolver;
import com.raltania.tablo.model.variants.ResolutionBehaviour;

import io.reactivex.rxjava3.core.Observable;

public final class LocalResolver extends Resolver {

    @Override
    public Observable<AddressableTabloInfo> resolve(final String serverID) {
        // fromCallable defers reading the config and the cast until subscription, so a wrong
        // behaviour type arrives as a stream error.
        return Observable.fromCallable(() -> {
            ResolutionBehaviour.LocalServer localServer =
                    (ResolutionBehaviour.LocalServer)VariantConfig.getResolutionBehaviour().cast();
            return new AddressableTabloInfo("LOCALSERVER", "Tablo", localServer.getHostAddress());
        });
    }

}
