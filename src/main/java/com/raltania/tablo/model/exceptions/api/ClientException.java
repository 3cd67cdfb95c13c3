/*
 * Carries the status code of a 4xx answer and its parsed error body, wrapped in Optional. The
 * message includes the details when there are any. The nested ErrorDetails reads the body through
 * APIErrorBody, and its Gson Deserializer hands the whole element to that constructor.
 */
package com.raltania.tablo.model.exceptions.api;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A 4xx answer, with the error details of its body when it had any.
 */
public class ClientException extends APIException {

    private final int mStatusCode;
    private final Optional<ErrorDetails> mDetails;

    public ClientException(int statusCode, ErrorDetails details) {
        // Example: code 400 with details gives "Client error 400: ErrorDetails(UNKNOWN, null)";
        // without details it gives "Client error 400".
        super("Client error " + statusCode + (details != null ? ": " + details : ""));
        mStatusCode = statusCode;
        // A null details becomes absent, so getDetails never returns null.
        mDetails = Optional.fromNullable(details);
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Optional<ErrorDetails> getDetails() {
        return mDetails;
    }

    /**
     * Read from an error body {"error": {"code": "...", "details": ...}}.
     */
    public static final class ErrorDetails extends APIErrorBody {
        ErrorDetails(JsonElement body) {
            super(body);
        }

        public static final class Deserializer implements JsonDeserializer<ErrorDetails> {
            /**
             * Holds no state, so one shared instance serves every registration.
             */
            public static final Deserializer INSTANCE = new Deserializer();

            @Override
            public ErrorDetails deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // A body lacking "error" or "code" throws from the APIErrorBody constructor
                // instead of returning null.
                return new ErrorDetails(json);
            }
        }
    }
}
