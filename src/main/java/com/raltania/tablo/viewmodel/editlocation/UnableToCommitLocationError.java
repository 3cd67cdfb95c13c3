/*
 * Unchecked error for a location that could not be committed, optionally with a message and a
 * cause. toString gives only the class name, so the message and cause are reachable only through
 * getMessage and getCause.
 */
package com.raltania.tablo.viewmodel.editlocation;

import androidx.annotation.NonNull;

public class UnableToCommitLocationError extends RuntimeException {

    public UnableToCommitLocationError() {
        super();
    }

    public UnableToCommitLocationError(@NonNull final String message) {
        super(message);
    }

    public UnableToCommitLocationError(
        @NonNull final String message,
        @NonNull final Throwable cause)
    {
        super(message, cause);
    }

    @NonNull
    @Override
    public String toString() {
        return "UnableToCommitLocationError";
    }
}
