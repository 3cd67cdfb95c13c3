/*
 * An unchecked APIException with a message and an optional cause. createFrom uses it for any
 * HttpError that is neither a status error nor an invalid request.
 */
package com.raltania.tablo.model.exceptions.api;

public final class InvalidResponseException extends APIException {

    public InvalidResponseException(String message) {
        super(message);
    }

    public InvalidResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
