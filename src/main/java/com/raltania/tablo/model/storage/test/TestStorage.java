/*
 * Wraps an in-memory storage for tests and keeps the most recently opened session so getSession
 * can hand it back.
 */
package com.raltania.tablo.model.storage.test;

import com.raltania.tablo.model.api.internal.storage.InMemoryStorage;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.storage.Storage;

import io.reactivex.rxjava3.core.Single;

public final class TestStorage implements Storage {

    @Override
    public Single<TestStorageSession> open(ResolvedTabloInfo tabloInfo) {
        return mStorage.open(tabloInfo).map(session -> mSession = new TestStorageSession(session));
    }

    public TestStorageSession getSession() {
        // On first use, opens with null Tablo info and blocks until done, because the map step in
        // open stores the wrapped session.
        if (mSession == null) open(null).blockingGet();
        return mSession;
    }

    // PRIVATE

    private InMemoryStorage mStorage = new InMemoryStorage();
    private TestStorageSession mSession;

}
