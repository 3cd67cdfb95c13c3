/*
 * Hands the upstream observable to an ObservableQueue and emits whatever observable the queue
 * returns in its place; the queue is the only state this transformer holds.
 */
package com.raltania.rx.transformers;

import com.raltania.rx.ObservableQueue;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

public class addToQueue<Value> implements ObservableTransformer<Value, Value> {

    private final ObservableQueue mQueue;

    public addToQueue(ObservableQueue queue) {
        mQueue = queue;
    }

    @Override
    public ObservableSource<Value> apply(Observable<Value> upstream) {
        return mQueue.addObservable(upstream);
    }
}
