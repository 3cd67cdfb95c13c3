/*
 * Fans JSON values and deletions for API paths out to reactive subscribers. Each register call
 * wraps its paths in an Observation whose subject emits lists of values. dispatch matches events
 * against each Observation's normalized paths, pushing values with onNext and deletions with
 * onError. Adding observations, dispatching and closing run on one single-thread scheduler and
 * take the lock on mObservations, so they happen one at a time in submission order. After close,
 * each subject still in the set errors with ClosedException, and later registrations and
 * dispatches fail the same way.
 */
package com.raltania.tablo.model.api.internal.dispatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonElement;
import com.raltania.tablo.model.api.types.APIPath;
import com.raltania.tablo.model.api.types.NormalizedPath;
import com.raltania.tablo.model.exceptions.api.ClosedException;
import com.raltania.tablo.model.exceptions.api.DeletedException;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public final class APIDispatcher {
    /**
     * A concurrent set: getAllPaths iterates it without the lock, while the other reads and writes
     * happen under synchronized(mObservations). Membership uses Observation's identifier-based
     * equality.
     */
    private final Set<Observation> mObservations = Sets.newConcurrentHashSet();

    /**
     * Set once by close and never reset. It is written under the lock, but register also reads it
     * without the lock.
     */
    private boolean mClosed;

    /**
     * One thread gives a single ordered queue for adds, removals through removeObservation,
     * dispatches, closes and getAllPaths.
     */
    private ExecutorService mDispatchExecutor = Executors.newSingleThreadExecutor();
    private Scheduler mDispatchScheduler = Schedulers.from(mDispatchExecutor);

    /**
     * When two observations register paths that normalize equally, the one met first in set
     * iteration order is kept, and this concurrent set defines no iteration order.
     */
    public Observable<List<APIPath>> getAllPaths() {
        return Observable.fromCallable(() -> {
            Set<NormalizedPath> included = new HashSet<>();
            List<APIPath> paths = new ArrayList<>();
            for (Observation observation : mObservations) {
                for (APIPath path : observation.getPaths()) {
                    // Keep only the first path for each normalized path.
                    if (included.contains(path.getNormalized())) {
                        continue;
                    }
                    included.add(path.getNormalized());
                    paths.add(path);
                }
            }
            return paths;
        }).subscribeOn(mDispatchScheduler);
    }

    public Observable<JsonElement> register(
            APIPath path
    ) {
        return register(path, true);
    }

    public Observable<JsonElement> register(
            APIPath path,
            boolean errorOnDelete
    ) {
        // Wraps the single path in a list; each emitted list then holds at least one element, and
        // the last one is the newest value.
        return register(Lists.newArrayList(path), errorOnDelete)
                .map(values -> values.get(values.size() - 1));
    }

    public Observable<List<JsonElement>> register(
            List<? extends APIPath> paths
    ) {
        return register(paths, true);
    }

    public Observable<List<JsonElement>> register(
            List<? extends APIPath> paths,
            boolean errorOnDelete
    ) {
        // Checked without the lock, so a close() still in flight can miss this check.
        // addObservation() checks again under the lock on the dispatch thread.
        if (mClosed) {
            return Observable.error(new ClosedException());
        }
        synchronized (mObservations) {
            // Each Observation gets a fresh random identifier, so registering the same paths twice
            // yields two independent subscriptions.
            Observation observation = new Observation(paths, errorOnDelete);
            // The observation is added only when the result is subscribed, on the dispatch thread.
            // andThen then subscribes to the subject on that same thread, so any dispatch queued
            // after the add finds a subscriber. The PublishSubject replays nothing, so values
            // dispatched before the add are not seen. On dispose, the removal runs directly on the
            // disposing thread under the lock.
            return Completable.fromRunnable(() -> addObservation(observation))
                    .subscribeOn(mDispatchScheduler)
                    .andThen(observation.getSubject()
                            // We have to remove an observation if we propagate an error.
                            .onErrorResumeNext(error -> removeObservation(observation)
                                    .andThen(Observable.error(error)))
                            // Attempt to remove the observation if unsubscribed.
                            .doOnDispose(() -> removeObservationInternal(observation)));
        }
    }

    /**
     * Used on the error path, so the observation leaves the set on the dispatch thread before the
     * error reaches the subscriber.
     */
    private Completable removeObservation(
            Observation observation
    ) {
        return Completable.fromRunnable(() -> removeObservationInternal(observation))
                .subscribeOn(mDispatchScheduler);
    }

    /**
     * Returns whether the observation was still present; it is false after close has cleared the
     * set or after an earlier removal.
     */
    private boolean removeObservationInternal(
            Observation observation
    ) {
        synchronized (mObservations) {
            return mObservations.remove(observation);
        }
    }

    private void addObservation(
            Observation observation
    ) {
        synchronized (mObservations) {
            if (mClosed) {
                throw new ClosedException();
            }
            mObservations.add(observation);
        }
    }

    public Completable dispatch(
            APIDispatchEvent event
    ) {
        return dispatch(Lists.newArrayList(event));
    }

    /**
     * Sorts the batch into value pairs, kept in event order, and a set of deleted normalized
     * paths. All values are delivered before any deletes, so a path that gets both in one batch
     * first emits the value and then errors. Once closed, it throws ClosedException, which becomes
     * the Completable's error.
     */
    public Completable dispatch(
            List<APIDispatchEvent> events
    ) {
        return Completable.fromRunnable(() -> {
            synchronized (mObservations) {
                if (mClosed) {
                    throw new ClosedException();
                }
                List<NormalizedPathObjectPair> values = new ArrayList<>();
                Set<NormalizedPath> deleted = new HashSet<>();
                for (APIDispatchEvent event : events) {
                    switch (event.getType()) {
                        case VALUE:
                            APIPath path = event.getPath();
                            // VALUE events come only from the value factory, which always stores a
                            // present value.
                            JsonElement value = event.getValue().get();
                            values.add(new NormalizedPathObjectPair(path.getNormalized(), value));
                            break;
                        case DELETE:
                            deleted.add(event.getPath().getNormalized());
                            break;
                    }
                }
                if (!values.isEmpty()) {
                    dispatchValues(values);
                }
                if (!deleted.isEmpty()) {
                    dispatchDeletes(deleted);
                }
            }
        }).subscribeOn(mDispatchScheduler);
    }

    /**
     * Called with the lock already held; Java monitors are reentrant. Each observation gets, in
     * batch order, the values whose paths it watches, as one list; an observation matching none
     * gets no emission. Example: pairs for A, B, A and an observation on {A} emit [a1, a2], which
     * the single-path register reduces to a2, the newest.
     */
    private void dispatchValues(
            List<NormalizedPathObjectPair> pairs
    ) {
        synchronized (mObservations) {
            for (Observation observation : mObservations) {
                List<JsonElement> elements = new ArrayList<>();
                for (NormalizedPathObjectPair pair : pairs) {
                    if (observation.getNormalizedPaths().contains(pair.path)) {
                        elements.add(pair.object);
                    }
                }
                if (elements.size() > 0) {
                    observation.getSubject().onNext(elements);
                }
            }
        }
    }

    /**
     * Observations registered with errorOnDelete false are skipped and never hear of deletions.
     * Each other observation that watches any deleted path gets one DeletedException listing only
     * the paths it shares with the batch. That terminates its subject, and register's error
     * handler then removes it.
     */
    private void dispatchDeletes(
            Set<NormalizedPath> deleted
    ) {
        synchronized (mObservations) {
            for (Observation observation : mObservations) {
                if (!observation.shouldErrorOnDelete()) {
                    continue;
                }
                Set<NormalizedPath> removed = new HashSet<>(deleted);
                removed.retainAll(observation.getNormalizedPaths());
                if (removed.size() > 0) {
                    List<NormalizedPath> removed_l = Lists.newArrayList();
                    removed_l.addAll(removed);
                    observation.getSubject().onError(new DeletedException(removed_l));
                }
            }
        }
    }

    /**
     * Marks the dispatcher closed, errors each current subject with ClosedException and empties
     * the set. A failure is logged and swallowed, so the returned Completable always completes.
     */
    public Completable close() {
        return Completable.fromRunnable(() -> {
            synchronized (mObservations) {
                Timber.d("Closing APIDispatcher.");
                mClosed = true;
                for (Observation observation : mObservations) {
                    observation.getSubject().onError(new ClosedException());
                }
                mObservations.clear();
                Timber.d("Closed APIDispatcher");
            }
        }).subscribeOn(mDispatchScheduler)
                .doOnError(error -> Timber.e(error, "Failed to close APIDispatcher"))
                .onErrorComplete();
    }

    /**
     * A list of these keeps duplicate paths and their order, which a map keyed by path would lose.
     */
    private static final class NormalizedPathObjectPair {
        public NormalizedPath path;
        public JsonElement object;

        public NormalizedPathObjectPair(
                NormalizedPath path,
                JsonElement object
        ) {
            this.path = path;
            this.object = object;
        }

        @Override
        public String toString() {
            return "NormalizedPathObjectPair(" + path + ", " + object + ")";
        }
    }
}
