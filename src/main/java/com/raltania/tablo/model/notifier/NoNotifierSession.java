package com.raltania.tablo.model.notifier;

import io.reactivex.rxjava3.core.Completable;

/**
 * A notifier session that does nothing, used by NoNotifier.
 */
public final class NoNotifierSession implements NotifierSession {
    /**
     * Nothing is ever sent on these streams and close does not complete them, so subscribers
     * simply receive no events.
     */
    private final NotifierStreams mStreams = new NotifierStreams();

    @Override
    public Completable close() {
        // Closing has nothing to release, so it completes immediately and can be called any number
        // of times.
        return Completable.complete();
    }

    @Override
    public NotifierStreams getStreams() {
        return mStreams;
    }
}
