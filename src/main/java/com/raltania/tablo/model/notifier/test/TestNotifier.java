package com.raltania.tablo.model.notifier.test;

import com.raltania.tablo.model.notifier.Notifier;
import com.raltania.tablo.model.notifier.NotifierSession;

import io.reactivex.rxjava3.core.Single;

import java.net.URL;

/**
 * A test notifier implementation. Each call to open creates a new session, available through getSession.
 */
public final class TestNotifier implements Notifier {

    /**
     * This is public and is replaced on every subscription to open. getSession therefore returns
     * the most recently opened session, or the initial one if open has never been subscribed.
     */
    public TestNotifierSession mSession = new TestNotifierSession();

    @Override
    public Single<? extends NotifierSession> open(URL url) {
        // fromCallable defers the work, so a new session is created on each subscription, not on
        // each call to open.
        return Single.fromCallable(() -> mSession = new TestNotifierSession());
    }

    public TestNotifierSession getSession() {
        return mSession;
    }
}
