/*
 * Unchecked exception whose four constructors only forward an optional message and an optional
 * cause to RuntimeException, so callers need not declare it.
 */
package com.raltania.tablo.ui.collection;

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
