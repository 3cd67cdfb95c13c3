/*
 * Gives subclasses one way to run reactive work against the Tablo supplied by a shared
 * TabloProvider. Each helper chains an operation onto what provider.getTablo() emits, as either an
 * Observable or a Completable. The "open" variants first wait for Tablo.waitUntilOpened to
 * complete and only then subscribe to the operation. The convenience methods below are built on
 * these helpers, so any work that needs an opened device runs after opening.
 */
package com.raltania.tablo.viewmodel;

import com.raltania.tablo.model.pvr.ImageURLGenerator;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.common.TabloProvider;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;

public abstract class APIProvider {
    protected final TabloProvider provider;

    public APIProvider(TabloProvider provider) {
        this.provider = provider;
    }

    public <T> Observable<T> usingTablo(Function<Tablo, ObservableSource<T>> operation) {
        return provider.getTablo()
                .flatMapObservable(operation::apply);
    }

    public Completable usingTabloCompletable(Function<Tablo, CompletableSource> operation) {
        return provider.getTablo()
                .flatMapCompletable(operation);
    }


    public <T> Observable<T> usingOpenTablo(Function<Tablo, Observable<T>> operation) {
        return usingTablo(tablo -> {
           // operation.apply is called as soon as this lambda runs, so the operation's Observable
           // is built before opening finishes; ignoreElements drops whatever waitUntilOpened
           // emits, and andThen subscribes to the operation only once it completes.
           return tablo.waitUntilOpened()
                    .ignoreElements()
                    .andThen(operation.apply(tablo));
        });
    }

    public Completable usingOpenTabloCompletable(Function<Tablo, Completable> operation) {
        return usingTabloCompletable(tablo -> tablo.waitUntilOpened()
                .ignoreElements()
                .andThen(operation.apply(tablo))
        );
    }

    public Observable<Object> didOpen() {
        return usingTablo(Tablo::didOpen);
    }

    public Completable waitUntilOpened() {
        return usingTabloCompletable(tablo -> tablo.waitUntilOpened().ignoreElements());
    }

    public Observable<ImageURLGenerator> getImageURLGenerator() {
        return usingOpenTablo(tablo -> tablo.getAPI().getImageURLGenerator());
    }

    public Observable<Boolean> hasValidGuideSubscription() {
        return usingOpenTablo(tablo -> {
            // distinctUntilChanged reports only changes, so a subscription state sequence true,
            // true, false reaches subscribers as true, false.
            return tablo.getAPI().isSubscribed()
                    .distinctUntilChanged();
        });
    }
}
