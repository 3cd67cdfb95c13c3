/*
 * Applies a caller-supplied transformation to the stream only when a fixed flag is set; otherwise
 * the upstream is returned unchanged.
 */
package com.raltania.rx.transformers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.functions.Function;

public final class transformIf<T> implements ObservableTransformer<T, T> {

    private final boolean mCondition;
    private final Function<Observable<T>, ObservableSource<T>> mGenerator;

    public transformIf(boolean condition, Function<Observable<T>, ObservableSource<T>> generator) {
        mCondition = condition;
        mGenerator = generator;
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        // The flag is checked once per apply. If building the transformed stream throws, an error
        // observable is returned instead of the exception escaping compose.
        try {
            return mCondition ? mGenerator.apply(upstream) : upstream;
        } catch (Throwable throwable) {
            return Observable.error(throwable);
        }
    }
}
