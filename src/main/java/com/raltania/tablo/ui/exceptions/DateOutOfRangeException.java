package com.raltania.tablo.ui.exceptions;

/**
 * Unchecked exception thrown when a date falls outside the range a view covers.
 */
public class DateOutOfRangeException extends RuntimeException {
    /**
     * Takes only a message; no cause is attached.
     */
    public DateOutOfRangeException(String message) {
        super(message);
    }
}
