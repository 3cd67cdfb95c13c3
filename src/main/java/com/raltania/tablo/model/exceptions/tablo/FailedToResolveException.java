package com.raltania.tablo.model.exceptions.tablo;

/**
 * No address could be found for the named server (ID, name or IP).
 */
public final class FailedToResolveException extends TabloException {

    public FailedToResolveException(String message) {
        // Passes a null cause, so only the message tells what failed.
        super(message, null);
    }
}
