/*
 * Action that takes no arguments. A supplier builds the work for each execution, and execute
 * passes it through performAction for the enabled check, executing state and value or error
 * publishing. The static factories adapt Single, Completable and Runnable work to the Observable
 * supplier the constructor expects.
 */
package com.raltania.tablo.viewmodel.action;

import com.raltania.rx.observers.defaultSafeDisposableObserver;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Supplier;

public final class VMAction0<R> extends VMAction<R> {

    private final Supplier<ObservableSource<R>> mSupplier;

    public VMAction0(Supplier<ObservableSource<R>> supplier) {
        mSupplier = supplier;
    }

    public Observable<R> execute() {
        // Observable.defer calls the supplier only on subscription, which performAction makes
        // after the enabled check, so no work is built for a rejected execution.
        return performAction(Observable.defer(mSupplier));
    }

    /**
     * Fire-and-forget execution; the returned Disposable cancels it, and errors still reach
     * getErrors().
     */
    public Disposable executeNow() {
        return execute()
                // Subscribe using defaultSafeDisposableObserver.

                .subscribeWith(new defaultSafeDisposableObserver<>());
    }

    public static <R> VMAction0<R> createFromSingle(Supplier<SingleSource<R>> supplier) {
        return new VMAction0<>(() -> {
            return Observable.fromSingle(supplier.get());
        });
    }

    public static <R> VMAction0<R> createFromCompletable(Supplier<CompletableSource> supplier) {
        return new VMAction0<>(() -> {
            // A Completable emits no items, so R is only nominal here: getValues() stays silent
            // and callers see only completion or errors.
            return Observable.fromCompletable(supplier.get());
        });
    }

    public static <R> VMAction0<R> createFromRunnable(Runnable runnable) {
        return createFromCompletable(() -> {
            // The runnable runs again on every execution, because a new Completable is built each
            // time.
            return Completable.fromRunnable(runnable);
        });
    }
}
