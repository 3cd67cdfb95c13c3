package com.raltania.rx.transformers;

import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retry.RetryState;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.CompletableTransformer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class retryForeverWithBackoffCompletable implements CompletableTransformer {
    private final RetryState mRetryState;
    private final Scheduler mScheduler;

    /**
     * Create a {@link CompletableTransformer} that retries a {@link Completable} forever. Retries
     * are separated by the delay yielded by a {@link BackoffStrategy}.
     *
     * @param strategy  - generator of the delay between each retry
     * @param scheduler - scheduler to run the retries on
     */
    public retryForeverWithBackoffCompletable(BackoffStrategy strategy, Scheduler scheduler) {
        // Passing null as the retry limit is what makes these retries unlimited.
        mRetryState = RetryState.makeRetryState(strategy, null);
        mScheduler = scheduler;
    }

    /**
     * Create a {@link CompletableTransformer} that retries a {@link Completable} forever. Retries
     * are separated by the delay yielded by a {@link BackoffStrategy}.
     * <p>
     * Retries will be scheduled on {@link Schedulers#computation()}
     * </p>
     *
     * @param strategy - generator of the delay between each retry
     */
    public retryForeverWithBackoffCompletable(BackoffStrategy strategy) {
        this(strategy, Schedulers.computation());
    }

    @Override
    public CompletableSource apply(final Completable upstream) {
        // Any error still left after the retries becomes completion, so subscribers never see an
        // error.
        return upstream
                .compose(new recursivelyRetryCompletable(mRetryState, mScheduler))
                .onErrorComplete();
    }
}
