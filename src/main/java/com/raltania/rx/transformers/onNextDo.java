package com.raltania.rx.transformers;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.functions.Function;

/**
 * For every item emitted by the wrapped observable, runs the {@link Completable} yielded by the
 * given function and emits the item once that completable completes. Items are handled one at a
 * time, in order.
 */
public final class onNextDo<T> implements ObservableTransformer<T, T> {
    private final Function<T, Completable> mTransformer;

    public onNextDo (Function<T, Completable> transformer) {
        mTransformer = transformer;
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        // concatMap waits for each completable before starting the next item; if it fails, the
        // item is not emitted and the stream errors.
        return upstream.concatMap(t -> mTransformer.apply(t).andThen(Observable.just(t)));
    }
}
