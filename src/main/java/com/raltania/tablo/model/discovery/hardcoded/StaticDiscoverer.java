/*
 * Discovers a single Tablo given at construction, emitting that same instance and then completing
 * on every subscription, with no network access.
 */
package com.raltania.tablo.model.discovery.hardcoded;

import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.Discoverer;

import io.reactivex.rxjava3.core.Observable;

public class StaticDiscoverer extends Discoverer {
    private final AddressableTabloInfo mTablo;

    public StaticDiscoverer(AddressableTabloInfo tablo) {
        mTablo = tablo;
    }

    @Override
    public Observable<AddressableTabloInfo> discover() {
        return Observable.just(mTablo);
    }
}
