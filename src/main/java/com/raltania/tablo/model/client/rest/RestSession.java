/*
 * Runs REST calls for one base URL over a dedicated OkHttp client. The client adds a user agent,
 * answers authentication challenges through RestAuthenticator, and applies fixed timeouts. Each
 * request is turned into a tagged HTTP call, run on the IO scheduler, and passed to the
 * ObservableQueue for its priority. Subscribe, item, error and dispose callbacks keep a shared
 * in-flight count that is published through a BehaviorSubject and read by isBusy. close cancels
 * every call carrying the session's tag.
 */
package com.raltania.tablo.model.client.rest;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.raltania.common.ObjectHolder;
import com.raltania.common.utils.OkHttp3Utils;
import com.raltania.rx.ObservableQueue;
import com.raltania.rx.transformers.addToQueue;
import com.raltania.tablo.model.api.APIAuthenticator;
import com.raltania.tablo.model.api.types.APIRequest;
import com.raltania.tablo.model.client.ClientSession;
import com.raltania.tablo.model.client.RestURLRequestComponents;
import com.raltania.tablo.model.config.AppConfig;
import com.raltania.tablo.model.exceptions.api.InvalidRequestException;
import com.raltania.tablo.model.http.RxHttp;
import com.raltania.tablo.model.http.UserAgentInterceptor;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import timber.log.Timber;

public class RestSession implements ClientSession {

    /**
     * Both the size given to each priority queue and the busy threshold. isBusy counts across all
     * priorities, so ten requests in total already report busy.
     */
    private static final int MAX_IN_FLIGHT_REQUESTS = 10;
    private static final int HTTP_READ_TIMEOUT_MS = 30_000;
    private static final int HTTP_CONNECT_TIMEOUT_MS = 10_000;

    /**
     * Attached to every call so close can find and cancel them.
     */
    private static final String REQUEST_TAG = "/rest/session/";
    private static final String TAG = "RestSession";

    /**
     * Guards the counter update and the subject emission as one step, so emitted counts stay in
     * the order the counter changed.
     */
    private final Object mInFlightUpdateLock = new Object();

    private final URL mBaseURL;
    private final OkHttpClient mHttpClient;
    private final AtomicLong mRequestCount;
    private final AtomicLong mInFlightRequests;
    private final BehaviorSubject<Long> mInFlightSubject;
    /**
     * Holds one queue per Priority value, filled in the constructor.
     */
    private Map<APIRequest.Priority, ObservableQueue> mRequestQueues;

    private final APIAuthenticator mAuthenticator;

    public RestSession(final URL baseUrl, APIAuthenticator authenticator) {
        if (baseUrl == null) {
            throw new IllegalArgumentException("baseUrl must not be null");
        }
        mBaseURL = baseUrl;
        // OkHttp calls the authenticator when a response is an authentication challenge, so signed
        // headers are added only on retry.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addNetworkInterceptor(new UserAgentInterceptor())
                .authenticator(new RestAuthenticator(authenticator))
                .readTimeout(HTTP_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .connectTimeout(HTTP_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (AppConfig.versionUsesStetho()) {
            builder.addNetworkInterceptor(new StethoInterceptor());
        }
        mHttpClient = builder.build();

        mRequestCount = new AtomicLong(0);
        mInFlightRequests = new AtomicLong(0);
        // Starting at 0 means a new isBusy subscriber at once receives false.
        mInFlightSubject = BehaviorSubject.createDefault(0L);
        mRequestQueues = initialiseRequestQueues(MAX_IN_FLIGHT_REQUESTS);

        mAuthenticator = authenticator;
    }

    @Override
    public URL getBaseURL() {
        return mBaseURL;
    }

    @Override
    public Completable close() {
        // Deferred until subscribed; only calls with REQUEST_TAG on this client are cancelled.
        return Completable.fromRunnable(() -> OkHttp3Utils.cancelCallsWithTag(mHttpClient, REQUEST_TAG));
    }

    @Override
    public Observable<Boolean> isBusy() {
        // distinctUntilChanged runs on counts, not on the boolean, so 3 then 4 yields false twice;
        // a change from 9 to 10 yields false then true.
        return mInFlightSubject.distinctUntilChanged().map(l -> l >= MAX_IN_FLIGHT_REQUESTS);
    }


    @Override
    public Observable<String> request(APIRequest request) {
            // No connection speed means the default timeouts are used.
            return request(request, Optional.absent());
    }

    @Override
    public Observable<String> request(APIRequest request, Optional<Integer> connectionSpeed) {
        try {
            // Strip the remote-watch WAMP flag from the body before sending.
            removeBooleanFromRequestbody(request, "remoteWatchShouldUseWamp", true);

            // Read once, so logging stays consistent for the life of this request.
            final boolean willPrintDebuggingLogs = AppConfig.versionLogsRestRequests();

            final RestURLRequestComponents urlRequestComponents
                    = RestURLRequestComponents.createFromResource(mAuthenticator, request, mBaseURL, connectionSpeed);
            // connectionSpeed is used as a millisecond timeout for both write and read; for
            // example Optional.of(5000) gives 5000 ms for each, and absent gives 30000 ms for
            // each.
            final int writeTimeout = connectionSpeed.or(30_000);
            final Request httpRequest = urlRequestComponents.createRequestWithTag(Optional.of(REQUEST_TAG));
            // Numbers are per session, start at 0, and appear only in log lines.
            final long requestNumber = mRequestCount.getAndIncrement();

            // Mutable holders let the separate callbacks share the start time and whether the call
            // ended; -1 marks "not started".
            final ObjectHolder<Long> startTime = ObjectHolder.hold(-1L);
            final ObjectHolder<Boolean> finished = ObjectHolder.hold(false);

            return RxHttp.request(
                    mHttpClient,
                    httpRequest,
                    connectionSpeed.or(HTTP_READ_TIMEOUT_MS),
                    writeTimeout)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> {
                        // The count rises on subscribe and falls once, at the first item, error,
                        // or a dispose that comes before either.
                        long requestsInFlight = incrementActiveCount();
                        startTime.set(System.currentTimeMillis());
                        if (!willPrintDebuggingLogs) {
                            return;
                        }

                        String url = httpRequest.url().url().toString();
                        String body = urlRequestComponents.getBody().orNull();

                        String logMessage = "RestSession(): "
                                + "(in flight: " + requestsInFlight + ") #" + requestNumber + " SEND "
                                + request.getPriority() + " "
                                + request.getMethod() + " " + url;

                        Timber.d(body != null ? logMessage + " body='" + body + "'" : logMessage);
                    })
                    .doOnNext(s -> {
                        long requestsInFlight = decrementActiveCount();
                        finished.set(true);
                        if (!willPrintDebuggingLogs) {
                            return;
                        }

                        // If the start time was never set, the duration is logged as 0 ms.
                        long requestMs = startTime.get() > 0 ? System.currentTimeMillis() - startTime.get() : 0;

                        Timber.d("RestSession(): "
                                + "(in flight: " + requestsInFlight + ") #" + requestNumber + " RECV "
                                + "(" + requestMs + "ms) "
                                + "'" + s + "'");
                    })
                    .doOnError(error -> {
                        long requestsInFlight = decrementActiveCount();
                        finished.set(true);
                        if (!willPrintDebuggingLogs) {
                            return;
                        }
                        Timber.d("RestSession(): "
                                + "(in flight: " + requestsInFlight + ") #" + requestNumber + " ERROR " + error);
                    })
                    .doOnDispose(() -> {
                        // A dispose after an item or error skips the decrement, since that
                        // callback already did it.
                        if (!finished.get()) {
                            long requestsInFlight = decrementActiveCount();
                            if (!willPrintDebuggingLogs) {
                                return;
                            }
                            Timber.d("RestSession(): "
                                    + "(in flight: " + requestsInFlight + ") #" + requestNumber + " CANCELLED ");
                        }
                    })
                    .compose(new addToQueue<>(requestQueueForPriority(request.getPriority())))
                    ;
        } catch (InvalidRequestException e) {
            // Building the request can throw InvalidRequestException; it is returned as an error
            // Observable so callers receive it through onError, not as a thrown exception.
            return Observable.error(e);
        }
    }

    /**
     * Returns the new count and publishes it only when it differs from the subject's current
     * value.
     */
    private long incrementActiveCount() {
        synchronized (mInFlightUpdateLock) {
            long requestsInFlight = mInFlightRequests.incrementAndGet();
            Long n = mInFlightSubject.getValue();
            if (n != null && n != requestsInFlight) {
                mInFlightSubject.onNext(requestsInFlight);
            }
            return requestsInFlight;
        }
    }

    private long decrementActiveCount() {
        synchronized (mInFlightUpdateLock) {
            long requestsInFlight = mInFlightRequests.decrementAndGet();
            Long n = mInFlightSubject.getValue();
            if (n != null && n != requestsInFlight) {
                mInFlightSubject.onNext(requestsInFlight);
            }
            return requestsInFlight;
        }
    }

    private ObservableQueue requestQueueForPriority(APIRequest.Priority priority) {
        return mRequestQueues.get(priority);
    }

    /**
     * Removes a boolean from a request body. If it doesn't exist, returns the default value.
     */
    protected boolean removeBooleanFromRequestbody(
            APIRequest request,
            String key,
            boolean defaultValue) {

        // A body that is not a Map is left unchanged and the default is returned.
        if (!(request.getBody() instanceof Map)) {
            return defaultValue;
        }
        final Map<String, Object> database = (Map<String, Object>) request.getBody();

        // The key is removed even when its value is not a Boolean; for example a "true" string is
        // dropped and the default is returned.
        final Object value = database.remove(key);
        if (!(value instanceof Boolean)) {
            return defaultValue;
        }

        return (boolean) value;

    }

    /**
     * Every priority gets its own queue with the same limit, so the limit applies per priority,
     * not to the session as a whole.
     */
    private static Map<APIRequest.Priority, ObservableQueue> initialiseRequestQueues(int inFlightLimit) {
        Map<APIRequest.Priority, ObservableQueue> requestQueues = Maps.newHashMap();
        final APIRequest.Priority[] priorities = APIRequest.Priority.values();
        for (final APIRequest.Priority priority : priorities) {
            requestQueues.put(priority, new ObservableQueue(inFlightLimit));
        }
        return requestQueues;
    }
}
