/*
 * Action that takes two arguments: each execute call captures both arguments and runs the
 * supplier's Observable through performAction.
 */
package com.raltania.tablo.viewmodel.action;

import com.raltania.rx.observers.defaultSafeDisposableObserver;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiFunction;

public final class VMAction2<A, B, R> extends VMAction<R> {
    private final BiFunction<A, B, ObservableSource<R>> mSupplier;

    public VMAction2(
            BiFunction<A, B, ObservableSource<R>> supplier) {
        mSupplier = supplier;
    }

    public static <A, B, R> VMAction2<A, B, R> createFromCompletable(BiFunction<A, B, Completable> supplier) {
        return new VMAction2<>((a, b) -> {
            // The Completable is converted with toObservable, so no values reach getValues(); only
            // completion or errors come out.
            return supplier.apply(a, b)
                    .toObservable();
        });
    }

    public Observable<R> execute(A a, B b) {
        return performAction(
                Observable.defer(() -> {
                    // Both arguments are bound at the execute call, but the BiFunction runs only
                    // on subscription, after the enabled check.
                    return mSupplier.apply(a, b);
                })
        );
    }

    public Disposable executeNow(A a, B b) {
        return execute(a, b)
                // Subscribe using defaultSafeDisposableObserver.

                .subscribeWith(new defaultSafeDisposableObserver<>());
    }
}
