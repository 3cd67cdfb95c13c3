/*
 * Retries a failing Completable. Each error requests the next RetryState and rethrows the error
 * when none is returned. Otherwise it logs, waits the current delay on the supplied scheduler, and
 * subscribes again through a fresh transformer carrying the next state. Retries therefore chain
 * recursively, one wrapper per attempt, until the states run out.
 */
package com.raltania.rx.transformers;

import com.raltania.rx.transformers.retry.RetryState;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.CompletableTransformer;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Like {@link recursivelyRetry}, but for {@link CompletableSource}s
 */
class recursivelyRetryCompletable implements CompletableTransformer {
    private final RetryState mRetryState;
    private final Scheduler mScheduler;

    public recursivelyRetryCompletable(RetryState retryState, Scheduler scheduler) {
        mRetryState = retryState;
        mScheduler = scheduler;
    }

    @Override
    public CompletableSource apply(final Completable upstream) {
        return upstream.onErrorResumeNext(error -> {
            RetryState newState = mRetryState.nextState();
            if (newState == null) {
                return Completable.error(error);
            } else {
                // Delay is read from the current state rather than newState, so each wait belongs
                // to the attempt that just failed.
                long waitDelay = mRetryState.getDelayMillis();
                Timber.e(error, "Retry #" + newState.getRetries() + ", delaying: " + waitDelay + " ms (error: " + error + ")");
                // The timer becomes a Completable via ignoreElements, so the resubscription starts
                // only once the delay has passed.
                return Observable.timer(waitDelay, TimeUnit.MILLISECONDS, mScheduler)
                        .ignoreElements()
                        .andThen(upstream.compose(new recursivelyRetryCompletable(newState, mScheduler)));
            }
        });
    }
}
