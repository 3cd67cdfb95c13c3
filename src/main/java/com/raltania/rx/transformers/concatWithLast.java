package com.raltania.rx.transformers;

import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.functions.Function;

/**
 * If the source observable completes, invokes a {@code Function<T, Observable<T>>} with the last
 * value emitted, and appends the resulting observable to the stream after the source completes.
 * If the source emits no values at all, nothing is appended.
 */
public final class concatWithLast<T> implements ObservableTransformer<T, T> {
    private final Function<T, ObservableSource<T>> mGenerator;
    /**
     * Stored on the instance, so reusing one transformer for several subscriptions shares the last
     * value between them.
     */
    private T mLastValue;
    /**
     * Tracked separately from mLastValue because a stored value cannot by itself tell "none yet"
     * apart.
     */
    private boolean mHasLastValue;

    public concatWithLast(Function<T, ObservableSource<T>> generator) {
        mGenerator = generator;
        mHasLastValue = false;
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        // Materializing turns completion into an item so concatMap can replace it with the
        // generated observable.
        return upstream.materialize().concatMap(notification -> {
            // calling notification.getValue() will return null if there is no value
            // because rxjava doesn't allow null-valued observables, it enables you to do this safely
            if (notification.isOnNext()) {
                mLastValue = notification.getValue();
                mHasLastValue = true;
                return Observable.just(mLastValue);
            } else if (notification.isOnError()) {
                // Errors are re-raised and the generator is not called.
                return Observable.error(notification.getError());
            } else if (notification.isOnComplete() && mHasLastValue) {
                return mGenerator.apply(mLastValue);
            }
            // Completion with no prior value ends the stream without appending anything.
            return Observable.empty();
        });
    }
}
