/*
 * An APIException with no message or cause; createFrom never builds it.
 */
package com.raltania.tablo.model.exceptions.api;

public final class ClosedException extends APIException {

    public ClosedException() {
        super();
    }
}
