package com.raltania.tablo.model.storage;

/**
 * Result of a single read operation from {@see StorageSession}.
 * <p>
 *     Contains the status of the read result and the retrieved string value (or null). Use {@see status}
 *     to understand why the value is present or not, if it is in fact present.
 * </p>
 */
public final class StorageRead {

    /**
     * Status and value are fixed at construction; instances come only from the two factories
     * below.
     */
    private final Status mStatus;
    private final String mValue;

    public Status getStatus() { return mStatus; }

    /**
     * Value returned from the read operation.
     *
     * @return Value that was contained in the read record, or null if not '{@see status}==SUCCESS'
     */
    public String getValue() { return mValue; }

    /** Status indicates the result of the read operation. */
    public enum Status {
        /** Read operation succeeded, value is available. */
        SUCCESS,
        /** Read operation completed successfully, but the record does not exist in the database. */
        NOT_FOUND
    }

    /**
     * Did the operation indicate that the record does not exist?
     *
     * @return True if the operation did not locate a matching record
     */
    public boolean isNotFound() { return mStatus == Status.NOT_FOUND; }

    /**
     * Did the operation result in a value being returned?
     *
     * @return True if the operation succeeded
     */
    public boolean isSuccess() { return mStatus == Status.SUCCESS; }

    // PRIVATE

    private StorageRead(Status status, String value) {
        mStatus = status;
        mValue = value;
    }

    /**
     * The value is stored as given, so a null passed here still reports SUCCESS.
     */
    public static final StorageRead success(String value) { return new StorageRead(Status.SUCCESS, value); }

    /**
     * A NOT_FOUND read always carries a null value.
     */
    public static final StorageRead notFound() { return new StorageRead(Status.NOT_FOUND, null); }

}
