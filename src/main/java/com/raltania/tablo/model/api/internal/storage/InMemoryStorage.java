/*
 * Storage factory whose open() returns a Single that logs and builds a fresh
 * InMemoryStorageSession each time it is subscribed to. The tabloInfo argument is ignored, so
 * separate opens never share data.
 */
package com.raltania.tablo.model.api.internal.storage;

import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.storage.Storage;
import com.raltania.tablo.model.storage.StorageSession;

import io.reactivex.rxjava3.core.Single;

import timber.log.Timber;

/** An unlimited storage implementation backed by an {@link InMemoryStorageSession} */
public final class InMemoryStorage implements Storage {
  private static final String TAG = "InMemoryStorage";

  public InMemoryStorage() {}

  @Override
  public Single<StorageSession> open(final ResolvedTabloInfo tabloInfo) {
    // fromCallable defers creation until subscription, so every subscriber receives its own empty
    // session.
    return Single.<StorageSession>fromCallable(
        () -> {
          Timber.v(TAG + ": Opening");

          return new InMemoryStorageSession();
        });
  }
}
