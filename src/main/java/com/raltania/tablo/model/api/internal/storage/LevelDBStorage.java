/*
 * Storage factory that opens a LevelDBStorageSession for the given Tablo on subscription, using
 * the Android Context kept from construction to locate the cache directory.
 */
package com.raltania.tablo.model.api.internal.storage;

import android.content.Context;

import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.storage.Storage;
import com.raltania.tablo.model.storage.StorageSession;

import io.reactivex.rxjava3.core.Single;

public class LevelDBStorage implements Storage {

  private final Context mContext;

  public LevelDBStorage(final Context context) {
    mContext = context;
  }

  @Override
  public Single<StorageSession> open(final ResolvedTabloInfo tabloInfo) {
    return Single.<StorageSession>fromCallable(
        () -> LevelDBStorageSession.open(mContext, tabloInfo));
  }
}
