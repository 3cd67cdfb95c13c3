/*
 * Immutable snapshot of one retry attempt: a count starting at zero, an optional limit, and the
 * delay the strategy gave for that count. nextState yields a new snapshot one count higher until
 * the limit is reached.
 */
package com.raltania.rx.transformers.retry;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RetryState {
    private final BackoffStrategy mStrategy;
    private final int mRetries;
    private final Integer mLimit;
    private final long mDelayMillis;

    private RetryState(@NonNull BackoffStrategy strategy,
                       int retries, @Nullable Integer limit) {
        mStrategy = strategy;

        mRetries = retries;
        mLimit = limit;
        // Computed once here, so the jitter drawn for this attempt stays fixed however often
        // getDelayMillis is read.
        mDelayMillis = strategy.applyTo(retries);
    }

    public static RetryState
    makeRetryState(@NonNull BackoffStrategy strategy,
                   @Nullable @IntRange(from = 0) Integer limit) {

        return new RetryState(strategy, 0, limit);
    }

    /**
     * Returns {@code null} if the retry limit was reached.
     */
    public RetryState nextState() {
        // A null limit means unlimited. With limit 2 the states run 0, 1, 2, and the state at 2
        // returns null.
        if (mLimit != null && mRetries >= mLimit) return null;

        return new RetryState(mStrategy, mRetries + 1, mLimit);
    }

    @IntRange(from = 0)
    public long getDelayMillis() {
        return mDelayMillis;
    }

    @IntRange(from = 0)
    public int getRetries() {
        return mRetries;
    }
}
