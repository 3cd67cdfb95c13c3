/*
 * Republishes a source observable through one long-lived subject while the underlying subscription
 * is started, restarted and stopped on demand. load builds a composite holding the relay
 * subscription and a reloader subscription, and stores it as the current one. unload and isLoaded
 * read and clear that same field under the object's lock. The reload action calls load each time
 * it is subscribed.
 */
package com.raltania.tablo.viewmodel.types;

import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.tablo.viewmodel.action.VMAction0;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * A content source relays the values of its source observable to {@link #getValues()}.
 * <p>
 * Calling {@link #load()} subscribes to the source; every emission of the reloader
 * observable loads it again. Calling {@link #unload()} disposes of the subscription.
 */

public class ContentSource<Output> {

    private final Observable<Output> mSource;
    private final PublishSubject<Output> mValues;
    private CompositeDisposable mDisposable;
    private final Observable<?> mReloader;

    public ContentSource(Observable<Output> source) {
        this(source, Observable.never());
    }

    public ContentSource(Observable<Output> source,
                         Observable<?> reloader) {
        mSource = source;
        mReloader = reloader;
        // Because this is a PublishSubject, subscribers to getValues see only values emitted after
        // they subscribe. They keep their subscription across reloads because the subject is never
        // replaced.
        mValues = PublishSubject.create();
    }

    public Observable<Output> getValues() {
        return mValues;
    }

    public synchronized Disposable load() {
        // On the reload path, disposing the old composite also disposes the reloader observer that
        // is making this call. The lock is reentrant, so a call from onNext on the same thread
        // does not deadlock.
        if (isLoaded()) {
            unload();
        }

        CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(ObservableExtensionsKt.relayValues(mSource, mValues));

        disposable.add(
                mReloader
                        .subscribeWith(new safeDisposableObserver<Object>() {
                            @Override
                            public void onNext(Object value) {
                                ContentSource.this.load();
                            }
                        })
        );

        mDisposable = disposable;

        // The returned disposable is the stored one. If a caller disposes it, isLoaded becomes
        // false, and the next load skips unload and simply replaces the field.
        return disposable;
    }

    public synchronized void unload() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    public synchronized boolean isLoaded() {
        return mDisposable != null && !mDisposable.isDisposed();
    }

    public VMAction0<Void> createReloadVMAction() {
        return VMAction0.createFromCompletable(this::onCreateReloadOperation);
    }

    protected Completable onCreateReloadOperation() {
        // fromAction runs load on each subscription rather than when the Completable is created,
        // so every run of the action reloads again.
        return Completable.fromAction(this::load);
    }
}
