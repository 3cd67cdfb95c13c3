/*
 * Keeps cached JSON strings in process memory, keyed by path, with a last-updated date beside each
 * value so reads and deleteByAge can apply age limits. Every write form funnels into commitWrite,
 * which updates both maps under one lock. A value counts as present only when both maps hold its
 * path. Nothing survives the object, and close() leaves the data in place.
 */
package com.raltania.tablo.model.api.internal.storage;

import com.google.common.base.Optional;
import com.raltania.tablo.model.api.types.NormalizedPath;
import com.raltania.tablo.model.storage.StorageRead;
import com.raltania.tablo.model.storage.StorageSession;
import com.raltania.tablo.model.storage.StorageWrite;

import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryStorageSession implements StorageSession {
  private static final boolean DEBUG_LOGGING_ENABLED = false;

  /**
   * Serialized values by path; mUpdated holds the matching write time for each key here.
   */
  private final Map<NormalizedPath, String> mData = new HashMap<>();
  private final Map<NormalizedPath, Date> mUpdated = new HashMap<>();
  /**
   * Guards both maps together so a reader never sees a value without its date or the reverse.
   */
  private final Object mDataLock = new Object();

  @Override
  public boolean isReadable() {
    return true;
  }

  @Override
  public Completable close() {
    return Completable.complete()
        .doOnSubscribe(
            disposable -> {
            });
  }

  @Override
  public StorageRead read(
      final NormalizedPath normalizedPath, final Optional<Long> maxAgeMillisOptional) {
    String valueJson = null;
    Date lastUpdated = null;
    // Both lookups are taken under the lock so they describe the same write; the age check runs
    // after release.
    synchronized (mDataLock) {
      lastUpdated = mUpdated.get(normalizedPath);
      valueJson = mData.get(normalizedPath);
    }
    if (lastUpdated == null || valueJson == null) {
      return StorageRead.notFound();
    }
    if (maxAgeMillisOptional.isPresent()) {
      long maxAgeMillis = maxAgeMillisOptional.get();
      // For example, a value stored 6000 ms ago with maxAge 5000 is reported as not found, while
      // one exactly 5000 ms old is still returned.
      long valueAgeMillis = new Date().getTime() - lastUpdated.getTime();

      if (valueAgeMillis > maxAgeMillis) {
        return StorageRead.notFound();
      }
    }

    return StorageRead.success(valueJson);
  }

  @Override
  public void write(final StorageWrite write) {
    commitWrite(write);
  }

  @Override
  public void write(final List<StorageWrite> writes) {
    // Each write takes the lock separately, so other threads may observe the list half-applied.
    for (StorageWrite write : writes) {
      commitWrite(write);
    }
  }

  @Override
  public void write(StorageWrite write, Date updated) {
    // A caller-supplied date replaces "now"; passing an old date makes the entry immediately
    // eligible for deleteByAge.
    commitWrite(write, updated);
  }

  @Override
  public void deleteByAge(final long maxAgeMillis) {
    final List<NormalizedPath> deletePaths = new ArrayList<>();
    // Paths are collected under the lock and deleted afterwards, because removing entries while
    // iterating mUpdated would invalidate the iterator.
    synchronized (mDataLock) {
      final Date now = new Date();
      for (final Map.Entry<NormalizedPath, Date> updatedEntry : mUpdated.entrySet()) {
        final Date updated = updatedEntry.getValue();
        final long valueAgeMillis = now.getTime() - updated.getTime();

        if (valueAgeMillis > maxAgeMillis) {
          deletePaths.add(updatedEntry.getKey());
        }
      }
    }
    for (final NormalizedPath deletePath : deletePaths) {
      commitWrite(StorageWrite.delete(deletePath));
    }
  }

  private void commitWrite(final StorageWrite write) {
    commitWrite(write, /* updated= */ null);
  }

  /**
   * A null updated means the current time is recorded; actions other than PUT and DELETE change
   * nothing.
   */
  private void commitWrite(final StorageWrite write, final Date updated) {
    final Date now = new Date();

    switch (write.getAction()) {
      case PUT:
        synchronized (mDataLock) {
          mData.put(write.getPath(), write.getValue());
          mUpdated.put(write.getPath(), updated != null ? updated : now);
        }
        break;
      case DELETE:
        synchronized (mDataLock) {
          mData.remove(write.getPath());
          mUpdated.remove(write.getPath());
        }
        break;
    }
  }
}
