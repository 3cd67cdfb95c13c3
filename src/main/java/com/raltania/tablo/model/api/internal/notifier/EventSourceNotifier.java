/*
 * Opens an event stream at the host's /notifications/stream URI and wraps it in an
 * EventSourceNotifierSession once it reports open. Request headers are built from the URI handed
 * to the generator: the user agent plus authorization headers for a GET. Opening fails with
 * FailedToConnectException if the source errors before opening or takes longer than the open
 * timeout.
 */
package com.raltania.tablo.model.api.internal.notifier;

import com.google.common.collect.Maps;
import com.raltania.eventsource.EventSource;
import com.raltania.eventsource.internal.HTTPTransport;
import com.raltania.rx.transformers.mapError;
import com.raltania.tablo.model.api.RestAPIAuthenticator;
import com.raltania.tablo.model.client.rest.RestHeaders;
import com.raltania.tablo.model.exceptions.tablo.FailedToConnectException;
import com.raltania.tablo.model.notifier.Notifier;
import com.raltania.tablo.model.notifier.NotifierSession;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

public final class EventSourceNotifier
        implements Notifier {
    private final RestAPIAuthenticator mAuthenticator;

    public EventSourceNotifier(
            RestAPIAuthenticator authenticator
    ) {
        mAuthenticator = authenticator;
    }

    /**
     * Built inside fromCallable, so the URI is made and the log written only on subscription. A
     * malformed URI becomes the Single's error instead of being thrown to the caller.
     */
    private Single<URI> createNotificationStreamURI(
            URL hostPort
    ) {
        return Single.fromCallable(() -> {
            Timber.d("Opening notifier");
            return URI.create(hostPort + "/notifications/stream");
        });
    }

    @Override
    public Single<? extends NotifierSession> open(
            URL hostPort
    ) {
        return createNotificationStreamURI(hostPort).flatMap(uri -> {
            // The generator is called with a URI and builds the headers at that time from it, so
            // they are not fixed when the EventSource is created.
            final EventSource eventSource = new EventSource(uri, new HTTPTransport.HeaderGenerator() {
                @Override
                public Map<String, String> call(URI uri) {
                    Map<String, String> headers = Maps.newHashMap();
                    headers.putAll(RestHeaders.getUserAgentHeader());
                    headers.putAll(mAuthenticator.createAuthorizationHeaders("GET", uri));
                    return headers;
                }
            });
            eventSource.setReadTimeoutMs(Constants.READ_TIMEOUT_MILLIS);
            // Any error from waitUntilOpened becomes FailedToConnectException. The 10 second
            // timeout's TimeoutException is mapped by the mapError step to
            // FailedToConnectException; other errors pass unchanged. ignoreElements and andThen
            // mean the session is emitted only after waitUntilOpened completes.
            return eventSource.waitUntilOpened()
                    .onErrorResumeNext(err -> Observable.error(
                            new FailedToConnectException("EventSource was Closed while attempting to open.")))
                    .timeout(Constants.OPEN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    .compose(new mapError<>(err -> err instanceof TimeoutException ?
                            new FailedToConnectException("Timed out while opening EventSource")
                            : err))
                    .doOnNext(state -> Timber.d("Opened EventSource with URL: " + uri))
                    .doOnError(err -> Timber.d("Failed to open EventSource with URL: " + uri))
                    .ignoreElements()
                    .andThen(Observable.just(eventSource))
                    .map(EventSourceNotifierSession::new)
                    .firstOrError();
        });
    }

    /**
     * Milliseconds: 10 s to open, 10 s to reestablish after an error (used by the session), and a
     * 20 s read timeout set on the EventSource.
     */
    static final class Constants {
        public static final int OPEN_TIMEOUT_MILLIS = 10 * 1000;
        public static final int REESTABLISH_TIMEOUT_MILLIS = 10 * 1000;
        public static final long READ_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(20);
    }
}
