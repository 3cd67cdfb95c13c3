package com.raltania.rx.transformers;

import com.google.common.base.Optional;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.functions.Function;

public final class switchMapOptional<T, R> implements ObservableTransformer<Optional<T>, R> {
    private final Function<T, ObservableSource<R>> mFunction;
    private final Observable<R> mDefaultObservable;

    /**
     * Creates a {@link ObservableTransformer} that behaves identically to
     * {@link io.reactivex.rxjava3.core.Observable#switchMap(Function)}, except
     * it unwraps values from a {@link Optional} and only switches to the yielded
     * {@link Observable} if it has a value present. If the optional is empty, it switches to
     * a default observable instead, which here is an empty observable.
     */
    public switchMapOptional(Function<T, ObservableSource<R>> function) {
        mFunction = function;
        // Without a default, an empty Optional just ends the current inner stream and nothing is
        // emitted until a present value arrives.
        mDefaultObservable = Observable.empty();
    }

    /**
     * Creates a {@link ObservableTransformer} that behaves identically to
     * {@link io.reactivex.rxjava3.core.Observable#switchMap(Function)}, except
     * it unwraps values from a {@link Optional} and only switches to the yielded
     * {@link Observable} if it has a value present. If the optional is empty, it switches to
     * the given default observable instead.
     *
     * @param function         function transforming values wrapped in
     *                         {@link Optional#isPresent() present}
     *                         {@link Optional Optionals}
     * @param defaultObservable observable to yield if the {@link Optional}
     *                          input is absent.
     */
    public switchMapOptional(Function<T, ObservableSource<R>> function, Observable<R> defaultObservable) {
        mFunction = function;
        mDefaultObservable = defaultObservable;
    }

    @Override
    public ObservableSource<R> apply(Observable<Optional<T>> upstream) {
        // switchMap disposes the previous inner observable whenever a new Optional arrives,
        // present or absent.
        return upstream.switchMap(optional -> {
            if (optional.isPresent()) {
                return mFunction.apply(optional.get());
            } else {
                return mDefaultObservable;
            }
        });
    }
}
