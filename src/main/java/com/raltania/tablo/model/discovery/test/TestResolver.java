/*
 * Looks up a server ID in the map given at construction and emits the one matching recorder, or
 * fails the stream with FailedToResolveException when there is none. resolve() reuses this lookup
 * and maps the result to addressable info, so an unknown ID fails there too.
 */
package com.raltania.tablo.model.discovery.test;

import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.discovery.Resolver;
import com.raltania.tablo.model.exceptions.tablo.FailedToResolveException;

import java.util.Map;

import io.reactivex.rxjava3.core.Observable;

/**
 * Resolves from a fixed map of server ID to recorder, without reaching the network.
 */
public final class TestResolver extends Resolver {
    private final Map<String, ResolvedTabloInfo> mTablos;

    public TestResolver(Map<String, ResolvedTabloInfo> tablos) {
        mTablos = tablos;
    }

    @Override
    public Observable<ResolvedTabloInfo> resolveAndVerify(String serverID) {
        final ResolvedTabloInfo tablo = mTablos.get(serverID);
        // A key mapped to null is treated the same as a missing key.
        if (tablo == null) {
            return Observable.error(new FailedToResolveException("Test Server ID: " + serverID));
        }
        return Observable.just(tablo);
    }

    @Override
    protected Observable<AddressableTabloInfo> resolve(String serverID) {
        return resolveAndVerify(serverID).map(ResolvedTabloInfo::getAddressableInfo);
    }
}
