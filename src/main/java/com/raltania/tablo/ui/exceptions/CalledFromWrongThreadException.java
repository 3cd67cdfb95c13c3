package com.raltania.tablo.ui.exceptions;

/**
 * Unchecked exception thrown when a UI object is touched from a thread other than the main thread.
 */
public class CalledFromWrongThreadException extends RuntimeException {
    /**
     * Takes only a message; no cause is attached.
     */
    public CalledFromWrongThreadException(String message) {
        super(message);
    }
}
