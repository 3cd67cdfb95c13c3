/*
 * Holds back each upstream item until a condition observable reports false, then re-emits it.
 * Items are handled strictly one after another, so later items wait behind a held one.
 */
package com.raltania.rx.transformers;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

public final class bufferWhen<T> implements ObservableTransformer<T, T> {

  private final Observable<Boolean> mBufferCondition;

  public bufferWhen(Observable<Boolean> bufferCondition) {
    mBufferCondition = bufferCondition;
  }

  @Override
  public ObservableSource<T> apply(Observable<T> upstream) {
    // concatMap subscribes to the condition afresh for each event. The event is released on the
    // first false, or as soon as the condition completes, since take(1) then completes anyway.
    // BUFFER keeps later items queued meanwhile.
    return upstream
        .toFlowable(BackpressureStrategy.BUFFER)
        .concatMap(event -> mBufferCondition
            .defaultIfEmpty(false)
            // Filter for items where buffer condition is false, i.e. the buffer is open
            .filter(shouldBuffer -> !shouldBuffer)
            .take(1)
            .ignoreElements()
            .andThen(Flowable.just(event)))
        .toObservable();
  }

}
