/*
 * Turns named events from an open EventSource into calls on NotifierStreams and watches the source
 * for connection errors. The constructor subscribes every listener into one CompositeDisposable,
 * and close shuts the source and disposes them. Path events carry a JSON array of strings that is
 * parsed into a list, while refresh_all and offline are forwarded without parsing. On each
 * reported error, an OPEN source lets it pass and a CONNECTING one gets up to 10 seconds to
 * reopen. A CLOSED source or a failed reopen ends the watch with a connection-failure notice and
 * closes the source.
 */
package com.raltania.tablo.model.api.internal.notifier;

import androidx.core.util.Consumer;

import com.raltania.common.collections.ListUtil;
import com.raltania.eventsource.Event;
import com.raltania.eventsource.EventSource;
import com.raltania.eventsource.EventSourceClosedException;
import com.raltania.rx.observers.safeDisposableCompletableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.transformers.mapErrorCompletable;
import com.raltania.tablo.analytics.Analytics;
import com.raltania.tablo.analytics.events.NotificationStreamDroppedEvent;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.api.internal.notifier.exceptions.ReestablishTimedOutException;
import com.raltania.tablo.model.notifier.NotifierSession;
import com.raltania.tablo.model.notifier.NotifierStreams;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class EventSourceNotifierSession
        implements NotifierSession {
    /**
     * Upper bound on NotificationStreamDroppedEvent analytics logs per session, tracked by the
     * counter below.
     */
    private static final int MAX_LOST_CONNECTION_ANALYTICS_EVENTS = 10;
    private final AtomicInteger mLostConnectionAnalyticsEventCount = new AtomicInteger(0);
    private final EventSource mEventSource;
    private final NotifierStreams mStreams;
    private final CompositeDisposable mInternalDisposable;

    EventSourceNotifierSession(EventSource eventSource) {
        mEventSource = eventSource;
        mStreams = new NotifierStreams();
        mInternalDisposable = new CompositeDisposable();

        // Subscribed before the session is handed out, so the streams object is already fed when
        // getStreams is first called.
        mInternalDisposable.add(startListeningForNotifierStreams());
        mInternalDisposable.add(startListeningForLostConnection());
    }

    @Override
    public Completable close() {
        return Completable.fromRunnable(() -> {
            mEventSource.close();

            if (mInternalDisposable != null) {
                mInternalDisposable.dispose();
            }
        }).cache();
    }

    @Override
    public NotifierStreams getStreams() {
        return mStreams;
    }

    /**
     * Groups the six event listeners so that one dispose stops all of them.
     */
    private Disposable startListeningForNotifierStreams() {
        CompositeDisposable disposables = new CompositeDisposable();

        disposables.add(
                setUpPathsEventListener(EventType.PURGE_OBJECTS, mStreams::sendDeletedObjects)
        );
        disposables.add(
                setUpPathsEventListener(EventType.REFRESH_OBJECTS, mStreams::sendRefreshedObjects)
        );
        disposables.add(
                setUpPathsEventListener(EventType.REFRESH_COLLECTIONS,
                        mStreams::sendRefreshedCollections
                )
        );
        disposables.add(
                setUpPathsEventListener(EventType.REFRESH_RESOURCES, mStreams::sendRefreshedResources)
        );
        disposables.add(
                setUpEmptyEventListener(EventType.REFRESH_ALL, mStreams::sendRefreshAll)
        );
        disposables.add(
                setUpGenericEventListener(EventType.OFFLINE, mStreams::sendOfflineEvent)
        );

        return disposables;
    }

    /**
     * The event data must be a JSON array of strings. A parse failure is logged and yields an
     * empty list, and empty lists are dropped in onNext, so malformed data never reaches the
     * callback and the subscription keeps running. Example: data ["/a","/b"] calls the callback
     * with a two-element list.
     */
    private Disposable setUpPathsEventListener(
            EventType eventType,
            Consumer<List<String>> callback
    ) {
        return mEventSource.getEventObservable(eventType.getRawType())
                .map(Event::getData)
                .map(data -> {
                    try {
                        return Arrays.asList(APIParser.fromJson(data, String[].class));
                    } catch (Exception error) {
                        Timber.w("Event Error: " + error);
                        return new ArrayList<String>();
                    }
                })
                .subscribeWith(new safeDisposableObserver<List<String>>() {
                    @Override
                    public void onNext(List<String> value) {
                        if (value.isEmpty()) {
                            return;
                        }
                        Timber.d("✦ Received '" + eventType + "' event: " +
                                value.size() + " paths: " + ListUtil.toString(value)
                        );
                        callback.accept(value);
                    }
                });
    }

    /**
     * Forwards the event as a bare trigger; its data is ignored.
     */
    private Disposable setUpEmptyEventListener(
            EventType eventType,
            Runnable callback
    ) {
        return mEventSource.getEventObservable(eventType.getRawType())
                .subscribeWith(new safeDisposableObserver<Event>() {
                    @Override
                    public void onNext(Event value) {
                        Timber.d("✦ Received '" + eventType + "' event.");
                        callback.run();
                    }
                });
    }

    /**
     * Passes the whole Event so the callback can read its data itself.
     */
    private Disposable setUpGenericEventListener(
            EventType eventType,
            Consumer<Event> callback
    ) {
        return mEventSource.getEventObservable(eventType.getRawType())
                .subscribeWith(new safeDisposableObserver<Event>() {
                    @Override
                    public void onNext(Event value) {
                        Timber.d("✦ Received '" + eventType + "' event.");
                        callback.accept(value);
                    }
                });
    }

    /**
     * concatMapCompletable handles one error notice at a time, so a notice arriving during a
     * reconnect wait is queued until that wait ends. The first failing check terminates this
     * chain: the drop is logged to analytics while under the cap, the streams report a connection
     * failure and the source is closed. No errors are watched after that.
     */
    private Disposable startListeningForLostConnection() {
        return mEventSource.getErrorObservable()
                .concatMapCompletable(state -> LostConnection.handleError(mEventSource))
                .subscribeWith(new safeDisposableCompletableObserver() {
                    @Override
                    public void onError(Throwable e) {
                        if (mLostConnectionAnalyticsEventCount.get() < MAX_LOST_CONNECTION_ANALYTICS_EVENTS) {
                            Analytics.getInstance().logEvent(new NotificationStreamDroppedEvent());
                            mLostConnectionAnalyticsEventCount.incrementAndGet();
                        }

                        mStreams.sendConnectionFailure();
                        mEventSource.close();
                    }
                });
    }

    /**
     * Maps each listener to the raw event name it subscribes to on the EventSource.
     */
    private enum EventType {
        PURGE_OBJECTS("purge_objects"),
        REFRESH_OBJECTS("refresh_objects"),
        REFRESH_COLLECTIONS("refresh_collections"),
        REFRESH_RESOURCES("refresh_resources"),
        REFRESH_ALL("refresh_all"),
        OFFLINE("offline");

        private final String mRawType;

        EventType(String rawType) {
            mRawType = rawType;
        }

        public String getRawType() {
            return mRawType;
        }
    }

    /**
     * Decides from the ready state whether an error ends the session; defer reads that state when
     * the check is subscribed, not when the chain is built.
     */
    private static final class LostConnection {
        private static Completable handleError(EventSource eventSource) {
            return Completable.defer(() -> {
                switch (eventSource.getReadyState()) {
                    case OPEN:
                        return Completable.complete();
                    case CLOSED:
                        return Completable.error(new EventSourceClosedException());
                    case CONNECTING:
                        return waitForReestablishConnection(eventSource)
                                .doOnSubscribe(disposable -> Timber.d(
                                        "EventSource waiting to recover from a connection error."))
                                .doOnError(err -> Timber.d("EventSource connection could not be recovered: " +
                                        err))
                                .doOnComplete(() -> Timber.d("EventSource connection reestablished."));
                    // Any other ready state throws IllegalStateException, which defer turns into
                    // an error of the returned Completable.
                    default:
                        throw new IllegalStateException("Unexpected readyState: " +
                                eventSource.getReadyState()
                        );
                }
            });
        }

        /**
         * Completes once waitUntilOpened completes. Any error from it becomes
         * EventSourceClosedException wrapping the cause. If reopening takes longer than the
         * reestablish timeout, the mapErrorCompletable step turns the TimeoutException into
         * ReestablishTimedOutException.
         */
        private static Completable waitForReestablishConnection(
                EventSource eventSource
        ) {
            return eventSource.waitUntilOpened()
                    .ignoreElements()
                    .onErrorResumeNext(err -> Completable.error(new EventSourceClosedException(err)))
                    .timeout(EventSourceNotifier.Constants.REESTABLISH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    .compose(new mapErrorCompletable(err -> {
                        if (err instanceof TimeoutException) {
                            return new ReestablishTimedOutException(err);
                        }
                        return err;
                    }));
        }
    }
}
