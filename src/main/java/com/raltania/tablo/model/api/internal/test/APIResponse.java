/*
 * Immutable pair of an HTTP status code and the canned content a test session replays for one
 * request; toString renders the status followed by the content type and value.
 */
package com.raltania.tablo.model.api.internal.test;

public final class APIResponse {
    private final int mStatusCode;
    private final APIResponseContent mContent;

    public APIResponse(int statusCode, APIResponseContent content) {
        mStatusCode = statusCode;
        mContent = content;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public APIResponseContent getContent() {
        return mContent;
    }

    @Override
    public String toString() {
        String contentStr = mContent.getType().name() + "(" + mContent.getValue() + ")";
        return mStatusCode + " " + contentStr;
    }
}
