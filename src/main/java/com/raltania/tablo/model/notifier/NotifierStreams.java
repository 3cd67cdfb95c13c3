package com.raltania.tablo.model.notifier;

import com.raltania.eventsource.Event;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.exceptions.api.ClosedException;
import com.raltania.tablo.model.notifier.events.OfflineEvent;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;

import timber.log.Timber;

/**
 * Streams of notifier events. Individual variables produce streams of events of the corresponding type.
 */
public final class NotifierStreams {
    /**
     * Each public stream is the same object as its subject, exposed only as an Observable so that
     * callers can subscribe but only the send methods can emit.
     */
    private final PublishSubject<Object> mConnectedSubject = PublishSubject.create();
    private final Observable<Object> mConnected = mConnectedSubject;

    private final PublishSubject<List<String>> mDeletedObjectsSubject = PublishSubject.create();
    private final Observable<List<String>> mDeletedObjects = mDeletedObjectsSubject;

    private final PublishSubject<List<String>> mRefreshedObjectsSubject = PublishSubject.create();
    private final Observable<List<String>> mRefreshedObjects = mRefreshedObjectsSubject;

    private final PublishSubject<List<String>> mRefreshedCollectionsSubject = PublishSubject.create();
    private final Observable<List<String>> mRefreshedCollections = mRefreshedCollectionsSubject;

    private final PublishSubject<List<String>> mRefreshedResourcesSubject = PublishSubject.create();
    private final Observable<List<String>> mRefreshedResources = mRefreshedResourcesSubject;

    private final PublishSubject<Object> mRefreshAllSubject = PublishSubject.create();
    private final Observable<Object> mRefreshAll = mRefreshAllSubject;

    /**
     * The offline stream is left out of completeAll, so it stays open after the other streams
     * complete.
     */
    private final PublishSubject<OfflineEvent> mOfflineEventsSubject = PublishSubject.create();
    private final Observable<OfflineEvent> mOfflineEvents = mOfflineEventsSubject;

    public NotifierStreams() {
        Timber.d("NotifierStreams() this = " + System.identityHashCode(this));
    }

    /**
     * Completes every stream except the offline stream. After this, further sends on a completed
     * subject are ignored, since a subject drops signals after a terminal event.
     */
    public void completeAll() {
        mConnectedSubject.onComplete();

        mDeletedObjectsSubject.onComplete();

        mRefreshedObjectsSubject.onComplete();

        mRefreshedCollectionsSubject.onComplete();

        mRefreshedResourcesSubject.onComplete();

        mRefreshAllSubject.onComplete();

        Timber.d("NotifierStreams.completeAll() this = " + System.identityHashCode(this));
    }

    /**
     * This terminates the connected stream with a ClosedException; the other streams stay open,
     * and later connection signals are dropped.
     */
    public void sendConnectionFailure(){
        mConnectedSubject.onError(new ClosedException());
    }

    /**
     * The list is passed on as given, so subscribers see the caller's list object.
     */
    public void sendDeletedObjects(List<String> paths) {
        mDeletedObjectsSubject.onNext(paths);
    }

    public void sendRefreshedObjects(List<String> paths) {
        mRefreshedObjectsSubject.onNext(paths);
    }

    public void sendRefreshedCollections(List<String> paths) {
        mRefreshedCollectionsSubject.onNext(paths);
    }

    public void sendRefreshedResources(List<String> paths) {
        mRefreshedResourcesSubject.onNext(paths);
    }

    public void sendRefreshAll() {
        // A fresh Object is used only as a signal; its value carries no meaning.
        mRefreshAllSubject.onNext(new Object());
    }

    /**
     * Event data is parsed as JSON into an OfflineEvent before emission. A parse failure is thrown
     * to the caller, and the stream is not terminated.
     */
    public void sendOfflineEvent(Event event) {
        OfflineEvent offlineEvent = APIParser.fromJson(event.getData(), OfflineEvent.class);
        mOfflineEventsSubject.onNext(offlineEvent);
    }

    /**
     * A stream for the session's connection, which errors if the connection fails.
     */
    public Observable<Object> getConnected() {
        return mConnected;
    }

    /**
     * A stream of lists of paths of deleted objects.
     */
    public Observable<List<String>> getDeletedObjects() {
        return mDeletedObjects;
    }

    /**
     * A stream of lists of paths of refreshed objects. Refresh any objects whose paths are emitted on the stream.
     */
    public Observable<List<String>> getRefreshedObjects() {
        return mRefreshedObjects;
    }

    /**
     * A stream of lists of paths of refreshed collections. Refresh any collections whose paths are emitted on the
     * stream.
     */
    public Observable<List<String>> getRefreshedCollections() {
        return mRefreshedCollections;
    }

    /**
     * A stream of lists of paths of refreshed resources. Refresh any resources whose paths are emitted on the stream.
     */
    public Observable<List<String>> getRefreshedResources() {
        return mRefreshedResources;
    }

    /**
     * A stream of signals, each meaning all resources must be refreshed.
     */
    public Observable<Object> getRefreshAll() {
        return mRefreshAll;
    }

    public Observable<OfflineEvent> getOfflineEvents() {
        return mOfflineEvents;
    }
}
