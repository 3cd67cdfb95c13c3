package com.raltania.tablo.model.exceptions.api;

/**
 * A request could not be built (bad parameters or URL). Declared in throws clauses, though
 * unchecked like the other API exceptions.
 */
public final class InvalidRequestException extends APIException {

    public InvalidRequestException(String message) {
        super(message);
    }

    /**
     * Use this form to keep the failure that stopped the request from being built.
     */
    public InvalidRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
