/*
 * Unchecked exception for list failures; each constructor passes its message and cause unchanged
 * to RuntimeException, so callers need not declare it.
 */
package com.raltania.tablo.model.api.data.exceptions;

public class UnfulfilledListException extends RuntimeException {

    public UnfulfilledListException() {
        super();
    }

    public UnfulfilledListException(String detailMessage) {
        super(detailMessage);
    }

    public UnfulfilledListException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnfulfilledListException(Throwable throwable) {
        super(throwable);
    }
}
