/*
 * Replaces any upstream error with the error the supplied function returns, while items and
 * completion pass through untouched.
 */
package com.raltania.rx.transformers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.functions.Function;

public final class mapError<T> implements ObservableTransformer<T, T> {
    private final Function<Throwable, Throwable> mMapFunction;

    public mapError(Function<Throwable, Throwable> mapFunction) {
        mMapFunction = mapFunction;
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        // If the mapping function throws, onErrorResumeNext delivers a CompositeException holding
        // both the original and the new error.
        return upstream.onErrorResumeNext(t -> Observable.<T>error(mMapFunction.apply(t)));
    }
}
