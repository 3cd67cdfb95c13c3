/*
 * Two-way validation outcome: Valid holds a status code and string data, Error holds an HttpError.
 * Callers test isValid or isError and then call cast to reach the subtype's getters.
 */
package com.raltania.tablo.model.http;

public abstract class HttpValidationResult {

    public boolean isValid() {
        return this instanceof Valid;
    }

    public boolean isError() {
        return this instanceof Error;
    }

    /**
     * The target type is inferred from the assignment. Calling this on the wrong subtype throws
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    public <T> T cast() {
        return (T) this;
    }

    public static final class Valid extends HttpValidationResult {
        private final int mCode;
        private final String mData;

        public Valid(int mCode, String mData) {
            this.mCode = mCode;
            this.mData = mData;
        }

        public int getCode() {
            return mCode;
        }

        public String getData() {
            return mData;
        }
    }

    public static final class Error extends HttpValidationResult {
        /**
         * The wrapped HttpError is a RuntimeException value held for the caller; nothing here
         * throws it.
         */
        private final HttpError mError;

        public Error(HttpError error) {
            mError = error;
        }

        public HttpError getError() {
            return mError;
        }

        @Override
        public String toString() {
            return "HttpValidationResult(error=" + mError + ")";
        }
    }

}
