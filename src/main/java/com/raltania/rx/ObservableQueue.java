package com.raltania.rx;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Limits how many of the observables added to it run at once. An added observable takes its place
 * in the queue when it is subscribed and is subscribed upstream once fewer than maxInFlight
 * observables run; a place is given up when the observable terminates or is disposed.
 */
public final class ObservableQueue {

    private final int mMaxInFlight;
    private final Queue<CompletableSubject> mWaiting = new ArrayDeque<>();
    private int mInFlight;

    public ObservableQueue() {
        this(1);
    }

    public ObservableQueue(int maxInFlight) {
        mMaxInFlight = maxInFlight;
    }

    public <T> ObservableSource<T> addObservable(Observable<T> observable) {
        return Observable.defer(() -> {
            final CompletableSubject turn = CompletableSubject.create();
            enqueue(turn);
            return turn.andThen(observable).doFinally(() -> release(turn));
        });
    }

    private void enqueue(CompletableSubject turn) {
        synchronized (this) {
            if (mInFlight >= mMaxInFlight) {
                mWaiting.add(turn);
                return;
            }
            mInFlight++;
        }
        turn.onComplete();
    }

    private void release(CompletableSubject turn) {
        final CompletableSubject next;
        synchronized (this) {
            // A waiting observable that is disposed only leaves the queue.
            if (mWaiting.remove(turn)) {
                return;
            }
            next = mWaiting.poll();
            if (next == null) {
                mInFlight--;
                return;
            }
        }
        next.onComplete();
    }
}
