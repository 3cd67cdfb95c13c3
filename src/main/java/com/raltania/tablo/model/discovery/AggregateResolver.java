/*
 * Queries every wrapped Resolver for the same name or IP and merges their candidate addresses, so
 * one resolver failing does not stop the rest.
 */
package com.raltania.tablo.model.discovery;

import com.raltania.tablo.model.exceptions.tablo.FailedToResolveException;

import io.reactivex.rxjava3.core.Observable;

import java.util.Arrays;
import java.util.List;

/**
 * Aggregates one or more {@link Resolver} instances into a single {@link Resolver}
 */
public final class AggregateResolver extends Resolver {
    private final List<Resolver> mResolvers;

    public AggregateResolver(Resolver... resolvers) {
        this(Arrays.asList(resolvers));
    }

    public AggregateResolver(List<Resolver> resolvers) {
        // Zero resolvers are rejected here, since resolve() would then always fail.
        if (resolvers.size() < 1) {
            throw new IllegalArgumentException("Must provide at least 1 Resolver");
        }
        mResolvers = resolvers;
    }

    @Override
    protected Observable<AddressableTabloInfo> resolve(String tabloNameOrIP) {
        // Each resolver's error becomes completion; FailedToResolveException, carrying the queried
        // name or IP, is raised only when no resolver emits a candidate.
        return Observable.fromIterable(mResolvers)
                .flatMap(resolver -> resolver.resolve(tabloNameOrIP).onErrorComplete())
                .switchIfEmpty(Observable.error(new FailedToResolveException(tabloNameOrIP)));
    }
}
