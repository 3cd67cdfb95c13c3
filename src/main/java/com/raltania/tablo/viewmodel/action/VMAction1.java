/*
 * Action that takes one argument: each execute call captures its argument and hands the supplier's
 * Observable to performAction.
 */
package com.raltania.tablo.viewmodel.action;

import com.raltania.rx.observers.defaultSafeDisposableObserver;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

public final class VMAction1<A, R> extends VMAction<R> {

    private final Function<A, ObservableSource<R>> mSupplier;

    public VMAction1(Function<A, ObservableSource<R>> mSupplier) {
        this.mSupplier = mSupplier;
    }

    public static <A, R> VMAction1<A, R> createFromCompletable(Function<A, Completable> func) {
        return new VMAction1<>((a) -> {
            // toObservable emits no items, so an action built this way publishes only completion
            // or errors.
            return func.apply(a)
                    .toObservable();
        });
    }

    public Observable<R> execute(A a) {
        return performAction(
                Observable.defer(() -> {
                    // The argument is captured per call, and apply runs only once performAction's
                    // enabled check has passed, so concurrent calls keep their own arguments.
                    return mSupplier.apply(a);
                })
        );
    }

    public Disposable executeNow(A a) {
        return execute(a)
                // Subscribe using defaultSafeDisposableObserver.

                .subscribeWith(new defaultSafeDisposableObserver<>());
    }
}
