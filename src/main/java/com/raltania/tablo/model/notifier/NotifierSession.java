/*
 * A session exposes its event streams and is closed through a Completable.
 */
package com.raltania.tablo.model.notifier;

import io.reactivex.rxjava3.core.Completable;

public interface NotifierSession {

    Completable close();

    NotifierStreams getStreams();

}
