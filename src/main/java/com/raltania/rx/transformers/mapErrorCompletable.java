/*
 * Swaps a Completable's error for the one produced by the given mapping function. Normal
 * completion is unaffected.
 */
package com.raltania.rx.transformers;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.CompletableTransformer;
import io.reactivex.rxjava3.functions.Function;

public final class mapErrorCompletable implements CompletableTransformer {
    private final Function<Throwable, Throwable> mMapFunction;

    public mapErrorCompletable(Function<Throwable, Throwable> mMapFunction) {
        this.mMapFunction = mMapFunction;
    }

    @Override
    public CompletableSource apply(Completable upstream) {
        // A throw inside the mapper surfaces downstream as a CompositeException combining the
        // upstream error and the mapper's exception.
        return upstream.onErrorResumeNext(throwable -> Completable.error(mMapFunction.apply(throwable)));
    }
}
