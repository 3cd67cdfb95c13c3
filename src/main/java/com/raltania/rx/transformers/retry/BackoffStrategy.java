/*
 * Computes retry delays in milliseconds from one of three growth rules: fixed, linear or
 * exponential. A static factory picks the rule and stores it as an Algorithm subclass. applyTo
 * dispatches on that subclass and adds a random jitter drawn from a Random that all calls on the
 * instance share. It then floors the result at zero and, for linear and exponential, caps it at
 * the maximum delay. Apart from that Random, instances hold only final fields, so one strategy can
 * serve many retry sequences.
 */
package com.raltania.rx.transformers.retry;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.Random;

public class BackoffStrategy {
    private final Algorithm mAlgorithm;
    private final long mMaxDelayMillis;
    private final long mJitterMillis;
    private final Random mRandom;

    private BackoffStrategy(@NonNull Algorithm algorithm,
                            long maxDelayMillis,
                            long jitterMillis) {
        mAlgorithm = algorithm;

        mMaxDelayMillis = maxDelayMillis;
        mJitterMillis = jitterMillis;
        mRandom = new Random(System.currentTimeMillis());
    }

    public static BackoffStrategy
    fixed(@IntRange(from = 0) long delayMillis) {

        // The delay also serves as the cap, but the fixed branch of applyTo never reads the cap,
        // so only the zero floor limits a jittered fixed delay.
        return new BackoffStrategy(new Algorithm.Fixed(delayMillis), delayMillis, 0);
    }

    public static BackoffStrategy
    fixed(@IntRange(from = 0) long delayMillis,
          @IntRange(from = 0) long jitterMillis) {

        return new BackoffStrategy(new Algorithm.Fixed(delayMillis), delayMillis, jitterMillis);
    }

    public static BackoffStrategy
    linear(@IntRange(from = 0) long initialMillis,
           @IntRange(from = 0) long incrementMillis,
           @IntRange(from = 0) long maxDelayMillis) {

        return new BackoffStrategy(new Algorithm.Linear(initialMillis, incrementMillis), maxDelayMillis, 0);
    }

    public static BackoffStrategy
    linear(@IntRange(from = 0) long initialMillis,
           @IntRange(from = 0) long incrementMillis,
           @IntRange(from = 0) long maxDelayMillis,
           @IntRange(from = 0) long jitterMillis) {

        return new BackoffStrategy(new Algorithm.Linear(initialMillis, incrementMillis),
                maxDelayMillis, jitterMillis);
    }

    public static BackoffStrategy
    exponential(@IntRange(from = 0) long initialMillis,
                @FloatRange(from = 0, to = Float.MAX_VALUE) double factor,
                @IntRange(from = 0) long maxDelayMillis) {

        return new BackoffStrategy(new Algorithm.Exponential(initialMillis, factor), maxDelayMillis, 0);
    }

    public static BackoffStrategy
    exponential(@IntRange(from = 0) long initialMillis,
                @FloatRange(from = 0, to = Float.MAX_VALUE) double factor,
                @IntRange(from = 0) long maxDelayMillis,
                @IntRange(from = 0) long jitterMillis) {

        return new BackoffStrategy(new Algorithm.Exponential(initialMillis, factor),
                maxDelayMillis, jitterMillis);
    }

    /**
     * Maps a zero-based retry count, as RetryState supplies it, to a delay. Every call draws fresh
     * jitter, so repeated calls with the same count can differ.
     */
    public long applyTo(int retries) {
        if (mAlgorithm instanceof Algorithm.Fixed) {
            // Example: fixed(100, 300) yields 100 plus a jitter between -300 and 300, so up to
            // 400, and any negative sum becomes 0.
            return Math.max(0, ((Algorithm.Fixed)mAlgorithm.cast()).getDelayMillis() +
                    generateJitterMillis());
        }

        if (mAlgorithm instanceof Algorithm.Linear) {
            Algorithm.Linear linear = mAlgorithm.cast();

            long delayMillis = linear.getInitialMillis() +
                    (linear.getIncrementMillis() * retries) +
                    generateJitterMillis();

            // Jitter is added before the clamp, so the cap is a hard ceiling. For example,
            // linear(1000, 500, 3000) gives 1000, 1500, 2000, 2500 and 3000 for retries 0 to 4,
            // and 3000 after that.
            return Math.max(0, Math.min(mMaxDelayMillis, delayMillis));
        }

        if (mAlgorithm instanceof Algorithm.Exponential) {
            Algorithm.Exponential exp = mAlgorithm.cast();

            // The double product is truncated to long before jitter is added. With initial 200 and
            // factor 2.0, retry 3 gives 1600 and retry 5 gives 6400, which a 5000 cap cuts to
            // 5000. A factor below 1 shrinks the delay on each retry.
            long delayMillis = (long)(exp.getInitialMillis() *
                    Math.pow(exp.getFactor(), retries)) +
                    generateJitterMillis();

            return Math.max(0, Math.min(mMaxDelayMillis, delayMillis));
        }

        // Reached only if some other Algorithm subclass were stored; the factories here only pass
        // Fixed, Linear or Exponential.
        throw new IllegalArgumentException("Unknown Algorithm: " + mAlgorithm);
    }

    // Random jitter in [-mJitterMillis, mJitterMillis].
    private long generateJitterMillis() {
        // Locks the shared Random so concurrent applyTo calls on one strategy take turns drawing
        // jitter.
        synchronized (mRandom) {
            // Fraction in [-1, 1), so the delay moves by at most mJitterMillis either way.
            double r = mRandom.nextDouble() * 2 - 1;

            // The cast truncates toward zero: a 100 ms band with r = -0.537 gives -53.
            return (long)(mJitterMillis * r);
        }
    }

    public static abstract class Algorithm {
        /**
         * Unchecked cast to whatever subtype the caller's variable declares; a wrong choice only
         * fails with ClassCastException at the caller, which is why applyTo tests instanceof
         * first.
         */
        public <T extends Algorithm> T cast() {
            //noinspection unchecked
            return (T)this;
        }

        public static final class Fixed extends Algorithm {
            private final long mDelayMillis;

            public Fixed(@IntRange(from = 0) long delayMillis) {
                mDelayMillis = delayMillis;
            }

            public long getDelayMillis() {
                return mDelayMillis;
            }
        }

        public static final class Linear extends Algorithm {
            private final long mInitialMillis;
            private final long mIncrementMillis;

            public Linear(@IntRange(from = 0) long initialMillis,
                          @IntRange(from = 0) long incrementMillis) {
                mInitialMillis = initialMillis;
                mIncrementMillis = incrementMillis;
            }

            public long getInitialMillis() {
                return mInitialMillis;
            }

            public long getIncrementMillis() {
                return mIncrementMillis;
            }
        }

        public static final class Exponential extends Algorithm {
            private final long mInitialMillis;
            private final double mFactor;

            public Exponential(@IntRange(from = 0) long initialMillis,
                               @FloatRange(from = 0, to = Float.MAX_VALUE) double factor) {
                mInitialMillis = initialMillis;
                mFactor = factor;
            }

            public long getInitialMillis() {
                return mInitialMillis;
            }

            public double getFactor() {
                return mFactor;
            }
        }
    }
}
