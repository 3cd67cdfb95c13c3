/*
 * Subscribes to every wrapped Discoverer and merges what they find into one stream, so a failing
 * source cannot stop the others.
 */
package com.raltania.tablo.model.discovery;

import com.raltania.tablo.model.exceptions.tablo.NoTabloDiscoveredException;

import io.reactivex.rxjava3.core.Observable;

import java.util.Arrays;
import java.util.List;

/**
 * Aggregates one or more {@link Discoverer} instances into a single {@link Discoverer}
 */
public final class AggregateDiscoverer extends Discoverer {
    private final List<Discoverer> mDiscoverers;

    public AggregateDiscoverer(Discoverer... discoverers) {
        this(Arrays.asList(discoverers));
    }

    public AggregateDiscoverer(List<Discoverer> discoverers) {
        // Zero discoverers are rejected here, since discover() would then always fail.
        if (discoverers.size() < 1) {
            throw new IllegalArgumentException("Must provide at least 1 Discoverer");
        }
        mDiscoverers = discoverers;
    }

    @Override
    public Observable<AddressableTabloInfo> discover() {
        // flatMap runs all sources at once and emits in arrival order; each source's error becomes
        // completion, and NoTabloDiscoveredException is raised only when none emits anything.
        return Observable.fromIterable(mDiscoverers)
                .flatMap(discoverer -> discoverer.discover().onErrorComplete())
                .switchIfEmpty(Observable.error(new NoTabloDiscoveredException()));
    }
}
