/*
 * Wraps a NotifierSession and exposes its event streams to the API layer. The constructor
 * subscribes to the session's connected stream, and a failure of that stream sets the connection
 * flag to false. Each public event stream is the session's own stream merged with a completable
 * derived from that flag. The deleted-objects stream also parses raw strings into object paths.
 */
package com.raltania.tablo.model.api.internal;

import com.google.common.collect.Lists;
import com.raltania.rx.RxCloseable;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.transformers.log;
import com.raltania.rx.transformers.logCompletable;
import com.raltania.tablo.model.exceptions.api.ClosedException;
import com.raltania.tablo.model.notifier.Notifier;
import com.raltania.tablo.model.notifier.NotifierSession;
import com.raltania.tablo.model.notifier.events.OfflineEvent;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.net.URL;
import java.util.List;

import timber.log.Timber;

public final class APINotifier implements RxCloseable {

    private static final String TAG = "APINotifier";

    private final NotifierSession mSession;
    private final BehaviorSubject<Boolean> mConnectedSubject;

    private APINotifier(NotifierSession session) {
        mSession = session;
        // The flag starts as true, and the shown code only ever pushes false into it.
        mConnectedSubject = BehaviorSubject.createDefault(true);

        setup();
    }

    private void setup() {
        // Runs once, at construction.
        mSession.getStreams().getConnected()
                .compose(new log<>("APINotifier.setup.getConnected"))
                .materialize()
                .map(notification -> !notification.isOnError())
                .subscribe(new safeDisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean connected) {
                        // Only false is forwarded, and nothing sets the flag back to true.
                        if (!connected) {
                            mConnectedSubject.onNext(false);
                        }
                    }
                });
    }

    public Observable<Boolean> isConnected() {
        return mConnectedSubject;
    }

    private Completable connectionClosed() {
        // filter and ignoreElements drop every flag value, so the result only carries the
        // subject's terminal signal.
        return isConnected()
                .filter(connected -> !connected)
                .ignoreElements()
                .compose(new logCompletable("APINotifier.connectionClosed"));
    }

    private Completable errorOnConnectionClosed() {
        return connectionClosed()
                .andThen(Completable.error(new ClosedException()))
                .compose(new logCompletable("APINotifier.errorOnConnectionClosed"));
    }

    public Observable<Object> getRefreshAllEvents() {
        return mSession.getStreams().getRefreshAll()
                .mergeWith(errorOnConnectionClosed().toObservable())
                .compose(new log<>("APINotifier.getRefreshAllEvents"));
    }

    public Observable<List<String>> getRefreshedResourcesEvents() {
        return mSession.getStreams().getRefreshedResources()
                .mergeWith(errorOnConnectionClosed().toObservable())
                .compose(new log<>("APINotifier.getRefreshedResourcesEvents"));
    }

    public Observable<List<String>> getRefreshedObjectsEvents() {
        return mSession.getStreams().getRefreshedObjects()
                .mergeWith(errorOnConnectionClosed().toObservable())
                .compose(new log<>("APINotifier.getRefreshedObjectsEvents"));
    }

    public Observable<List<String>> getRefreshedCollectionsEvents() {
        return mSession.getStreams().getRefreshedCollections()
                .mergeWith(errorOnConnectionClosed().toObservable())
                .compose(new log<>("APINotifier.getRefreshedCollectionsEvents"));
    }


    public Observable<List<ObjectPath>> getDeletedObjectsEvents() {
        return mSession.getStreams().getDeletedObjects()
                .mergeWith(errorOnConnectionClosed().toObservable())
                .map(strings -> {
                    List<ObjectPath> paths = Lists.newArrayList();
                    for (String string : strings) {
                        try {
                            // Strings that fail to parse are logged and dropped. A list with no
                            // parsable strings still emits, as an empty list.
                            ObjectPath path = ObjectPath.parse(string);
                            paths.add(path);
                        } catch (Exception e) {
                            Timber.w("Failed to parse ObjectPath: '" + string + "'");
                        }
                    }
                    return paths;
                })
                .compose(new log<>("APINotifier.getDeletedObjectsEvents"));
    }


    public Observable<OfflineEvent> getOfflineEvents() {
        return mSession.getStreams().getOfflineEvents()
                .mergeWith(errorOnConnectionClosed().toObservable())
                .compose(new log<>("APINotifier.getOfflineEvents"));
    }

    public static Single<APINotifier> open(Notifier notifier, URL baseURL) {
        return notifier.open(baseURL)
                .map(APINotifier::new)
                .doOnSuccess(apiNotifier -> Timber.d("Opened APINotifier / NotifierSession"));
    }

    @Override
    public Completable close() {
        // Errors during close are logged and swallowed, so closing always completes.
        return mSession.close()
                .doOnSubscribe(disposable -> Timber.d("Closing APINotifier / NotifierSession."))
                .doOnComplete(() -> Timber.d("Closed APINotifier / NotifierSession."))
                .doOnError(throwable -> Timber.e(throwable, "Failed to close APINotifier"))
                .onErrorComplete();
    }

    @Override
    protected void finalize() throws Throwable {
        // Logs when the object is garbage-collected, then defers to Object.finalize.
        Timber.d("Finalizing APINotifier");
        super.finalize();
    }
}
