/*
 * Drives retryWithBackoff and addToQueue on small observables. The retry tests use a
 * TestScheduler, so time moves only when advanceTimeBy is called, and the delays show up as
 * attempt counts at exact millisecond marks. The queue test holds three subjects behind an
 * ObservableQueue with one place and checks which one is subscribed as others complete, fail or
 * are disposed.
 */
package com.raltania.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltania.rx.transformers.addToQueue;
import com.raltania.rx.transformers.retry.BackoffStrategy;
import com.raltania.rx.transformers.retryWithBackoff;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.TestObserver;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import io.reactivex.rxjava3.subjects.PublishSubject;
import org.junit.Test;

/** Retry with backoff, and the queue that limits how many observables run at once. */
public class RetryAndQueueTest {

    private final TestScheduler mScheduler = new TestScheduler();

    private Observable<String> failing(AtomicInteger attempts, int failures) {
        // defer rebuilds the source on each resubscription, so every retry increments the counter;
        // the first failures attempts error and later ones emit "ok".
        return Observable.defer(() -> attempts.incrementAndGet() <= failures
                ? Observable.<String>error(new IOException("unreachable"))
                : Observable.just("ok"));
    }

    @Test
    public void retriesAfterGrowingDelaysUntilItSucceeds() {
        AtomicInteger attempts = new AtomicInteger();
        // Trace: attempt 1 fails at subscribe, the first delay is 100 ms, the second 200 ms, so
        // attempt 3 succeeds at 300 ms and uses two of the three allowed retries.
        TestObserver<String> result = failing(attempts, 2)
                .compose(new retryWithBackoff<>(3, BackoffStrategy.exponential(100L, 2.0, 1000L), mScheduler))
                .test();

        assertEquals(1, attempts.get());
        mScheduler.advanceTimeBy(99, TimeUnit.MILLISECONDS);
        assertEquals(1, attempts.get());
        mScheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals(2, attempts.get());
        mScheduler.advanceTimeBy(199, TimeUnit.MILLISECONDS);
        assertEquals(2, attempts.get());
        mScheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals(3, attempts.get());
        result.assertValue("ok").assertComplete();
    }

    @Test
    public void passesTheErrorOnOnceTheRetriesAreUsedUp() {
        AtomicInteger attempts = new AtomicInteger();
        // Two retries of 50 ms each give attempts at 0, 50 and 100 ms; one second is ample for all
        // three.
        TestObserver<String> result = failing(attempts, Integer.MAX_VALUE)
                .compose(new retryWithBackoff<>(2, BackoffStrategy.fixed(50L), mScheduler))
                .test();

        mScheduler.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals(3, attempts.get());
        // After the last retry the original IOException reaches the observer unchanged.
        result.assertError(IOException.class);
    }

    @Test
    public void backoffDelaysAreCapped() {
        // 100 × 10³ = 100,000 is capped to 1000, while step 0 returns the base of 100.
        assertEquals(1000L, BackoffStrategy.exponential(100L, 10.0, 1000L).applyTo(3));
        assertEquals(100L, BackoffStrategy.exponential(100L, 10.0, 1000L).applyTo(0));
        // Linear adds the step per retry: 500 + 250 × 1 = 750, and 500 + 250 × 4 = 1500 is capped
        // to 1000.
        assertEquals(1000L, BackoffStrategy.linear(500L, 250L, 1000L).applyTo(4));
        assertEquals(750L, BackoffStrategy.linear(500L, 250L, 1000L).applyTo(1));
    }

    @Test
    public void queueRunsAtMostMaxInFlightAtOnce() {
        // One place, so only the first subject is subscribed while the second and third wait.
        ObservableQueue queue = new ObservableQueue(1);
        PublishSubject<Integer> first = PublishSubject.create();
        PublishSubject<Integer> second = PublishSubject.create();
        PublishSubject<Integer> third = PublishSubject.create();

        TestObserver<Integer> firstResult = first.compose(new addToQueue<>(queue)).test();
        TestObserver<Integer> secondResult = second.compose(new addToQueue<>(queue)).test();
        TestObserver<Integer> thirdResult = third.compose(new addToQueue<>(queue)).test();
        assertTrue(first.hasObservers());
        assertFalse(second.hasObservers());

        // A waiting observable that is disposed gives up its place.
        secondResult.dispose();
        first.onNext(1);
        first.onComplete();
        firstResult.assertValue(1).assertComplete();
        // The disposed second never gets subscribed; the place passes straight to the third.
        assertFalse(second.hasObservers());
        assertTrue(third.hasObservers());

        // An error frees the place as well.
        third.onError(new IOException());
        thirdResult.assertError(IOException.class);
        // With the third failed the queue is empty, so a new observable runs at once and completes
        // synchronously.
        Observable.just(2).compose(new addToQueue<>(queue)).test().assertValue(2).assertComplete();
    }
}
