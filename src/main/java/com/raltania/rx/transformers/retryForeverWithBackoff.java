package com.raltania.rx.transformers;

import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retry.RetryState;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class retryForeverWithBackoff<T> implements ObservableTransformer<T, T> {
    private final RetryState mRetryState;
    private final Scheduler mScheduler;

    /**
     * Create a {@link ObservableTransformer} that retries an {@link Observable} forever. Retries
     * are separated by the delay yielded by a {@link BackoffStrategy}.
     *
     * @param strategy  - generator of the delay between each retry
     * @param scheduler - scheduler to run the retries on
     */
    public retryForeverWithBackoff(BackoffStrategy strategy, Scheduler scheduler) {
        // Passing null as the retry limit is what makes these retries unlimited.
        mRetryState = RetryState.makeRetryState(strategy, null);
        mScheduler = scheduler;
    }

    /**
     * Create a {@link ObservableTransformer} that retries an {@link Observable} forever. Retries
     * are separated by the delay yielded by a {@link BackoffStrategy}.
     * <p>
     * Retries will be scheduled on {@link Schedulers#computation()}
     * </p>
     *
     * @param strategy - generator of the delay between each retry
     */
    public retryForeverWithBackoff(BackoffStrategy strategy) {
        this(strategy, Schedulers.computation());
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        // Any error still left after the retries is swallowed, so subscribers see completion and
        // never an error.
        return upstream
                .compose(new recursivelyRetry<>(mRetryState, mScheduler))
                .onErrorResumeNext(throwable -> Observable.empty());
    }
}
