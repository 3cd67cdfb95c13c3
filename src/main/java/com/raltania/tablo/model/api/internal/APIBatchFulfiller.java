/*
 * Loads the objects of a Fulfillable collection batch by batch. fulfill takes up to the mediator's
 * batch size of paths, pending paths before stale ones, and reads them through the mediator. It
 * applies the results to the collection and emits each updated collection. Once a batch completes,
 * the next batch is taken from the updated collection, and this repeats until no paths are left. A
 * single SerialDisposable holds the current batch subscription, so disposing the outer stream
 * cancels whichever batch is running.
 */
package com.raltania.tablo.model.api.internal;

import com.google.common.base.Optional;
import com.raltania.common.ObjectHolder;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.model.api.APIMediator;
import com.raltania.tablo.model.api.data.Fulfillable;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import io.reactivex.rxjava3.core.Emitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.SerialDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final public class APIBatchFulfiller<T extends ObjectType, Collection extends Fulfillable<T>> {

    private static final String TAG = "APIBatchFulfiller";

    private final APIMediator mMediator;
    private final Class<T> mObjectClass;

    public APIBatchFulfiller(APIMediator mediator, Class<T> objectClass) {
        mMediator = mediator;
        mObjectClass = objectClass;
    }

    public Observable<Collection> fulfill(Collection fulfillable) {
        return Observable.create(emitter -> {
            SerialDisposable disposable = new SerialDisposable();
            // Setting the SerialDisposable as the emitter's disposable lets each later batch
            // replace its predecessor while one dispose call still stops the whole chain.
            emitter.setDisposable(disposable);

            // Start the batches.
            List<ObjectPath> paths = getNextBatch(fulfillable, mMediator.getBatchSize());
            if (paths.size() > 0) {
                iterate(fulfillable, paths, emitter, disposable);
            } else {
                // With nothing pending or stale, for example an empty collection or a batch size
                // of 0, the stream completes without emitting.
                emitter.onComplete();
            }

        });
    }

    private void iterate(Collection fulfillable,
                         List<ObjectPath> paths,
                         Emitter<? super Collection> emitter,
                         SerialDisposable serialDisposable) {
        final int batchSize = mMediator.getBatchSize();
        Observable<Collection> observable = readAndApplyBatch(fulfillable, paths);

        // The holder carries the last collection emitted by this batch into onComplete, where it
        // seeds the next batch.
        ObjectHolder<Collection> updatedCollection = new ObjectHolder<>(null);

        Disposable disposable = observable.subscribeWith(new safeDisposableObserver<Collection>() {
            @Override
            public void onNext(Collection newUpdated) {
                updatedCollection.set(newUpdated);
                emitter.onNext(newUpdated);
            }

            @Override
            public void onError(Throwable e) {
                emitter.onError(e);
            }

            @Override
            public void onComplete() {
                // If the batch completed without emitting, there is no updated collection to take
                // paths from, so the stream completes instead of requesting the same paths again.
                if (updatedCollection.get() == null) {
                    emitter.onComplete();
                    return;
                }

                Collection updated = updatedCollection.get();

                List<ObjectPath> paths = getNextBatch(updated, batchSize);
                if (paths.size() > 0) {
                    // Each call starts the next batch from inside the previous batch's completion
                    // callback, reusing the same emitter and SerialDisposable.
                    iterate(updated, paths, emitter, serialDisposable);
                } else {
                    emitter.onComplete();
                }
            }
        });
        // Replacing the previous disposable disposes the finished batch's subscription and keeps
        // only the running one.
        serialDisposable.set(disposable);
    }

    private Observable<Collection> readAndApplyBatch(Collection fulfillable, List<ObjectPath> paths) {
        Observable<Map<ObjectPath, Fulfilled<T>>> objectsObservable =
                mMediator.readBatchObjects(paths, fulfillable.getObjectClass(), Optional.absent());

        // applyUpdates returns the updated collection, which is cast back to this class's
        // collection type.
        return objectsObservable.map((objects) -> (Collection) fulfillable.applyUpdates(objects));
    }

    private List<ObjectPath> getNextBatch(Collection fulfillable, int batchSize) {
        // Batch requests always contain the specified maximum number of items unless there are fewer items left to request.

        // First, add new paths from the pending set.
        int pendingSize = Math.min(batchSize, fulfillable.getPendingPaths().size());
        // The min keeps subList in bounds when fewer paths are pending than the batch size.
        List<ObjectPath> paths = new ArrayList<>(fulfillable.getPendingPaths().subList(0, pendingSize));

        // Next, fill the remainder of the batch from the stale set.
        if (paths.size() < batchSize) {
            int remaining = batchSize - paths.size();
            // Example: batchSize 50, 30 pending and 40 stale paths gives 30 pending plus the first
            // 20 stale, 50 in total.
            int staleSize = Math.min(remaining, fulfillable.getStalePaths().size());
            // Appends to a copy of the pending paths, leaving the collection's own pending list
            // untouched.
            paths.addAll(fulfillable.getStalePaths().subList(0, staleSize));
        }

        return paths;
    }
}
