package com.raltania.tablo.log;

/**
 * Thrown when the log trees cannot be set up at start.
 */
public final class LogInitialisationException extends RuntimeException {

    /**
     * Unchecked, so start-up code need not declare it; the cause is kept.
     */
    public LogInitialisationException(String message, Throwable cause) {
        super(message, cause);
    }
}
