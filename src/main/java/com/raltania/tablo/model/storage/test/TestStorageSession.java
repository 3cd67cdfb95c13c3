package com.raltania.tablo.model.storage.test;

import com.google.common.base.Optional;
import com.raltania.common.utils.FileUtil;
import com.raltania.tablo.model.api.types.NormalizedPath;
import com.raltania.tablo.model.storage.StorageRead;
import com.raltania.tablo.model.storage.StorageSession;
import com.raltania.tablo.model.storage.StorageWrite;

import io.reactivex.rxjava3.core.Completable;

import java.io.File;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Augments {@see StorageSession} with some test-specific functionality that exposes
 * the ability to read directly from the database to check the integrity of results
 * returned from the public API (which might involve applying transformation to that data).
 */
public final class TestStorageSession implements StorageSession {

    /**
     * Reads the entire JSON file and writes the contents of the file to the given path.
     * <p>
     *     The data is actually written at the current date.
     * </p>
     * <p>
     *     If the file cannot be read, the error is logged.
     * </p>
     *
     * @param path Path to put
     * @param json File containing JSON data
     */
    public void put(NormalizedPath path, File json) {
        // The current time becomes the record's write date, which affects age-based reads and
        // deletes.
        put(path, json, new Date());
    }

    /**
     * Reads the entire JSON file and writes the contents of the file to the given path.
     * <p>
     *     If the file cannot be read, the error is logged.
     * </p>
     *
     * @param path Path to put
     * @param json File containing JSON data
     * @param date Date to store
     */
    public void put(NormalizedPath path, File json, Date date) {
        // Both read failures and write failures are caught and only logged, so a test sees a
        // missing record rather than an exception.
        try {
            final String jsonString = FileUtil.readString(json);
            mSession.write(StorageWrite.put(path, jsonString), date);
        } catch(Exception e) {
            Timber.e(e, "Failed to read JSON from file: " + json + " (" + e.getMessage() + ")");
        }
    }

    /**
     * Reads with no minimum valid time, so records of any age are returned.
     */
    public StorageRead read(final NormalizedPath path) {
        return mSession.read(path, Optional.absent());
    }

    @Override
    public void write(StorageWrite write, Date dateForWrite) {
        mSession.write(write, dateForWrite);
    }

    @Override
    public Completable close() {
        return mSession.close();
    }

    @Override
    public StorageRead read(NormalizedPath path, Optional<Long> minValidTimeMillis) {
        return mSession.read(path, minValidTimeMillis);
    }

    @Override
    public void write(StorageWrite write) {
        mSession.write(write);
    }

    @Override
    public void write(List<StorageWrite> writes) {
        mSession.write(writes);
    }

    @Override
    public void deleteByAge(long maxDeleteAgeMillis) {
        mSession.deleteByAge(maxDeleteAgeMillis);
    }

    /**
     * Always reports readable, whatever the wrapped session reports.
     */
    @Override
    public boolean isReadable() {
        return true;
    }

    // PRIVATE

    private final StorageSession mSession;

    public TestStorageSession(StorageSession session) {
        mSession = session;
    }

}
