/*
 * Storage factory whose open() yields, on each subscription, a NoStorageSession that stores
 * nothing, after logging; the tabloInfo argument is ignored.
 */
package com.raltania.tablo.model.api.internal.storage;

import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.storage.Storage;
import com.raltania.tablo.model.storage.StorageSession;

import io.reactivex.rxjava3.core.Single;

import timber.log.Timber;

/** A non-extant storage implementation backed by an {@link NoStorageSession} */
public final class NoStorage implements Storage {
  @Override
  public Single<StorageSession> open(final ResolvedTabloInfo tabloInfo) {
    return Single.<StorageSession>fromCallable(
        () -> {
          Timber.v("NoStorage: Opening");

          return new NoStorageSession();
        });
  }
}
