package com.raltania.tablo.model.api.internal;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.raltania.common.SpockUtil;
import com.raltania.common.utils.FileUtil;
import com.raltania.rx.RxCloseable;
import com.raltania.rx.transformers.logCompletable;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.api.types.APIPath;
import com.raltania.tablo.model.api.types.APIStatus;
import com.raltania.tablo.model.api.types.NormalizedPath;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.exceptions.api.CacheMissException;
import com.raltania.tablo.model.exceptions.api.ClosedException;
import com.raltania.tablo.model.storage.Storage;
import com.raltania.tablo.model.storage.StorageRead;
import com.raltania.tablo.model.storage.StorageSession;
import com.raltania.tablo.model.storage.StorageWrite;
import com.raltania.tablo.model.storage.TruthIndex;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * API store serves as a local cache of JSON object data partitioned by connected {@link ResolvedTabloInfo}s and
 * indexed by a {@link NormalizedPath}.
 */
public final class APIStore implements RxCloseable {
  private static final boolean DEBUG_LOGGING_ENABLED = false;

  /**
   * Entries older than fourteen days are purged when the store is opened and again when it is
   * closed, and are ignored on reads.
   */
  private static final class Constants {
    public static final long EXPIRED_AGE_MILLIS = TimeUnit.DAYS.toMillis(14);
  }

  private final StorageSession mSession;

  /**
   * The index of paths whose stored data is current (truth). Stored entries that are
   * not in the index are only returned when stale data is acceptable.
   */
  private TruthIndex mTruthIndex = new TruthIndex();
  /**
   * Written inside close() on the store scheduler and read by the write tasks on other pool
   * threads; it is not volatile.
   */
  private boolean mClosed;

  /**
   * Ten threads share one session, so reads and writes dispatched here may run concurrently and in
   * any order.
   */
  private final ThreadPoolExecutor mStoreExecutor =
      new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  private final Scheduler mStoreScheduler = Schedulers.from(mStoreExecutor);

  private APIStore(final StorageSession session) {
    mSession = session;
    // Idle threads end, so a closed store leaves none behind while late tasks can still run.
    mStoreExecutor.allowCoreThreadTimeOut(true);
    // Runs synchronously on whichever thread opens the store.
    session.deleteByAge(Constants.EXPIRED_AGE_MILLIS);
  }

  /** Is the data associated with this object still on disk and readable? */
  public boolean isReadable() {
    return mSession.isReadable();
  }

  @Override
  public final Completable close() {
    // NOTE: mClosed is set before the session has actually finished closing, so
    // read operations may still complete before completion is signalled to a subscriber.
    return Completable.fromRunnable(new Runnable() {
      @Override public void run() {
        Timber.d("Closing APIStore / StorageSession");
        // Set before the session has finished closing, so updates and deletes issued from now on
        // fail with ClosedException. Reads and invalidations do not check this flag.
        mClosed = true;

        try {
          mSession.deleteByAge(Constants.EXPIRED_AGE_MILLIS);
        } catch (Throwable ex) {
          Timber.w("close() Failed to deleteByAge: " + ex);
        }
      }
    })
    .andThen(
      mSession.close()
        .compose(new logCompletable("APIStore.close_mSession.close"))
        .doOnComplete(new Action() {
          @Override public void run() {
            Timber.d("Closed APIStore / StorageSession");
          }
        })
    )
    .subscribeOn(mStoreScheduler)
    .doOnError(new Consumer<Throwable>() {
      @Override public void accept(Throwable ex) {
        Timber.e(ex, "Failed to close APIStore");
      }
    })
    .onErrorComplete();
  }

  /**
   * Attempt to read an object with a matching path from the store. Emits the
   * APIStoreRead if a hit occurred, otherwise fails with a {@link CacheMissException}.
   */
  public Single<APIStoreRead> read(final APIPath path, final APIStatus status) {
    return attemptRead(path, status)
    .doOnSuccess(new Consumer<APIStoreRead>() {
      @Override public void accept(APIStoreRead read) {
        if (DEBUG_LOGGING_ENABLED) {
          Timber.v("Storage.read() success. read=" + read);
        }
      }
    })
    .doOnError(new Consumer<Throwable>() {
      @Override public void accept(Throwable ex) {
        if (DEBUG_LOGGING_ENABLED) {
          Timber.v("Storage.read() failure. ex=" + ex);
        }
      }
    });
  }

  private Single<APIStoreRead> attemptRead(final APIPath path, final APIStatus status) {
    return attemptRead(Lists.newArrayList(path), status)
    .flatMap(new FlatMap(path));
  }

  /**
   * Picks the single requested path out of the batch result; an absent key becomes a
   * CacheMissException rather than a null value.
   */
  private class FlatMap implements Function<Map<NormalizedPath, APIStoreRead>, Single<APIStoreRead>> {
    private final APIPath mPath;

    FlatMap(final APIPath path) {
      mPath = path;
    }

    public Single<APIStoreRead> apply(Map<NormalizedPath, APIStoreRead> result) {
      final APIStoreRead ret = result.get(mPath.getNormalized());
      if (ret == null) {
        return Single.error(new CacheMissException());
      }
      return Single.just(ret);
    }
  }

  /**
   * Returns only the hits. Unless stale data is acceptable, paths missing from the truth index are
   * skipped without touching storage. Hits found in the index are tagged TRUTH and the rest STALE,
   * and entries whose stored value is null are left out. An empty path list yields an empty map.
   */
  Single<Map<NormalizedPath, APIStoreRead>> attemptRead(List<? extends APIPath> apiPaths, final APIStatus status) {
    return Single.fromCallable(new Callable<Map<NormalizedPath, APIStoreRead>>() {
      @Override
      public Map<NormalizedPath, APIStoreRead> call() {
        final Map<NormalizedPath, APIStoreRead> result = new HashMap<NormalizedPath, APIStoreRead>();
        for (final APIPath apiPath : apiPaths) {
          final boolean contains = mTruthIndex.contains(apiPath.getNormalized());

          if (status != APIStatus.STALE && !contains) {
            continue;
          }

          final StorageRead read = mSession.read(apiPath.getNormalized(), Optional.of(Constants.EXPIRED_AGE_MILLIS));
          if (read.getValue() != null) {
            final JsonElement json = APIParser.fromJson(read.getValue(), JsonElement.class);
            // Shadows the requested status parameter; this value describes the hit, not the
            // request.
            final APIStatus status = contains ? APIStatus.TRUTH : APIStatus.STALE;
            result.put(apiPath.getNormalized(), new APIStoreRead(apiPath, status, json));
          }
        }
        return result;
      }
    }).subscribeOn(mStoreScheduler);
  }

  /**
   * The APIStoreEntry contains the internal parts of the store object, both an
   * {@link APIPath} and a {@link JsonElement}.
   */
  public static final class APIStoreEntry {
    private final APIPath mPath;
    private final JsonElement mJson;

    /**
     * Create a new instance.
     * @param path The ID.
     * @param json The json data.
     */
    public APIStoreEntry(APIPath path, JsonElement json) {
      mPath = path;
      mJson = json;
    }

    /**
     * Get the path.
     */
    public APIPath getPath() {
      return mPath;
    }

    /**
     * Get the json.
     */
    public JsonElement getJSON() {
      return mJson;
    }

    @Override
    public String toString() {
      return "APIStoreEntry(" + mPath + ", " + mJson + ")";
    }

    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      APIStoreEntry entry = (APIStoreEntry) o;
      if (!mPath.equals(entry.mPath)) return false;
      return mJson.equals(entry.mJson);
    }

    @Override public int hashCode() {
      int result = mPath.hashCode();
      result = 31 * result + mJson.hashCode();
      return result;
    }
  }

  /**
   * Update one item in the store.
   * @param path The id.
   * @param json The json.
   */
  public Completable update(final APIPath path, final JsonElement json) {
    return update(Lists.newArrayList(new APIStoreEntry(path, json)));
  }

  /**
   * Update multiple items in the store.
   * @param entries The updates.
   */
  public Completable update(final List<APIStoreEntry> entries) {
    return Completable.fromRunnable(new Runnable() {
      @Override public void run() {
        if (mClosed) {
          throw new ClosedException();
        }
        for (APIStoreEntry entry : entries) {
          APIPath path = entry.getPath();
          String value = entry.getJSON().toString();
          NormalizedPath normalized = path.getNormalized();
          // The disk write comes before the index add, so the path is never marked as truth
          // without data behind it.
          mSession.write(StorageWrite.put(normalized, value));
          mTruthIndex.add(normalized);
        }
      }
    }).subscribeOn(mStoreScheduler);
  }

  /**
   * Delete one item from the store.
   * @param path The id.
   */
  public Completable delete(APIPath path) {
    return delete(Lists.newArrayList(path));
  }

  /**
   * Delete multiple items from the store.
   * @param apiPaths The APIPaths to delete.
   */
  public Completable delete(final List<? extends APIPath> apiPaths) {
    return Completable.fromRunnable(new Runnable() {
      @Override public void run() {
        if (mClosed) {
          throw new ClosedException();
        }
        for (final APIPath path : apiPaths) {
          final NormalizedPath normalized = path.getNormalized();
          // Removing the path from the index means any copy that survives a failed delete is only
          // ever served as STALE.
          mSession.write(StorageWrite.delete(path.getNormalized()));
          mTruthIndex.remove(normalized);
        }
      }
    }).subscribeOn(mStoreScheduler);
  }

  /**
   * Delete a series of items from the store that are out of a certain date.
   * @param age The age in milliseconds.
   */
  public Completable deleteByAge(final long age) {
    return Completable.fromRunnable(new Runnable() {
      @Override public void run() {
        if (mClosed) {
          throw new ClosedException();
        }
        mSession.deleteByAge(age);
      }
    }).subscribeOn(mStoreScheduler);
  }

  /**
   * Invalidate all objects in this Store.
   */
  public Completable invalidateAll() {
    return Completable.fromRunnable(new Runnable() {
      @Override public void run() {
        // Only drops truth markers; the stored data stays and can still be read as STALE.
        mTruthIndex.removeAll();
      }
    }).subscribeOn(mStoreScheduler);
  }

  /**
   * Invalidate objects in this Store by specific path.
   * @param pathList list of paths to generate objects to invalidate
   */
  public Completable invalidatePaths(final List<String> pathList) {
    return Completable.fromRunnable(new Runnable() {
      @Override public void run() {
        for (String path : pathList) {
          // Removes by raw string rather than NormalizedPath, so each entry must already match the
          // normalized form in the index.
          mTruthIndex.remove(path);
        }
      }
    }).subscribeOn(mStoreScheduler);
  }

  /**
   * Open a store.
   * @param storage The storage instance to use.
   * @param info The {@link ResolvedTabloInfo} for this store.
   */
  public static Single<APIStore> open(final Storage storage, final ResolvedTabloInfo info) {
    return storage.open(info).map(new Function<StorageSession, APIStore>() {
      @Override public APIStore apply(StorageSession session) {
        return new APIStore(session);
      }
    }).doOnSuccess(new Consumer<APIStore>() {
      @Override public void accept(APIStore apiStore) {
        if (DEBUG_LOGGING_ENABLED) {
          Timber.v("accept apiStore=" + apiStore);
        }
      }
    });
  }

  /**
   * Cache a JSON object.
   * <p>
   * WARNING: This is NOT to be used in production, only to be used for tests.</p>
   * @param path The path.
   * @param jsonResource The name of the asset to load.
   */
  public Completable cacheJSON(APIPath path, String jsonResource) throws IOException {
    Timber.w("cacheJSON(): This method is provided for test purposes only and should not be used in production.");
    // Reads a test asset from disk synchronously on the caller's thread before the update is
    // scheduled.
    return update(path, APIParser.fromJson(FileUtil.readString(SpockUtil.getTestAssetFile("model", jsonResource)), JsonElement.class));
  }
}
