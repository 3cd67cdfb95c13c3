package com.raltania.tablo.model.notifier;

import io.reactivex.rxjava3.core.Single;

import java.net.URL;

/**
 * A notifier implementation that does nothing.
 */
public final class NoNotifier implements Notifier {
    @Override
    public Single<? extends NotifierSession> open(URL url) {
        // Just provide an empty notifier session.
        NotifierSession session = new NoNotifierSession();
        // The URL is ignored and the session is ready at once, so subscribers never wait and never
        // see an error.
        return Single.just(session);
    }
}
