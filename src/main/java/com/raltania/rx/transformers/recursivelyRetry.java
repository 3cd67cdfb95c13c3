/*
 * On an upstream error, asks the current RetryState for a successor. When it returns null, the
 * error is passed on. Otherwise the transformer logs, waits the current state's delay on the given
 * scheduler, and resubscribes to the upstream wrapped in a new instance holding the successor.
 * Each retry nests one more transformer, so the count and delay advance through the chain of
 * states, not through mutable fields.
 */
package com.raltania.rx.transformers;

import com.raltania.rx.transformers.retry.RetryState;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Scheduler;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * On error, resubscribes to the upstream after the delay given by the {@link RetryState},
 * until the state yields no further retry.
 */
class recursivelyRetry<T> implements ObservableTransformer<T, T> {
    private final RetryState mRetryState;
    private final Scheduler mScheduler;

    public recursivelyRetry(RetryState retryState, Scheduler scheduler) {
        mRetryState = retryState;
        mScheduler = scheduler;
    }

    @Override
    public ObservableSource<T> apply(final Observable<T> upstream) {
        return upstream.onErrorResumeNext(error -> {
            RetryState newState = mRetryState.nextState();
            if (newState == null) {
                return Observable.error(error);
            } else {
                // The wait comes from the state that just failed, so the first retry uses the
                // initial state's delay.
                long waitDelay = mRetryState.getDelayMillis();
                Timber.e(error, "Retry #" + newState.getRetries() + ", delaying: " + waitDelay + " ms (error: " + error + ")");
                // ignoreElements turns the timer's single tick into completion, so andThen
                // resubscribes only after the wait has elapsed.
                return Observable.timer(waitDelay, TimeUnit.MILLISECONDS, mScheduler)
                        .ignoreElements()
                        .andThen(upstream.compose(new recursivelyRetry<>(newState, mScheduler)));
            }
        });
    }
}
