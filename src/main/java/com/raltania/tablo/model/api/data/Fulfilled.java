package com.raltania.tablo.model.api.data;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

/**
 * Represents an object that may currently be loaded, or may be waiting to be loaded.
 * It it valid to inspect the fields of object that is filled. It is invalid to inspect
 * the fields of an object that has not bee filled. The class enforces this constraint by
 * throwing an exception if you try to inspect the fields on a object that has not been filled.
 */
public class Fulfilled<T extends ObjectType> {
    private final ObjectPath mPath;
    private final T mObject;
    private final State mState;

    public Fulfilled(ObjectPath objectPath, State pending) {
        // A path-only instance has no object, so only PENDING or ERROR are allowed here.
        if (pending != State.PENDING && pending != State.ERROR) {
            throw new IllegalArgumentException("It is invalid to initialise a " + pending.name() +
                    " Fulfilled with an ObjectPath");
        }
        mPath = objectPath;
        mState = pending;
        mObject = null;
    }

    public Fulfilled(T object, State state) {
        // An object-backed instance must be STALE or LOADED; object must be non-null because its
        // path is read.
        if (state != State.STALE && state != State.LOADED) {
            throw new IllegalArgumentException("It is invalid to initialise a " + state.name() +
                    " Fulfilled with an Object value");
        }
        mObject = object;
        mState = state;
        mPath = object.getPath();
    }

    public ObjectPath getPath() {
        switch (mState) {
            case ERROR:
            case PENDING:
                return mPath;
            case LOADED:
            case STALE:
                return mObject.getPath();
            default:
                throw new IllegalStateException("Unknown State: " + mState);
        }
    }

    /**
     * Throws for PENDING and ERROR, where no object is held; use getValue() to check without
     * throwing.
     */
    public T getObject() {
        if (mObject == null) {
            throw new IllegalStateException("Object is null. It is an error to attempt to get " +
                    "an object from a " + mState.name() + " Fulfilled.");
        }
        return mObject;
    }

    public Optional<T> getValue() {
        switch (mState) {
            case PENDING:
            case ERROR:
                return Optional.absent();
            case LOADED:
            case STALE:
                return Optional.of(mObject);
            default:
                throw new IllegalStateException("Unknown State: " + mState);
        }
    }

    public boolean isPending() {
        return mState == State.PENDING;
    }

    public boolean isLoaded() {
        return mState == State.LOADED;
    }

    public boolean isStale() {
        return mState == State.STALE;
    }

    public boolean isError() {
        return mState == State.ERROR;
    }

    @Override
    public int hashCode() {
        // Hash uses only the path, which is set in both constructors, so equal objects share a
        // hash.
        return mPath.hashCode();
    }

    @Override
    public boolean equals(Object otherObj) {
        if (!(otherObj instanceof Fulfilled)) return false;
        //noinspection unchecked
        Fulfilled<T> other = (Fulfilled<T>) otherObj;

        // Confirm state is equal
        if (other.mState != mState) {
            return false;
        }

        // If object is not equal, return false
        if (mObject != null && !mObject.equals(other.mObject)) {
            return false;
        }

        // If object fields are null, just bail out.
        if (mObject == null && other.mObject != null) {
            return false;
        }

        // Finally, compare object path.
        return mPath.equals(other.getPath());
    }

    @Override
    public String toString() {
        return mState.name() + "(" + getPath() + ")";
    }

    public enum State {
        PENDING,
        LOADED,
        STALE,
        ERROR
    }
}
