/*
 * Keeps the status code and the raw, unparsed body of an answer that createFrom could not class as
 * a client or server error. The message holds only the code, so the body can be reached only
 * through getBody.
 */
package com.raltania.tablo.model.exceptions.api;

/**
 * An answer whose status is neither 2xx, 4xx nor 5xx.
 */
public final class UnexpectedStatusCodeException extends APIException {

    private final int mStatusCode;
    private final String mBody;

    public UnexpectedStatusCodeException(int statusCode, String body) {
        super("Unexpected status " + statusCode);
        mStatusCode = statusCode;
        mBody = body;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getBody() {
        return mBody;
    }
}
