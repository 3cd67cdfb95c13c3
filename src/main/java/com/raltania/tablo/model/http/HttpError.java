package com.raltania.tablo.model.http;

import java.net.URL;

public abstract class HttpError extends RuntimeException {

    /**
     * Private constructors mean only the nested classes below can extend HttpError.
     */
    private HttpError() {
        super();
    }

    private HttpError(Throwable cause) {
        super(cause);
    }

    /**
     * Unchecked cast chosen by the caller's target type; asking for the wrong subclass fails with
     * ClassCastException at the assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <T extends HttpError> T cast() {
        return (T) this;
    }

    /**
     * The request failed and resulted in a bad HTTP status code, such as 404.
     */
    public static final class StatusError extends HttpError {
        /**
         * Holds the classified status (client, server or unexpected) together with the response
         * body.
         */
        private final HttpStatusError mError;

        public StatusError(HttpStatusError error) {
            mError = error;
        }

        public HttpStatusError getError() {
            return mError;
        }

        @Override
        public String toString() {
            return "StatusError(error=" + mError + ")";
        }
    }

    /**
     * The request failed and resulted in a 'valid' status code, but the body
     * was not of the expected type.
     */
    public static final class InvalidResponse extends HttpError {
        private final String mReason;

        public InvalidResponse(String reason) {
            super();
            mReason = reason;
        }

        /**
         * Keeps the underlying failure as the cause while still recording a readable reason.
         */
        public InvalidResponse(String reason, Throwable cause) {
            super(cause);
            mReason = reason;
        }

        public String getReason() {
            return mReason;
        }

        @Override
        public String toString() {
            return "InvalidResponse(reason=" + mReason + ")";
        }
    }

    /**
     * The request for the given URL could not be made.
     */
    public static final class InvalidRequest extends HttpError {
        private final URL mUrl;

        public InvalidRequest(URL url) {
            super();
            mUrl = url;
        }

        /**
         * Use this when building or sending the request threw, so the cause is kept.
         */
        public InvalidRequest(URL url, Throwable cause) {
            super(cause);
            mUrl = url;
        }

        public URL getUrl() {
            return mUrl;
        }

        @Override
        public String toString() {
            return "InvalidRequest(url=" + mUrl + ")";
        }
    }

    /**
     * The request succeeded and resulted in the expected HTTP status code,
     * but the underlying data was not encoded in a predictable/readable format.
     */
    public static final class DecodeError extends HttpError {
        private final String mReason;

        public DecodeError(String reason) {
            super();
            mReason = reason;
        }

        public String getReason() {
            return mReason;
        }

        @Override
        public String toString() {
            return "DecodeError(reason=" + mReason + ")";
        }
    }

    /**
     * The request succeeded and resulted in the expected HTTP status code and a
     * decoded string body, but we could not parse the output into the desired
     * type.
     */
    public static final class ParseError extends HttpError {
        private final String mReason;

        public ParseError(String reason) {
            super();
            mReason = reason;
        }

        public String getReason() {
            return mReason;
        }

        @Override
        public String toString() {
            return "ParseError(reason=" + mReason + ")";
        }
    }

}
