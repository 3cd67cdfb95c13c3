/*
 * Fake ClientSession that answers API requests from a TestCase instead of the network. Each
 * request becomes a method-and-endpoint key, and a per-key counter picks the next scripted
 * response. A POST to /batch is assembled from the next GET response for each listed endpoint.
 * Non-2xx status codes are mapped to API exceptions; otherwise the body is emitted after the
 * configured delay. Lookups run on a single-thread scheduler, so they are handled in subscription
 * order. setTestCase must run before any request, because it creates the counter map.
 */
package com.raltania.tablo.model.api.internal.test;

import com.google.common.base.Optional;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.api.RestAPIAuthenticator;
import com.raltania.tablo.model.api.types.APIRequest;
import com.raltania.tablo.model.client.ClientSession;
import com.raltania.tablo.model.client.RestURLRequestComponents;
import com.raltania.tablo.model.exceptions.api.ClientException;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.model.exceptions.api.ServerException;
import com.raltania.tablo.model.exceptions.api.UnexpectedStatusCodeException;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Request;

import timber.log.Timber;

public final class TestClientSession implements ClientSession {

    /**
     * Constant gate for the request numbering, in-flight counting and SEND/RECV/ERROR log lines
     * below.
     */
    private static final boolean USE_ADVANCED_LOGGING = true;
    private static final String TAG = "TestClientSession";

    private final URL mBaseUrl;
    private Optional<TestCase> mTestCase;
    /**
     * Counts requests per key since the last setTestCase; each count is also the index of that
     * key's next response.
     */
    private Map<TestRequest, Integer> mRequestIndexes;
    private long mResponseDelayMillis = 0;

    private final Scheduler mRequestScheduler;
    /**
     * A single thread, so scripted responses are consumed one at a time and the counters are not
     * touched concurrently by request lookups.
     */
    private final ExecutorService mRequestExecutor;
    /**
     * Sequence numbers used only in log lines.
     */
    private AtomicLong mRequestCount;
    /**
     * Incremented on subscribe and decremented on a value or an error; read only for logging.
     */
    private AtomicLong mInFlightRequests;

    private boolean mResponseLoggingEnabled;

    public TestClientSession(URL baseURL) {
        mBaseUrl = baseURL;

        mRequestCount = new AtomicLong(0);
        mInFlightRequests = new AtomicLong(0);
        mRequestExecutor = Executors.newSingleThreadExecutor();
        mRequestScheduler = Schedulers.from(mRequestExecutor);
    }

    public void setResponseLoggingEnabled(boolean enabled) {
        mResponseLoggingEnabled = enabled;
    }

    @Override
    public Completable close() {
        // Completes immediately and only logs when subscribed and when completed.
        return Completable.complete().
                doOnSubscribe(disposable -> Timber.i("Test Client: Closing")).
                doOnComplete(() -> Timber.i("Test Client: Closed"));
    }

    @Override
    public Observable<Boolean> isBusy() {
        // This session never reports itself busy.
        return Observable.just(false);
    }

    @Override
    public Observable<String> request(APIRequest request) {
        return request(request, Optional.absent());
    }

    @Override
    public Observable<String> request(APIRequest request, Optional<Integer> version) {
        // The real URL and body are built here only for the log line; the response lookup works
        // from the APIRequest directly.
        RestURLRequestComponents descriptor = RestURLRequestComponents.createFromResource(
                new RestAPIAuthenticator(),
                request,
                mBaseUrl,
                version);
        Request okHttpRequest = descriptor.createRequestWithTag(Optional.absent());

        final long requestNum;
        if (USE_ADVANCED_LOGGING) {
            // Taken when request is called, not when the result is subscribed, so numbers follow
            // call order.
            requestNum = mRequestCount.getAndIncrement();
        } else {
            requestNum = 0;
        }

        // Deferred so a response is consumed per subscription: resubscribing, for example on
        // retry, advances the counter and gets the next scripted response.
        return Observable.defer(() -> {
            // Get the test response
            final APIResponse response;

            // First try to determine if this is a batch request, if so, return the batch of responses
            TestAPIRequest testRequest = new TestAPIRequest(request);
            Optional<List<String>> batch = testRequest.getBatch();
            if (batch.isPresent()) {
                // A batch gets one combined 200 response; failures for single endpoints show up as
                // nulls inside it rather than as an error.
                response = getBatchedResponse(batch.get());
            } else {
                // Throws NoSuchElementException once the script for this key is used up; thrown
                // inside defer, it reaches the subscriber as an error.
                response = nextResponseForRequest(testRequestFromResource(request));
            }

            // Fail the source if the status code is invalid
            try {
                // A non-2xx code becomes an error emission instead of a value.
                validateStatusCode(request, response);
            } catch (Exception e) {
                return Observable.error(e);
            }

            // Return the response source
            if (response != null) {
                // The delay applies only to successful responses; errors are emitted at once.
                return Observable.just(response.getContent().getSource()).
                        delay(mResponseDelayMillis, TimeUnit.MILLISECONDS);
            } else {
                return Observable.error(new NullPointerException("response is null"));
            }
        }).
                subscribeOn(mRequestScheduler).
                flatMap(source -> Observable.fromCallable(source::readUtf8)).
                doOnSubscribe(disposable -> {
                    // Runs at subscription, before the deferred lookup executes on the scheduler,
                    // so SEND is logged before a response is chosen.
                    final long inFlight;
                    if (USE_ADVANCED_LOGGING) {
                        inFlight = mInFlightRequests.incrementAndGet();

                        String url = okHttpRequest.url().url().toString();
                        // Null for requests without a body, in which case nothing is added to the
                        // log line.
                        String body = descriptor.getBody().orNull();

                        String logLine = "(in flight: " + inFlight + ") #" + requestNum + " SEND " +
                                request.getMethod() + " " + url;

                        if (body != null) {
                            logLine += " body='" + body + "'";
                        }

                        log(logLine);
                    }
                }).
                doOnNext(responseBody -> {
                    if (USE_ADVANCED_LOGGING) {
                        // Balances the increment made on subscribe.
                        long inFlight = mInFlightRequests.decrementAndGet();
                        log("(in flight: " + inFlight + ") #" + requestNum + " RECV '" + responseBody + "'");
                    }
                }).
                doOnError(error -> {
                    if (USE_ADVANCED_LOGGING) {
                        long inFlight = mInFlightRequests.decrementAndGet();
                        log("(in flight: " + inFlight + ") #" + requestNum + " ERROR " + error);
                    }
                });
    }

    @Override
    public URL getBaseURL() {
        return mBaseUrl;
    }

    public void setTestCase(Optional<TestCase> testCase) {
        mTestCase = testCase;
        // Starting a new test case resets every key's counter to zero, so each key's first
        // scripted response is served next.
        mRequestIndexes = new HashMap<>();
    }

    public int requestCountForResource(APIRequest resource) {
        // Also the index its next response will come from; setTestCase must have run first,
        // because it creates the map.
        TestRequest testRequest = testRequestFromResource(resource);
        Integer numRequests = mRequestIndexes.get(testRequest);
        return numRequests == null ? 0 : numRequests;
    }

    public APIResponse getBatchedResponse(List<String> endpoints) {
        JsonObject batchResponseJSON = new JsonObject();

        // Each endpoint is looked up as a GET and uses up one of its responses, so batch and
        // single requests share counters. For endpoints a and b, where only a has a 200 response,
        // the result is {"a": ..., "b": null}.
        for (String endpoint : endpoints) {
            try {
                APIResponse response = nextResponseForRequest(testRequestFromResource(APIRequest.GET(endpoint)));

                // An error response adds null instead of failing the batch; a 2xx response must
                // hold a JSON string.
                if (isStatusCodeValid(response.getStatusCode())) {
                    JsonElement responseJSON = APIParser.createGson().
                            fromJson(response.getContent().getString(), JsonElement.class);
                    batchResponseJSON.add(endpoint, responseJSON);
                } else {
                    batchResponseJSON.add(endpoint, null);
                }
            } catch (NoSuchElementException ignored) {
                // If we have no more responses for the current endpoints, just set the JSON to be null
                batchResponseJSON.add(endpoint, null);
            }
        }

        // The batch as a whole always reports 200.
        return new APIResponse(200, new APIResponseContent(APIResponseContent.Type.JSON, batchResponseJSON.toString()));
    }

    /**
     * @return The next response if we have one, otherwise throws NoSuchElementException
     */
    public APIResponse nextResponseForRequest(TestRequest request) {
        String logPrefix = mBaseUrl.toString();
        // The counter is bumped before the lookup, so a request that finds no response still
        // counts.
        int requestCount = 0;
        if (mRequestIndexes.get(request) != null) {
            requestCount = mRequestIndexes.get(request);
        }
        mRequestIndexes.put(request, requestCount + 1);

        // mTestCase is null until setTestCase runs and absent when no script is set; both cases
        // end in the exception below.
        if (mTestCase != null && mTestCase.isPresent()) {
            Optional<APIResponse> nextResponse = mTestCase.get().responseForRequest(request, requestCount);
            if (nextResponse != null && nextResponse.isPresent()) {
                APIResponse response = nextResponse.get();
                if (mResponseLoggingEnabled) {
                    Timber.i(logPrefix + " <- " + response);
                }
                return response;
            }
        }

        throw new NoSuchElementException("No remaining test responses for request: " + request);
    }

    private static void validateStatusCode(APIRequest resource, APIResponse response) {
        int statusCode = response.getStatusCode();
        // The 2xx range passes, the same range as isStatusCodeValid.
        if (statusCode >= 200 && statusCode < 300) {
            // Success
            return;
        }

        // 404 is tested before the general 4xx branch so it gets its own exception.
        if (statusCode == 404) {
            throw new NotFoundException();
        } else if (statusCode >= 400 && statusCode < 500) {
            // The scripted body is parsed into the exception's details, so a 4xx response here
            // should carry JSON.
            ClientException.ErrorDetails details = parseClientErrorDetails(response.getContent().getString());
            throw new ClientException(statusCode, details);
        } else if (statusCode >= 500 && statusCode < 600) {
            ServerException.ErrorInfo info = parseServerErrorDetails(response.getContent().getString());
            throw new ServerException(statusCode, info);
        } else {
            // Codes outside 200–599, such as 100, and 3xx codes such as 302 land here with the raw
            // body.
            throw new UnexpectedStatusCodeException(statusCode, response.getContent().getString());
        }
    }

    private static ClientException.ErrorDetails parseClientErrorDetails(String string) {
        return APIParser.fromJson(string, ClientException.ErrorDetails.class);
    }

    private static ServerException.ErrorInfo parseServerErrorDetails(String string) {
        return APIParser.fromJson(string, ServerException.ErrorInfo.class);
    }

    private static TestRequest testRequestFromResource(APIRequest resource) {
        String urlPath = resource.getPath();
        switch (resource.getMethod()) {
            case GET:
                // Only GET keys include the encoded query string: GET /x with parameters becomes
                // "/x?" plus the encoded parameters, so scripted GET endpoints must spell them out
                // the same way.
                Map<String, Object> queryParams = resource.getQueryParameters();
                if (queryParams != null) {
                    Optional<String> paramString = RestURLRequestComponents.encodeQueryParameters(queryParams);
                    if (paramString.isPresent()) {
                        urlPath += "?" + paramString.get();
                    }
                }
                return new TestRequest(TestAPIMethod.GET, urlPath);
            case POST:
                // Other methods are keyed on the bare path, ignoring parameters and body.
                return new TestRequest(TestAPIMethod.POST, urlPath);
            case PATCH:
                return new TestRequest(TestAPIMethod.PATCH, urlPath);
            case DELETE:
                return new TestRequest(TestAPIMethod.DELETE, urlPath);
        }
        // Reached only for a request method outside the four handled above.
        throw new IllegalStateException("Got unexpected method: " + resource.getMethod());
    }

    public long getResponseDelayMillis() {
        return mResponseDelayMillis;
    }

    public void setResponseDelayMillis(long responseDelayMillis) {
        mResponseDelayMillis = responseDelayMillis;
    }

    private static boolean isStatusCodeValid(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    private static void log(String message) {
        // Tags each message so session logs can be told apart.
        Timber.i("[" + TAG + "]: " + message);
    }
}
