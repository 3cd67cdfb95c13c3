/*
 * Immutable three-state result for view models: loading, done with a value, or error with a
 * UserException. The constructors are protected, so instances come from the static factories or
 * from subclasses. Each constructor sets the state and leaves the unused fields null.
 * fromFulfilled maps a Fulfilled from the model layer onto these states, and equals, hashCode and
 * toString all read the same three fields.
 */
package com.raltania.tablo.viewmodel.types;

import androidx.arch.core.util.Function;

import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.objects.types.ObjectType;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;

import java.util.Objects;

public class Loaded<T> implements Loadable<T> {

    public enum State {
        LOADING,
        DONE,
        ERROR
    }

    private final State mState;
    private final UserException mError;
    private final T mValue;

    protected Loaded() {
        mState = State.LOADING;
        mError = null;
        mValue = null;
    }

    protected Loaded(UserException error) {
        mState = State.ERROR;
        mError = error;
        mValue = null;
    }

    protected Loaded(T value) {
        mState = State.DONE;
        mValue = value;
        mError = null;
    }

    public T getValue() {
        return mValue;
    }

    public UserException getError() {
        return mError;
    }

    public boolean isLoading() {
        return mState == State.LOADING;
    }

    public boolean isDone() {
        return mState == State.DONE;
    }

    public boolean isError() {
        return mState == State.ERROR;
    }

    public State getState() {
        return mState;
    }

    /**
     * Returns null for loading and for error, and also for done(null), so a null result alone does
     * not tell the states apart.
     */
    public T orNull() {
        return isDone() ? getValue() : null;
    }

    public static <T> Loaded<T> done(T value) {
        return new Loaded<>(value);
    }

    public static <T> Loaded<T> error(UserException error) {
        return new Loaded<>(error);
    }

    public static <T> Loaded<T> loading() {
        return new Loaded<>();
    }

    @Override
    public String toString() {
        switch (mState) {
            case LOADING: {
                return "Loading";
            }

            case DONE: {
                return "Done(" + getValue() + ")";
            }

            case ERROR: {
                return "Error(" + getError() + ")";
            }
        }

        throw new IllegalStateException("Unexpected state: " + mState);
    }

    /**
     * Compares values only and ignores state. Loading and error both hold null, so
     * loading().valuesEqual(error(e)) is true, and done(null) matches either of them.
     */
    public boolean valuesEqual(Loaded<T> other) {
        if (mValue == null) {
            return other.mValue == null;
        }

        return mValue.equals(other.mValue);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Loaded)) {
            return false;
        }

        // This is an unchecked cast: any Loaded subclass passes the instanceof test, and the type
        // argument is not checked at run time.
        Loaded<T> other = (Loaded<T>) object;

        // A null field on this side matches only a null field on the other side, so the check
        // is symmetric: done(null) equals only done(null).
        return other.mState == mState &&
                Objects.equals(mError, other.mError) &&
                Objects.equals(mValue, other.mValue);

    }

    @Override
    public int hashCode() {
        // Null fields are skipped rather than hashed. This keeps hashCode consistent with equals,
        // because equal objects have the same state and the same null or non-null fields.
        int hc = mState.hashCode();

        if (mError != null) {
            hc = HashUtil.combine(hc, mError.hashCode());
        }

        if (mValue != null) {
            hc = HashUtil.combine(hc, mValue.hashCode());
        }

        return hc;
    }

    public static <S extends ObjectType, T> Loaded<T> fromFulfilled(Fulfilled<S> fulfilled,
                                                                    Function<? super S, T> transform) {
        // The order of checks matters: pending is tested first, and stale objects count as done,
        // so stale data still shows a value. An error Fulfilled becomes an error Loaded naming the
        // missing path instead of throwing. Only a state that matches none of the four checks
        // throws.
        if (fulfilled.isPending()) {
            return Loaded.loading();
        } else if (fulfilled.isStale() || fulfilled.isLoaded()) {
            return Loaded.done(transform.apply(fulfilled.getObject()));
        } else if (fulfilled.isError()) {
            return Loaded.error(UserExceptions.fromException(
                    new IllegalStateException("Object was missing from fulfilled list: " +
                            fulfilled.getPath())));
        } else {
            throw new IllegalStateException("Fulfilled has unknown state: " + fulfilled);
        }
    }

    /**
     * Uses an identity transform, so the Fulfilled's object becomes the done value unchanged.
     */
    public static <T extends ObjectType> Loaded<T> fromFulfilled(Fulfilled<? extends T> fulfilled) {
        return fromFulfilled(fulfilled, type -> type);
    }

    @Override
    public Loaded<T> getLoadedProperty() {
        return this;
    }
}
