/*
 * Emits each recorder of the given list in list order and then completes. discover() is built from
 * the same stream, so the verified and unverified paths see identical recorders.
 */
package com.raltania.tablo.model.discovery.test;

import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.Discoverer;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;

/**
 * Always finds the given recorders, without reaching the network.
 */
public final class TestDiscoverer extends Discoverer {
    private final List<ResolvedTabloInfo> mTablos;

    public TestDiscoverer(List<ResolvedTabloInfo> tablos) {
        mTablos = tablos;
    }

    @Override
    public Observable<ResolvedTabloInfo> discoverAndVerify() {
        return Observable.fromIterable(mTablos);
    }

    @Override
    protected Observable<AddressableTabloInfo> discover() {
        // Maps each recorder to its addressable info, keeping the order of the list.
        return discoverAndVerify().map(ResolvedTabloInfo::getAddressableInfo);
    }
}
