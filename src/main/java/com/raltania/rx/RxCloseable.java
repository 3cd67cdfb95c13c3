package com.raltania.rx;

import io.reactivex.rxjava3.core.Completable;

/**
 * Something that is closed asynchronously; the returned Completable does the closing when
 * subscribed.
 */
public interface RxCloseable {
    Completable close();
}
