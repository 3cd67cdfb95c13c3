package com.raltania.rx.transformers;

import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retry.RetryState;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class retryWithBackoff<T> implements ObservableTransformer<T, T> {
    private final RetryState mRetryState;
    private final Scheduler mScheduler;

    /**
     * Create a {@link ObservableTransformer} that retries an {@link Observable} a specified
     * number of times.  Retries
     * are separated by the delay yielded by a {@link BackoffStrategy}.
     *
     * @param numRetries - max number of retries
     * @param strategy   - generator of the delay between each retry
     * @param scheduler  - scheduler to run the retries on
     */
    public retryWithBackoff(int numRetries, BackoffStrategy strategy, Scheduler scheduler) {
        // Whether numRetries zero or negative allows any retry depends on RetryState.
        mRetryState = RetryState.makeRetryState(strategy, numRetries);
        mScheduler = scheduler;
    }

    /**
     * Create a {@link ObservableTransformer} that retries an {@link Observable} a specified
     * number of times. Retries
     * are separated by the delay yielded by a {@link BackoffStrategy}.
     * <p>
     * Retries will be scheduled on {@link Schedulers#computation()}
     * </p>
     *
     * @param numRetries - max number of retries
     * @param strategy   - generator of the delay between each retry
     */
    public retryWithBackoff(int numRetries, BackoffStrategy strategy) {
        this(numRetries, strategy, Schedulers.computation());
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        // After the limit is reached the last error reaches the subscriber, unlike the forever
        // variant.
        return upstream.compose(new recursivelyRetry<>(mRetryState, mScheduler));
    }
}
