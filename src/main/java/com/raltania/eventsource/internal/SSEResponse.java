/*
 * Classifies the outcome of opening a stream as success, failure or retry; createForResponse picks
 * the state from the URL, content type and status code, and only the fields for that state are
 * set.
 */
package com.raltania.eventsource.internal;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import okhttp3.MediaType;

public class SSEResponse {

    public enum State {
        SUCCESS,
        FAILURE,
        RETRY,
    }

    private final State mState;
    private String mFailureReason;
    /**
     * Stays 0, and mOrigin null, unless the state is SUCCESS.
     */
    private int mStatusCode;
    private String mOrigin;

    private SSEResponse(State state, int statusCode, String origin) {
        mState = state;
        mStatusCode = statusCode;
        mOrigin = origin;
    }

    private SSEResponse(State state, String reason) {
        mState = state;
        mFailureReason = reason;
    }

    private SSEResponse(State state) {
        mState = state;
    }

    public static SSEResponse newSuccessResponse(int statusCode, String origin) {
        return new SSEResponse(State.SUCCESS, statusCode, origin);
    }

    public static SSEResponse newFailureResponse(String reason) {
        return new SSEResponse(State.FAILURE, reason);
    }

    public static SSEResponse newRetryResponse() {
        return new SSEResponse(State.RETRY);
    }

    public boolean isSuccess() {
        return (mState == State.SUCCESS);
    }

    public boolean isFailure() {
        return (mState == State.FAILURE);
    }

    public boolean isRetry() {
        return (mState == State.RETRY);
    }

    public State getState() {
        return mState;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getOrigin() {
        return mOrigin;
    }

    public String getFailureReason() {
        return mFailureReason;
    }


    @Override
    public String toString() {
        switch (mState) {
            case SUCCESS:
                return "Success(" + getStatusCode() + ", " + getOrigin() + ")";
            case FAILURE:
                return "Failure(" + getFailureReason() + ")";
            case RETRY:
                return "Retry()";
            default:
                throw new IllegalStateException("Unknown state: " + mState);
        }
    }

    /**
     * Checks run in order: missing URL, then content type, then status, so a 503 with the wrong
     * type is a failure, not a retry. Only 200 succeeds; 500 to 504 ask for a retry; any other
     * code, 204 included, fails.
     */
    public static SSEResponse createForResponse(URL resolvedUrl, int statusCode, MediaType mimeType) throws URISyntaxException {
        if (resolvedUrl == null) {
            return newFailureResponse("Missing Resolved URL.");
        }

        // Parameters such as charset are not compared, so 'text/event-stream; charset=utf-8'
        // passes.
        if (mimeType == null || !mimeType.type().equals("text") || !mimeType.subtype().equals("event-stream")) {
            return newFailureResponse("Invalid MIME type: " + mimeType);
        }
        if (statusCode == 200) {
            return newSuccessResponse(statusCode, serializedOrigin(resolvedUrl));
        } else if (statusCode >= 500 && statusCode <= 504) {
            return newRetryResponse();
        } else {
            return newFailureResponse("Unexpected status code: " + statusCode);
        }
    }

    private static String serializedOrigin(URL url) throws URISyntaxException {
        // toURI throws URISyntaxException for URLs that aren't valid URIs; the caller turns it
        // into a failure.
        final URI uri = url.toURI();
        String origin = uri.getScheme() + "://" + uri.getHost();
        final int port = uri.getPort();
        if (port > 0 && port != 80) {
            origin += ":" + port;
        }
        return origin;
    }
}
