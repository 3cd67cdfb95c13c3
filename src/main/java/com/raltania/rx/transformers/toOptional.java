/*
 * Wraps each upstream item in a Guava Optional; since RxJava rejects null items, every result is
 * present.
 */
package com.raltania.rx.transformers;

import com.google.common.base.Optional;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

public final class toOptional<T> implements ObservableTransformer<T, Optional<T>> {
    @Override
    public ObservableSource<Optional<T>> apply(Observable<T> upstream) {
        return upstream.map(Optional::fromNullable);
    }
}
