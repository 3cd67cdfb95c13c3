/*
 * Storage session that keeps no data: it always reports itself readable, every read misses, and
 * the writes and deleteByAge do nothing, so callers that rely on the cache always fall back to a
 * fresh fetch.
 */
package com.raltania.tablo.model.api.internal.storage;

import com.google.common.base.Optional;
import com.raltania.tablo.model.api.types.NormalizedPath;
import com.raltania.tablo.model.storage.StorageRead;
import com.raltania.tablo.model.storage.StorageSession;
import com.raltania.tablo.model.storage.StorageWrite;

import io.reactivex.rxjava3.core.Completable;

import java.util.Date;
import java.util.List;

public class NoStorageSession implements StorageSession {
  /**
   * Set once close() is subscribed to.
   */
  private boolean mClosed;

  @Override
  public boolean isReadable() {
    return true;
  }

  @Override
  public Completable close() {
    return Completable.complete()
        .doOnSubscribe(
            disposable -> {
              mClosed = true;
            });
  }

  @Override
  public StorageRead read(
      final NormalizedPath normalizedPath, final Optional<Long> maxAgeMillisOptional) {
    // Misses regardless of path or age limit, since nothing is ever stored.
    return StorageRead.notFound();
  }

  @Override
  public void write(final StorageWrite write) {
  }

  @Override
  public void write(final List<StorageWrite> writes) {
  }

  @Override
  public void write(StorageWrite write, Date updated) {
  }

  @Override
  public void deleteByAge(final long maxAgeMillis) {
  }
}
