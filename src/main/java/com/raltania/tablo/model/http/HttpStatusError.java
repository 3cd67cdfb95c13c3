/*
 * Holds an HTTP status code with the response body text as one of three final subtypes.
 * HttpUtils.validateStatusCode picks the subtype by range: ClientError for 4xx, ServerError for
 * 5xx, UnexpectedStatus for other non-2xx codes. The private constructor means only these nested
 * subtypes can exist.
 */
package com.raltania.tablo.model.http;

public abstract class HttpStatusError {
    private final int mCode;
    private final String mData;

    private HttpStatusError(int code, String data) {
        mCode = code;
        mData = data;
    }

    public int getCode() {
        return mCode;
    }

    public String getData() {
        return mData;
    }

    /**
     * Unchecked cast to whatever subtype the caller's assignment infers. Because of erasure, a
     * wrong guess throws ClassCastException at the assignment site, not inside this method.
     */
    @SuppressWarnings("unchecked")
    public <T extends HttpStatusError> T cast() {
        return (T) this;
    }

    public static final class ServerError extends HttpStatusError {
        public ServerError(int code, String data) {
            super(code, data);
        }

        @Override
        public String toString() {
            return "ServerError(code=" + getCode() + ", body='" + getData() + "')";
        }
    }

    public static final class ClientError extends HttpStatusError {
        public ClientError(int code, String data) {
            super(code, data);
        }

        @Override
        public String toString() {
            return "ClientError(code=" + getCode() + ", body='" + getData() + "')";
        }
    }

    public static final class UnexpectedStatus extends HttpStatusError {
        public UnexpectedStatus(int code, String data) {
            super(code, data);
        }

        @Override
        public String toString() {
            return "UnexpectedStatus(code=" + getCode() + ", body='" + getData() + "')";
        }
    }
}
