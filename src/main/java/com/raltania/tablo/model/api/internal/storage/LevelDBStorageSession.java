/*
 * Persists cached JSON per server in a LevelDB database under the app cache directory, keeping
 * three keys per path: the data itself, a path-then-date index and a date-then-path index. Every
 * key is prefixed with the server's versioned dataset token, so deleteByAge can drop keys left by
 * other tokens. Puts and deletes build a WriteBatch using the path-date index to find and replace
 * earlier index keys, then commit it once. Public operations hold mDataLock, and a session must
 * come from open(), which opens the database before returning.
 */
package com.raltania.tablo.model.api.internal.storage;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.calmevia.leveldb.DB;
import com.calmevia.leveldb.WriteBatch;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.api.types.NormalizedPath;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.exceptions.tablo.FailedToOpenStorageException;
import com.raltania.tablo.model.storage.StorageRead;
import com.raltania.tablo.model.storage.StorageSession;
import com.raltania.tablo.model.storage.StorageWrite;

import io.reactivex.rxjava3.core.Completable;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public final class LevelDBStorageSession implements StorageSession {
  /**
   * Serializes every database access, including batch building, because putBatch and deleteBatch
   * read the index while preparing writes.
   */
  private final Object mDataLock = new Object();

  private final File mDatabaseFile;
  private final String mDatasetToken;

  /**
   * Dates are written into index keys and parsed back out of them with this same pattern, so
   * changing it leaves existing index keys unreadable.
   */
  private final SimpleDateFormat mDateFormatter;

  private final DB mDatabase;

  /**
   * The DB is created here but not opened; open() calls openInternal() before handing the session
   * out.
   */
  private LevelDBStorageSession(File databaseFile, String datasetToken) {
    mDatabaseFile = databaseFile;
    mDatasetToken = datasetToken;

    mDatabase = new DB(databaseFile);
    mDateFormatter = new SimpleDateFormat("yyyyMMddHHmmSSSSS", Locale.getDefault());
  }

  private void openInternal() {
    synchronized (mDataLock) {
      mDatabase.open();
    }
  }

  private void closeInternal() {
    synchronized (mDataLock) {
      mDatabase.close();
    }
  }

  public static LevelDBStorageSession open(Context context, ResolvedTabloInfo tabloInfo) {
    LevelDBStorageSession storageSession = null;

    try {
      final File cacheDir = new File(context.getCacheDir(), tabloInfo.getServerID());
      final File databaseFile = new File(cacheDir, "storage.db");

      // mkdirs creates storage.db itself as a directory along with its parents; failing to do so
      // is caught below and rethrown as FailedToOpenStorageException.
      if (!databaseFile.exists()) {
        if (!databaseFile.mkdirs()) {
          throw new FileNotFoundException("Unable to create file: " + databaseFile);
        }
      }

      Timber.v("LevelDBStorageSession: Opening (" + databaseFile + ")");

      final String datasetToken = tabloInfo.getServerInfo().getVersionedDatasetToken();

      storageSession = new LevelDBStorageSession(databaseFile, datasetToken);
      storageSession.openInternal();

    } catch (Exception e) {
      Timber.w("Open Error: " + e);

      // The session exists only when construction succeeded, meaning openInternal() threw, so the
      // half-opened database is closed before rethrowing.
      if (storageSession != null) {
        storageSession.closeInternal();
      }

      throw new FailedToOpenStorageException(e.getMessage(), e);
    }

    return storageSession;
  }

  @Override
  public Completable close() {
    // Closing is deferred until the Completable is subscribed to.
    return Completable.fromRunnable(this::closeInternal);
  }

  @Override
  public boolean isReadable() {
    return mDatabaseFile.exists();
  }

  @Override
  public StorageRead read(
      final NormalizedPath normalizedPath, final Optional<Long> maxAgeMillisOptional) {
    // An absent limit becomes Long.MAX_VALUE, so the value never counts as expired; negative
    // limits are rejected.
    final long maxAgeMillis = maxAgeMillisOptional.or(Long.MAX_VALUE);

    if (maxAgeMillis < 0) {
      throw new IllegalArgumentException("Invalid maxAgeMillis: " + maxAgeMillis);
    }

    String json;
    Date updated;

    synchronized (mDataLock) {
      // Any failure, including an unparsable date in the index key, is reported as not found
      // rather than thrown.
      try {
        json = getJSON(normalizedPath.toString());
        updated = getDate(normalizedPath.toString());
      } catch (Exception e) {
        return StorageRead.notFound();
      }

      if (json == null || updated == null) {
        return StorageRead.notFound();
      }

      /* Check if this cached value has expired yet */
      long valueAgeMillis = DateUtil.intervalSinceNow(updated);

      if (valueAgeMillis > maxAgeMillis) {
        return StorageRead.notFound();
      }

      return StorageRead.success(json);
    }
  }

  @Override
  public void write(final StorageWrite storageWrite) {
    // Delegates to the list form, so the entry is stamped with the current time.
    write(Lists.newArrayList(storageWrite));
  }

  @Override
  public void write(final StorageWrite storageWrite, Date updated) {
    synchronized (mDataLock) {
      WriteBatch batch = new WriteBatch();
      final String normalizedPath = storageWrite.getPath().toString();
      final String serializedValue = storageWrite.getValue();

      switch (storageWrite.getAction()) {
        case PUT:
          putBatch(batch, normalizedPath, serializedValue, updated);
          break;
        case DELETE:
          deleteBatch(batch, normalizedPath);
          break;
      }

      commitBatch(batch);
    }
  }

  @Override
  public void write(final List<StorageWrite> storageWrites) {
    // The whole list is committed as one batch; index lookups read the committed database, not
    // earlier entries of this same batch.
    synchronized (mDataLock) {
      WriteBatch batch = new WriteBatch();

      for (StorageWrite storageWrite : storageWrites) {
        final String normalizedPath = storageWrite.getPath().toString();
        final String serializedValue = storageWrite.getValue();

        switch (storageWrite.getAction()) {
          case PUT:
            putBatch(batch, normalizedPath, serializedValue);
            break;
          case DELETE:
            deleteBatch(batch, normalizedPath);
            break;
        }
      }

      commitBatch(batch);
    }
  }

  @Override
  public void deleteByAge(final long maxAgeMillis) {
    if (maxAgeMillis < 0) {
      throw new IllegalArgumentException("Invalid ageMillis: " + maxAgeMillis);
    }

    synchronized (mDataLock) {
      WriteBatch batch = new WriteBatch();

      /* Delete every key that lies outside this dataset's key range */
      final String prefixLow = mDatasetToken + ":" + 0;
      final String prefixHigh = mDatasetToken + ":z";

      for (final byte[] keyLow : mDatabase.scanKeysTo(prefixLow.getBytes())) {
        batch.delete(ByteBuffer.wrap(keyLow));
      }

      for (final byte[] keyHigh : mDatabase.scanKeysFrom(prefixHigh.getBytes())) {
        batch.delete(ByteBuffer.wrap(keyHigh));
      }

      commitBatch(batch);
    }

    // Second phase: scan date-path index keys from the epoch up to now minus maxAgeMillis, e.g.
    // one hour ago for 3600000.
    synchronized (mDataLock) {
      WriteBatch batch = new WriteBatch();

      // A null path makes the key end in ':', giving a bare date prefix suitable as a scan bound.
      final String minKeyJust = datePathIndexKey(new Date(/* timestamp= */ 0), /* path= */ null);
      final String maxKeyJust =
          datePathIndexKey(
              new Date(new Date().getTime() - maxAgeMillis), /* path= */ null);

      for (final byte[] dateIndexKeyBytes : mDatabase.scanKeys(minKeyJust.getBytes(), maxKeyJust.getBytes())) {
        final String dateIndexKey = new String(dateIndexKeyBytes);
        final String dateIndexKeySplit[] = dateIndexKey.split(":");

        // The last colon-separated segment of an index key is its path; deleteBatch then removes
        // the data and both index keys for that path.
        final String dataPath = ListUtil.lastOrNull(Arrays.asList(dateIndexKeySplit));

        if (dataPath == null) {
          continue;
        }

        deleteBatch(batch, dataPath);
      }

      commitBatch(batch);
    }
  }

  /*
   * Internal
   */
  private String getJSON(final String path) {
    // Returns null when the data key is absent; bytes decode with the platform default charset.
    final String key = dataKey(path);

    final byte[] jsonBytes = mDatabase.get(byteBufferFor(key));

    if (jsonBytes == null) {
      return null;
    }

    final String value = new String(jsonBytes);

    return value;
  }

  private Date getDate(final String path) throws ParseException {
    // A null date yields a key ending in "path:", and appending "z" forms the upper bound, so the
    // scan covers this path's date entries; only the first is parsed.
    final String minKeyJust = pathDateIndexKey(path, /* date= */ null);
    final String maxKeyJust = minKeyJust + "z";

    final DB.ScanIterable dateIndexPrefixIterable =
        (DB.ScanIterable) mDatabase.scanKeys(minKeyJust.getBytes(), maxKeyJust.getBytes());

    final Iterator<byte[]> dateIndexPrefixIterator = dateIndexPrefixIterable.iterator();

    try {
      if (!dateIndexPrefixIterator.hasNext()) {
        return null;
      }

      final byte[] dateIndexKeyBytes = dateIndexPrefixIterator.next();
      final String dateIndexKey = new String(dateIndexKeyBytes);
      final String dateIndexKeySplit[] = dateIndexKey.split(":");

      // The segment after the last ':' is the formatted update date.
      final String dateIndexDate = ListUtil.lastOrNull(Arrays.asList(dateIndexKeySplit));
      if (dateIndexDate == null || dateIndexDate.isEmpty()) {
        return null;
      }

      Date date = mDateFormatter.parse(dateIndexDate);

      return date;
    } finally {
      /* The scan iterable must be closed explicitly to release its native resources */
      dateIndexPrefixIterable.close();
    }
  }

  /**
   * Write errors are logged and swallowed, so callers receive no failure signal.
   */
  private void commitBatch(final WriteBatch batch) {
    try {
      mDatabase.write(batch);
      batch.close();
    } catch (Exception e) {
      Timber.w("Write Error: " + e);
    }
  }

  private void putBatch(final WriteBatch batch, final String path, final String json) {
    putBatch(batch, path, json, /* updated= */ new Date());
  }

  /**
   * Removes the previous pair of index keys so each path keeps one date, then writes data plus
   * both indexes with empty values; a null date means now.
   */
  private void putBatch(final WriteBatch batch, final String path, final String json, Date updated) {
    try {
      final Date lastUpdated = getDate(path);
      if (lastUpdated != null) {
        batch.delete(byteBufferFor(pathDateIndexKey(path, lastUpdated)));
        batch.delete(byteBufferFor(datePathIndexKey(lastUpdated, path)));
      }

      if (updated == null) {
        updated = new Date();
      }

      batch.put(byteBufferFor(dataKey(path)), byteBufferFor(json));
      batch.put(byteBufferFor(pathDateIndexKey(path, updated)), byteBufferFor(""));
      batch.put(byteBufferFor(datePathIndexKey(updated, path)), byteBufferFor(""));
    } catch (Exception e) {
      Timber.w("putBatch(): Failed to put '" + path + "', error=" + e);
    }
  }

  /**
   * Paths with no path-date index entry are skipped entirely, including any data key they have.
   */
  private void deleteBatch(final WriteBatch batch, final String Path) {
    try {
      final Date lastUpdated = getDate(Path);
      if (lastUpdated == null) {
        return;
      }

      batch.delete(byteBufferFor(dataKey(Path)));
      batch.delete(byteBufferFor(pathDateIndexKey(Path, lastUpdated)));
      batch.delete(byteBufferFor(datePathIndexKey(lastUpdated, Path)));
    } catch (Exception e) {
      Timber.w("deleteBatch(): Failed to delete '" + Path + "', error=" + e);
    }
  }

  /*
   * <datasetToken>:data:<path> -> JSON
   */
  private String dataKey(final String path) {
    return mDatasetToken + ":data:" + path;
  }

  /*
   * <datasetToken>:idx-pd:<path>:<date> -> ""
   */
  private String pathDateIndexKey(final String path, final Date updated) {
    // A null date leaves an empty token, producing the prefix getDate scans by.
    final String updatedToken = updated != null ? mDateFormatter.format(updated) : "";

    return mDatasetToken + ":idx-pd:" + path + ":" + updatedToken;
  }

  /*
   * <datasetToken>:idx-dp:<date>:<path> -> ""
   */
  private String datePathIndexKey(final Date updated, final String path) {
    final String pathToken = (path != null) ? path : "";
    final String updatedToken = mDateFormatter.format(updated);

    return mDatasetToken + ":idx-dp:" + updatedToken + ":" + pathToken;
  }

  private static ByteBuffer byteBufferFor(final String string) {
    // Encodes with the platform default charset, matching the decoding in getJSON and the scans.
    return ByteBuffer.wrap(string.getBytes());
  }
}
