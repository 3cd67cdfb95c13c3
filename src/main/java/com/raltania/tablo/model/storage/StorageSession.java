package com.raltania.tablo.model.storage;

import com.google.common.base.Optional;
import com.raltania.tablo.model.api.types.NormalizedPath;

import io.reactivex.rxjava3.core.Completable;

import java.util.Date;
import java.util.List;

/**
 * Represents a single access session for the underlying Tablo database.
 * <p>
 *     A single instance of this class represents a short-lived access session against the Tablo
 *     database. The {@see Storage} interface provides an opportunity to hook into the lifecycle
 *     of active client application resources, for those clients that have more involved resource
 *     needs such as databases.
 * </p><p>
 *     This class uses <a href="#write-batching">write batching</a>, allowing implementations
 *     to stack writes for performance.
 * </p>
 * <a name="write-batching"></a>
 * <h2>Write batching</h2>
 * <p>
 *     Because write operations may be batched, the client may not immediately see the results
 *     of a write operation through a read operation. Clients of {@see StorageSession} should either
 *     perform reads and writes on the same thread, or wait for the result of a write before dispatching
 *     a read. Specifically, this relationship is one-way. Clients must guarantee this relationship,
 *     implementors may ignore it.
 * </p>
 *
 * @see {@see Storage}
 */
public interface StorageSession {

    /**
     * Reads the value for the given path, if it exists.
     * <p>
     *     If the user is requesting the value for a <em>path component</em> only (i.e. the {@see path} does
     *     not contain the canonical separator, '/'), then implementors should return a JSON array
     *     containing all the values for the given <em>path component</em>.
     * </p>
     *
     * @param path Path to read
     * @param minValidTimeMillis Optional minimum time for a record to be considered valid
     * @return The result of the read, indicating whether a value was found
     */
    StorageRead read(NormalizedPath path, Optional<Long> minValidTimeMillis);

    /**
     * Inserts-or-replaces the value for the given record, if it exists.
     *
     * @param write Write operation
     */
    void write(StorageWrite write);

    /**
     * Write a write operation to storage using the provided date as the time of the write.
     *
     * @param write Write operation
     * @param dateForWrite Date to use for the write
     */
    void write(StorageWrite write, Date dateForWrite);

    /**
     * Flushes all stored records for each given write to storage.
     *
     * @param writes Writes to batch
     */
    void write(List<StorageWrite> writes);

    /**
     * Deletes all records older than the given number of milliseconds.
     * <p>
     *     Given that this method is blocking and invoked on the database thread, the
     *     number should be slightly up-rounded from what the method contract dictates
     *     it should be. This is because the method could take several milliseconds to
     *     perform the deletion and during that time older records may still be retrieved
     *     from storage. If this is in fact the case, then this intent is not communicated
     *     to the user. The point being, when reading from storage in this time window, the
     *     user is informed that records are older than they are, which could result in data
     *     inconsistencies in the user's interface. Rounding up can prevent this.
     * </p>
     *
     * @param maxDeleteAgeMillis Maximum age of records to keep, in milliseconds
     */
    void deleteByAge(long maxDeleteAgeMillis);

    /**
     * Closing the underlying database connection which backs this client.
     * <p>
     *     {@see close()} signals to the container of this object that the client no longer wishes to use the underlying
     *     database connection and that it can safely be closed, possibly reclaiming resources.
     * </p>
     */
    Completable close();

    /**
     * Does this session represent a store that provides read access?
     *
     * @return True if {@see read()} is supported
     */
    boolean isReadable();

}
