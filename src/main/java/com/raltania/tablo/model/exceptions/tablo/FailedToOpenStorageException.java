/*
 * Unchecked Tablo error that hands its message and cause straight to the RuntimeException
 * constructor.
 */
package com.raltania.tablo.model.exceptions.tablo;

@SuppressWarnings("WeakerAccess")
public final class FailedToOpenStorageException extends TabloException {
    public FailedToOpenStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
