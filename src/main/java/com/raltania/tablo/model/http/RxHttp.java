/*
 * Wraps OkHttp calls as RxJava Observables that emit one string and then complete: the response
 * body, or for resolveRedirect the final URL. The get and post overloads build a Request and pass
 * it to request(Request, timeouts). That method builds a new client with UserAgentInterceptor and
 * optional Stetho, then request(client, request) enqueues the call asynchronously. Each response
 * is read fully as UTF-8 and run through HttpUtils.validateStatusCode, and any non-2xx code ends
 * the stream with an APIException. The overloads that take no client build a new OkHttpClient per
 * call.
 */
package com.raltania.tablo.model.http;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.common.collect.Maps;
import com.raltania.tablo.model.client.QueryParameterEncoder;
import com.raltania.tablo.model.config.AppConfig;
import com.raltania.tablo.model.exceptions.api.APIException;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import okio.BufferedSource;

import timber.log.Timber;

public final class RxHttp {
    private static final String TAG = "RxHttp";

    /**
     * Used by every overload that takes no timeouts: 5 seconds to connect, 20 seconds between
     * reads.
     */
    public static final long DEFAULT_CONNECT_TIMEOUT_MILLIS = 5000;
    public static final long DEFAULT_READ_TIMEOUT_MILLIS = 20000;

    public static Observable<String> get(URL url) {
        return request(requestForUrl(url.toString()));
    }

    public static Observable<String> get(String url) {
        return request(requestForUrl(url));
    }

    /**
     * The URL is converted with toString, and these timeouts replace the 5 s and 20 s defaults.
     */
    public static Observable<String> get(URL url, long connectTimeoutMs, long readTimeoutMs) {
        return request(requestForUrl(url.toString()), connectTimeoutMs, readTimeoutMs);
    }

    /**
     * Sends the request as given. Unlike the URL overloads, no Connection: Close header is added.
     */
    public static Observable<String> get(Request request) {
        return request(request);
    }

    public static Observable<String> post(String url) {
        // An empty map, not null, so the body is whatever encodeJsonBody produces for no fields.
        return post(url, Maps.newHashMap());
    }

    public static Observable<String> post(String url, Map<String, Object> body) {
        return post(url, body, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    public static Observable<String> post(String url, String body) {
        return post(url, body, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    public static Observable<String> post(URL url, Map<String, Object> body) {
        return post(url.toString(), body, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    public static Observable<String> post(
            URL url,
            long connectTimeoutMs,
            long readTimeoutMs
    ) {
        // Sends an empty string as the JSON-typed body, since an OkHttp POST must carry a body.
        return post(url.toString(), "", connectTimeoutMs, readTimeoutMs);
    }

    public static Observable<String> post(
            String url,
            Map<String, Object> body,
            long connectTimeoutMs,
            long readTimeoutMs
    ) {
        // A null map sends an empty body rather than encoded JSON.
        String encodedBody = body != null ? QueryParameterEncoder.encodeJsonBody(body) : "";
        return post(url, encodedBody, connectTimeoutMs, readTimeoutMs);
    }

    public static Observable<String> post(
            String url,
            String body,
            long connectTimeoutMs,
            long readTimeoutMs
    ) {
        // RequestBody.create needs a non-null string, so null becomes an empty body.
        String safeBody = body == null ? "" : body;

        // Content-Type is always JSON with UTF-8. Connection: Close asks the server to drop the
        // connection after this response.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), safeBody))
                .addHeader("Connection", "Close")
                .build();

        return request(request, connectTimeoutMs, readTimeoutMs);
    }

    public static Observable<String> request(Request request, long connectTimeoutMs, long readTimeoutMs) {
        // Building a new client per call keeps the timeouts local to this request. A fresh builder
        // also gets its own connection pool, so no connections are reused across calls.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addNetworkInterceptor(new UserAgentInterceptor())
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);

        // The Stetho network inspector is attached only when AppConfig reports this build uses it.
        if (AppConfig.versionUsesStetho()) {
            builder.addNetworkInterceptor(new StethoInterceptor());
        }

        return request(builder.build(), request);
    }

    public static Observable<String> request(Request request) {
        return request(request, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    /**
     * A variant of {@code request()} that copies the given client with the given timeouts and an
     * authenticator that ignores authentication challenges.
     */
    public static Observable<String> request(OkHttpClient client, Request request, long connectTimeoutMs, long readTimeoutMs) {
        // newBuilder keeps the given client's connection pool, dispatcher and interceptors while
        // overriding these settings. The passed-in client itself is not changed.
        client = client.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .authenticator(new Authenticator() {
                    @Nullable
                    @Override
                    public Request authenticate(
                            @Nullable Route route,
                            Response response
                    ) throws IOException {
                        Timber.d("authenticate() route = " + route + ", response = " + response +
                                         ", headers = " + response.headers());
                        Timber.d("authenticate() authentication request ignored");

                        // Returning null tells OkHttp not to retry with credentials. A 401
                        // therefore reaches onResponse and becomes a ClientError through
                        // validateStatusCode.
                        return null;
                    }
                })
                .build();

        return request(client, request);
    }

    /**
     * A shared variant of {@code request()} that utilizes the overridden client.
     *
     * @param client  the client to use for all requests/connections.
     * @param request the request to actually issue.
     *
     * @return an observable of the requested string data
     */
    public static Observable<String> request(OkHttpClient client, Request request) {
        // Observable.create is lazy: nothing is sent until subscription, and each new subscriber
        // issues its own request.
        return Observable.create(emitter -> {
            try {
                // enqueue runs the call on OkHttp's dispatcher threads, so emissions arrive on a
                // background thread unless the subscriber switches schedulers.
                client.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Disposal only suppresses emissions here; the Call keeps running
                                // until OkHttp finishes it.
                                if (!emitter.isDisposed()) {
                                    emitter.onError(e);
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                int code = response.code();
                                // The body is read before the status check so that error results
                                // can carry the body text too.
                                BufferedSource source = response.body().source();

                                String body;
                                try {
                                    // readString pulls the whole body into memory and decodes it
                                    // as UTF-8, whatever charset the response declares.
                                    body = source.readString(StandardCharsets.UTF_8);
                                } catch (Exception e) {
                                    if (!emitter.isDisposed()) {
                                        emitter.onError(e);
                                    }
                                    return;
                                }

                                // For example, code 500 with body oops yields an Error wrapping
                                // ServerError(500, oops). That HttpError is handed to
                                // APIException.createFrom to build the emitted error.
                                HttpValidationResult result = HttpUtils.validateStatusCode(
                                        code,
                                        body
                                );
                                if (result.isError()) {
                                    HttpValidationResult.Error error = result.cast();
                                    if (!emitter.isDisposed()) {
                                        emitter.onError(APIException.createFrom(error.getError()));
                                    }
                                    return;
                                }

                                if (!emitter.isDisposed()) {
                                    // Exactly one onNext followed by onComplete, so subscribers
                                    // see a single-value stream.
                                    emitter.onNext(body);
                                    emitter.onComplete();
                                }
                            }
                        });
            } catch (Exception e) {
                // Synchronous failures while creating or enqueuing the call end the stream with
                // that exception.
                emitter.onError(e);
            }
        });
    }

    /**
     * Issues a GET and emits the URL OkHttp finally landed on after following redirects, instead
     * of the body.
     */
    public static Observable<String> resolveRedirect(String url) {
        return resolveRedirect(url, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    public static Observable<String> resolveRedirect(
            String url,
            long connectTimeoutMs,
            long readTimeoutMs
    ) {
        Request request = requestForUrl(url);
        return resolveRedirect(request, connectTimeoutMs, readTimeoutMs);
    }

    public static Observable<String> resolveRedirect(
            Request request,
            long connectTimeoutMs,
            long readTimeoutMs
    ) {
        return Observable.create(emitter -> {
            // Built inside create, so each subscription gets its own client. Unlike request(), no
            // Stetho interceptor and no authenticator override are added.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new UserAgentInterceptor())
                    .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                    .build();

            try {
                client.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                emitter.onError(e);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                int code = response.code();
                                BufferedSource source = response.body().source();
                                String body;
                                try {
                                    // The body is still read in full so it can fill any status
                                    // error, though only the URL is emitted.
                                    body = source.readString(StandardCharsets.UTF_8);
                                } catch (Exception e) {
                                    emitter.onError(e);
                                    return;
                                }

                                HttpValidationResult result = HttpUtils.validateStatusCode(
                                        code,
                                        body
                                );
                                if (result.isError()) {
                                    HttpValidationResult.Error error = result.cast();
                                    emitter.onError(APIException.createFrom(error.getError()));
                                    return;
                                }
                                // response.request() is the last request in the redirect chain. A
                                // GET to /a that redirects to /b emits the /b URL, and a response
                                // with no redirect emits the original URL.
                                emitter.onNext(response.request().url().url().toString());
                                emitter.onComplete();
                            }
                        });
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    // =========================================================================================
    //  Utils
    // =========================================================================================

    private static Request requestForUrl(String url) {
        // Request.Builder defaults to GET. Connection: Close keeps the socket from being reused
        // after this response.
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Connection", "Close");
        return builder.build();
    }

}
