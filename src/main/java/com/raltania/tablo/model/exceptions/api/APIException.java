/*
 * Groups the unchecked exceptions for recorder API failures. createFrom turns an HttpError into
 * the matching subclass. Status errors are split by client or server kind, then by code and the
 * parsed error body. Other errors become request or response exceptions. Both parseOrNull helpers
 * swallow parse failures, so a malformed body never stops an exception from being built.
 */
package com.raltania.tablo.model.exceptions.api;

import com.google.gson.JsonElement;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.http.HttpError;
import com.raltania.tablo.model.http.HttpStatusError;

/**
 * Unchecked base of the errors the recorder's API reports.
 */
public abstract class APIException extends RuntimeException {

    protected APIException() {
        super();
    }

    protected APIException(String message) {
        super(message);
    }

    protected APIException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 404 gives NotFoundException, other 4xx ClientException, 5xx ServerException (503 "unavailable"
     * gives UnavailableServerException), any other status UnexpectedStatusCodeException; a request
     * that could not be made gives InvalidRequestException, any other failure InvalidResponseException.
     * An error body that cannot be read leaves the details out.
     */
    public static APIException createFrom(HttpError error) {
        if (error instanceof HttpError.StatusError) {
            final HttpStatusError statusError = ((HttpError.StatusError) error).getError();
            final int code = statusError.getCode();
            final String body = statusError.getData();
            // The branch is chosen by the kind of the status error, not by the numeric range of
            // the code.
            if (statusError instanceof HttpStatusError.ClientError) {
                if (code == 404) {
                    return new NotFoundException();
                }
                // An unreadable or empty body gives null here, which ClientException stores as
                // absent details.
                return new ClientException(code, parseOrNull(body, ClientException.ErrorDetails.class));
            } else if (statusError instanceof HttpStatusError.ServerError) {
                final ServerException.ErrorInfo info = parseOrNull(body, ServerException.ErrorInfo.class);
                if (info == null) {
                    return new ServerException(code);
                }
                // Example: a 503 whose body has code "unavailable" and a details object returns
                // the details parsed as UnavailableServerException. If the details cannot be
                // parsed, the code falls through to a plain ServerException that keeps the info.
                if (code == 503 && info.getAPIError() == APIError.UNAVAILABLE && info.getDetails() != null) {
                    final UnavailableServerException unavailable = parseOrNull(info.getDetails(), UnavailableServerException.class);
                    if (unavailable != null) {
                        return unavailable;
                    }
                }
                return new ServerException(code, info);
            }
            // Reached for a status error that is neither a client nor a server error. The raw body
            // is kept without parsing.
            return new UnexpectedStatusCodeException(code, body);
        }
        if (error instanceof HttpError.InvalidRequest) {
            // The HttpError serves as both the message text and the cause.
            return new InvalidRequestException(String.valueOf(error), error);
        }
        return new InvalidResponseException(String.valueOf(error), error);
    }

    private static <T> T parseOrNull(String body, Class<T> type) {
        // A null or empty body returns null without calling the parser.
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            return APIParser.fromJson(body, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * This overload takes an already parsed element and is used for the details of a 503 body.
     */
    private static <T> T parseOrNull(JsonElement json, Class<T> type) {
        try {
            return APIParser.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
