/*
 * Fake Client that opens TestClientSession objects instead of real connections. It holds the test
 * case, response delay and logging flag, and copies them into each session it opens. Later changes
 * are pushed to the most recently opened session, so a running test can swap scripts or delays.
 * Only that latest session is tracked; earlier sessions keep the settings they were given.
 */
package com.raltania.tablo.model.api.internal.test;

import com.google.common.base.Optional;
import com.raltania.tablo.model.api.types.APIRequest;
import com.raltania.tablo.model.client.Client;
import com.raltania.tablo.model.client.ClientSession;

import io.reactivex.rxjava3.core.Observable;

import java.net.URL;

import timber.log.Timber;

public final class TestClient implements Client {

    private Optional<TestCase> mTestCase;
    /**
     * Set only when open's callable runs, that is on subscription, not when open is called.
     */
    private Optional<TestClientSession> mCurrentSession;
    private long mResponseDelayMillis = 0;
    private boolean mResponseLoggingEnabled;

    private static final int MAX_BATCH_SIZE = 2;

    public TestClient() {
        this(Optional.absent());
    }

    public TestClient(Optional<TestCase> testCase) {
        this(testCase, 0);
    }

    public TestClient(long responseDelayMillis) {
        this(Optional.absent(), responseDelayMillis);
    }

    public TestClient(Optional<TestCase> testCase, long responseDelayMillis) {
        mTestCase = testCase;
        mCurrentSession = Optional.absent();
        mResponseDelayMillis = responseDelayMillis;
    }

    public void setResponseLoggingEnabled(boolean enabled) {
        mResponseLoggingEnabled = enabled;

        if (mCurrentSession.isPresent()) {
            mCurrentSession.get().setResponseLoggingEnabled(mResponseLoggingEnabled);
        }
    }

    public void setResponseDelayMillis(long responseDelayMillis) {
        mResponseDelayMillis = responseDelayMillis;

        // Update session, if we have one
        if (mCurrentSession.isPresent()) {
            mCurrentSession.get().setResponseDelayMillis(mResponseDelayMillis);
        }
    }

    @Override
    public Observable<ClientSession> open(String identifier, URL baseURL) {
        // The session is built lazily for each subscription, so subscribing twice opens two
        // sessions and the second becomes current.
        return Observable.fromCallable(() -> {
            TestClientSession session = new TestClientSession(baseURL);
            session.setTestCase(mTestCase);
            session.setResponseLoggingEnabled(mResponseLoggingEnabled);
            session.setResponseDelayMillis(mResponseDelayMillis);
            mCurrentSession = Optional.of(session);
            Timber.i("Test Client: Opening session with baseURL: " + baseURL);
            return session;
        });
    }

    public int getSessionRequestCountForResource(APIRequest resource) {
        if (!mCurrentSession.isPresent()) {
            // With no session opened, nothing has been counted, so zero is returned.
            return 0;
        } else {
            return mCurrentSession.get().requestCountForResource(resource);
        }
    }

    public void setTestCase(TestCase testCase) {
        setTestCase(Optional.of(testCase));
    }

    public void setTestCase(Optional<TestCase> testCase) {
        mTestCase = testCase;
        if (mCurrentSession.isPresent()) {
            // On a live session this also resets the per-key request counters, because
            // TestClientSession.setTestCase replaces its counter map.
            mCurrentSession.get().setTestCase(testCase);
        }
    }

    @Override
    public int getMaxBatchSize() {
        return MAX_BATCH_SIZE;
    }
}
