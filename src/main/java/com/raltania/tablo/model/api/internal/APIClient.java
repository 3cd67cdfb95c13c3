/*
 * Sends API requests through a ClientSession and keeps per-request state for requests marked for
 * deduplication. Two maps under one lock work together: mRequestStates tracks each request's
 * lifecycle, and mActiveRequests holds the shared stream that repeat callers join. Refresh and
 * delete marks from outside change the state. The request pipeline reads that state before and
 * after each response to retry a request or fail it with NotFoundException. When a request
 * terminates, it is removed from both maps.
 */
package com.raltania.tablo.model.api.internal;

import com.google.common.base.Optional;
import com.raltania.rx.RxCloseable;
import com.raltania.tablo.model.api.types.APIRequest;
import com.raltania.tablo.model.client.Client;
import com.raltania.tablo.model.client.ClientSession;
import com.raltania.tablo.model.config.AppConfig;
import com.raltania.tablo.model.exceptions.api.NotFoundException;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Handles low level API access. Identical requests that are already active share one stream
 * instead of being submitted again, and a request that is in flight while its data is marked
 * stale is repeated. Concurrent requests of different types are allowed.
 */
public final class APIClient implements RxCloseable {

    private static final String TAG = "APIClient";

    private final ClientSession mSession;
    private final int mBatchSize;
    private final URL mBaseUrl;

    /**
     * A single-thread executor, so deduplicated session requests are subscribed one at a time, in
     * order.
     */
    private final Scheduler mRequestScheduler;
    /**
     * Guards both maps, and every state change and lookup takes it.
     */
    private final Object mStateLock = new Object();
    /**
     * Keyed by APIRequest, so deduplication depends on that class's equals and hashCode.
     */
    private final HashMap<APIRequest, RequestState> mRequestStates;
    private final HashMap<APIRequest, RequestHolder> mActiveRequests;
    private final boolean mShouldLogRequests;


    /** Used to keep track of all unique requests. */
    public enum RequestState {
        /**
         * Registered by a caller, but the session request has not been issued yet.
         */
        QUEUED,
        /**
         * Set on each attempt just before the session request is issued.
         */
        IN_FLIGHT,
        /**
         * A refresh mark arrived during the request: the response is emitted, and then the request
         * is repeated.
         */
        IN_FLIGHT_MUST_REFRESH,
        /**
         * The request fails with NotFoundException at its next state check.
         */
        DELETED,
        /**
         * Used to remove the request from the internal state.
         */
        DONE
    }

    private static final class RequestHolder {
        public final APIRequest request;

        // Shared stream for all subscribers of the same request.
        public final Observable<String> requestStream;

        public RequestHolder(APIRequest request, Observable<String> requestStream) {
            this.request = request;

            // Subscribe right away and replay the latest value through a subject so the request is shared.
            BehaviorSubject<String> subject = BehaviorSubject.create();
            // Subscribing here starts the request even before any caller subscribes, and the
            // BehaviorSubject hands the latest response to anyone who joins later.
            requestStream.subscribe(subject);
            this.requestStream = subject;
        }
    }

    /**
     * Private, so instances only come from open.
     */
    private APIClient(ClientSession session, int batchSize) {
        mSession = session;
        mBatchSize = batchSize;
        mBaseUrl = session.getBaseURL();
        mRequestScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
        mRequestStates = new HashMap<>();
        mActiveRequests = new HashMap<>();
        mShouldLogRequests = AppConfig.isDebug();
    }

    @Override
    public Completable close() {
        // Close errors are logged and swallowed, so the returned Completable always completes.
        return mSession.close()
                .doOnSubscribe(disposable -> Timber.d("Closing APIClient / ClientSession"))
                .doOnComplete(() -> Timber.d("Closed APIClient / Client Session"))
                .doOnError(throwable -> Timber.e(throwable, "Failed to close APIClient"))
                .onErrorComplete();
    }

    public static Observable<APIClient> open(Client client, String clientID, URL baseURL) {
        // The batch size is fixed from the client's maximum when the session opens.
        return client.open(clientID, baseURL)
                .map(simpleSession -> new APIClient(simpleSession, client.getMaxBatchSize()))
                .doOnComplete(() -> Timber.d("Opened APIClient / ClientSession."));
    }

    public Completable setPathsNeedRefresh(List<String> rawPaths) {
        // The Completable does its work only when it is subscribed, and it does so again on each
        // subscription.
        return Completable.fromRunnable(() -> setPathsNeedRefreshInternal(rawPaths));
    }

    public Completable setPathNeedsRefresh(String rawPath) {
        return Completable.fromRunnable(() -> setPathNeedsRefreshInternal(rawPath));
    }

    private void setPathsNeedRefreshInternal(List<String> rawPaths) {
        // The lock is held across the whole list, so the marks for all paths are applied together.
        synchronized (mStateLock) {
            for (String rawPath : rawPaths) {
                setPathNeedsRefreshInternal(rawPath);
            }
        }
    }

    private void setPathNeedsRefreshInternal(String rawPath) {
        synchronized (mStateLock) {
            // Iterating while calling setStateForRequest is allowed here because the key already
            // exists, so put only replaces the value and does not change the map's structure.
            for (APIRequest request : mRequestStates.keySet()) {
                if (request.requiresRefreshForNotificationPath(rawPath)) {
                    RequestState state = mRequestStates.get(request);

                    // Only requests already sent are marked. Queued requests have not been sent
                    // yet, and already marked ones stay as they are.
                    if (state == RequestState.IN_FLIGHT) {
                        setStateForRequest(request, RequestState.IN_FLIGHT_MUST_REFRESH);
                    }
                }
            }
        }
    }

    public Completable setAllPathsNeedRefresh() {
        return Completable.fromRunnable(this::setAllPathsNeedRefreshInternal);
    }

    private void setAllPathsNeedRefreshInternal() {
        synchronized (mStateLock) {
            for (APIRequest request : mRequestStates.keySet()) {
                RequestState state = mRequestStates.get(request);
                // Same rule as for a single path, but it applies to every tracked request without
                // a path match.
                if (state == RequestState.IN_FLIGHT) {
                    setStateForRequest(request, RequestState.IN_FLIGHT_MUST_REFRESH);
                }
            }
        }
    }

    public Completable setPathsDeleted(List<String> rawPaths) {
        return Completable.fromRunnable(() -> setPathsDeletedInternal(rawPaths));
    }

    public void setPathsDeletedInternal(List<String> rawPaths) {
        synchronized (mStateLock) {
            for (String rawPath : rawPaths) {
                setPathDeletedInternal(rawPath);
            }
        }
    }

    public Completable setPathDeleted(String rawPath) {
        return Completable.fromRunnable(() -> setPathDeletedInternal(rawPath));
    }

    public void setPathDeletedInternal(String rawPath) {
        synchronized (mStateLock) {
            // Every tracked request in any stored state, queued ones included, becomes DELETED.
            for (APIRequest request : mRequestStates.keySet()) {
                if (request.getPath().contains(rawPath)) {
                    setStateForRequest(request, RequestState.DELETED);
                }
            }
        }
    }

    public Observable<String> requestData(APIRequest request, Optional<Integer> batchSize) {
        // Requests without deduplication go straight to the session, and refresh and delete marks
        // never affect them.
        return request.shouldDeduplicate() ? requestDataDeduplicate(request, batchSize)
                : mSession.request(request, batchSize);
    }

    private Observable<String> requestDataDeduplicate(final APIRequest request, final Optional<Integer> batchSize) {
        // defer runs the lookup at each subscription, so a caller that subscribes after the
        // previous request ended starts a new one.
        return Observable.defer(() -> {
                // If there's already an active request, share its stream.
                synchronized (mStateLock) {
                    // An existing state, such as DELETED, is kept rather than being reset to
                    // QUEUED.
                    if (!mRequestStates.containsKey(request)) {
                        mRequestStates.put(request, RequestState.QUEUED);
                    }

                    if (!mActiveRequests.containsKey(request)) {
                        Observable<String> requestStream = createSessionRequestObservable(request, batchSize);
                        // Building the holder starts the request while the lock is held, and the
                        // actual session work runs on mRequestScheduler.
                        mActiveRequests.put(request, new RequestHolder(request, requestStream));
                    }

                    return mActiveRequests.get(request).requestStream;
                }
        });
    }

    private Observable<String> createSessionRequestObservable(APIRequest request, Optional<Integer> batchSize) {
        return Observable.defer(() -> {
            // Runs again on each retry, so every attempt re-checks the state and issues a new
            // session request.
            synchronized (mStateLock) {
                if (mRequestStates.containsKey(request)) {
                    RequestState state = mRequestStates.get(request);

                    // If a parent object has been deleted, return a 404.
                    if (state == RequestState.DELETED) {
                        // DONE removes the entry, and the error skips the session call entirely.
                        setStateForRequest(request, RequestState.DONE);
                        return Observable.error(new NotFoundException());
                    }
                }

                // Setting IN_FLIGHT on each attempt also clears an earlier IN_FLIGHT_MUST_REFRESH,
                // so a retry is not repeated unless a new refresh mark arrives.
                setStateForRequest(request, RequestState.IN_FLIGHT);

                return mSession.request(request, batchSize);
            }

        }).switchMap(response -> {
            synchronized (mStateLock) {
                if (mRequestStates.containsKey(request)) {
                    RequestState state = mRequestStates.get(request);

                    // The state is checked after each response, so marks that arrive while a
                    // request is in flight take effect here.
                    switch (state) {
                        // Example: a refresh mark arrives mid-request, so the old response is
                        // emitted first and the exception then triggers a retry that fetches fresh
                        // data.
                        case IN_FLIGHT_MUST_REFRESH:
                            // Emit the stale response and then force a retry.
                            return Observable.just(response)
                                    .concatWith(Observable.error(new InFlightMustRefreshException()));

                        case DELETED:
                            // If a parent object has been deleted, return a 404.
                            return Observable.error(new NotFoundException());

                        default:
                            break;
                    }
                }

                return Observable.just(response);
            }

        }).retry((attempts, throwable) -> {
            // Retry if the request is marked as in-flight-must-refresh.
            if (throwable instanceof InFlightMustRefreshException) {
                Timber.d("repeating request for " + request);
                return true;
            }
            // Any other error, NotFoundException included, ends the stream. There is no limit on
            // refresh retries.
            return false;

        }).doAfterTerminate(() -> {
            synchronized (mStateLock) {
                // Clear ourselves as an active request and set the state to done.
                mActiveRequests.remove(request);
                setStateForRequest(request, RequestState.DONE);
            }

        }).subscribeOn(mRequestScheduler);
    }

    /**
     * All state changes go through here, under the lock.
     */
    private void setStateForRequest(APIRequest request, RequestState state) {
        synchronized (mStateLock) {
            // Marks for requests that are not tracked, such as ones already DONE, are ignored.
            if (!mRequestStates.containsKey(request)) {
                Timber.d("setStateForRequest: Not marking " + request + " as " + state + ": is not known to APIClient.");
                return;
            }

            if (mShouldLogRequests) {
                Timber.d("[" + state + "] " + request);
            }

            // DONE is never stored: removing the entry is what ends tracking.
            if (state == RequestState.DONE) {
                mRequestStates.remove(request);
            } else {
                mRequestStates.put(request, state);
            }
        }
    }

    public Observable<Boolean> isBusy() {
        return mSession.isBusy();
    }

    public int getBatchSize() {
        return mBatchSize;
    }

    public URL getBaseURL() {
        return mBaseUrl;
    }

    /**
     * A Throwable used only inside the pipeline, to signal the retry operator to repeat the
     * request.
     */
    private static final class InFlightMustRefreshException extends Throwable { }
}
