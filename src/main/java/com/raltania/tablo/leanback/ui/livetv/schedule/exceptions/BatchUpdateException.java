/*
 * An unchecked exception type whose four constructors pass an optional message and cause straight
 * to RuntimeException, so callers need not declare it.
 */
package com.raltania.tablo.leanback.ui.livetv.schedule.exceptions;

public class BatchUpdateException extends RuntimeException {
    public BatchUpdateException() {
    }

    public BatchUpdateException(String message) {
        super(message);
    }

    public BatchUpdateException(String message, Throwable cause) {
        super(message, cause);
    }

    public BatchUpdateException(Throwable cause) {
        super(cause);
    }
}
