package com.raltania.rx.transformers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

/**
 * Drops items whose runtime class is the same as the previous item's.
 */
public final class distinctUntilChangedClass<T> implements ObservableTransformer<T, T> {
    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        return upstream.distinctUntilChanged((previous, current) -> previous.getClass() == current.getClass());
    }
}
