/*
 * Unchecked Tablo error that holds an APIException as a plain field rather than as the Throwable
 * cause. The wrapped error is reached through getAPIException and shown in toString, and getCause
 * does not return it.
 */
package com.raltania.tablo.model.exceptions.tablo;

import com.raltania.tablo.model.exceptions.api.APIException;

@SuppressWarnings("WeakerAccess")
public final class UnderlyingAPIException extends TabloException {
    private final APIException mAPIException;

    public UnderlyingAPIException(APIException exception) {
        mAPIException = exception;
    }

    public APIException getAPIException() {
        return mAPIException;
    }

    @Override
    public String toString() {
        return "UnderylingAPIException(" + mAPIException + ")";
    }
}
