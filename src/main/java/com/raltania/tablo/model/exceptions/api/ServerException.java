/*
 * Carries the status code of a 5xx answer and its parsed error info. The info is held as a plain
 * nullable field, so callers must check getInfo for null. ErrorInfo reads the body through
 * APIErrorBody. createFrom also inspects its code and details to decide whether to return
 * UnavailableServerException instead.
 */
package com.raltania.tablo.model.exceptions.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A 5xx answer; the error info is null when the body held none.
 */
public class ServerException extends APIException {

    private final int mStatusCode;
    private final ErrorInfo mInfo;

    /**
     * Used when the body was missing, empty or unreadable.
     */
    public ServerException(int statusCode) {
        this(statusCode, null);
    }

    public ServerException(int statusCode, ErrorInfo info) {
        // Example: 500 with info gives "Server error 500: ErrorInfo(NETWORK_FAILURE, ...)";
        // without info it gives "Server error 500".
        super("Server error " + statusCode + (info != null ? ": " + info : ""));
        mStatusCode = statusCode;
        mInfo = info;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Returns null when the body held no readable error info.
     */
    public ErrorInfo getInfo() {
        return mInfo;
    }

    /**
     * Read from an error body {"error": {"code": "...", "details": ...}}.
     */
    public static final class ErrorInfo extends APIErrorBody {
        ErrorInfo(JsonElement body) {
            super(body);
        }

        public static final class Deserializer implements JsonDeserializer<ErrorInfo> {
            public static final Deserializer INSTANCE = new Deserializer();

            @Override
            public ErrorInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // The whole element is passed on, so a missing "error" or "code" throws here.
                return new ErrorInfo(json);
            }
        }
    }
}
