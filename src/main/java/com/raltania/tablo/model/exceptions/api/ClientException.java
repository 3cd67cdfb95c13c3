package com.raltania.tablo.model.exceptions.api;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A 4xx answer, with the error details of its body when it had any.
 */
public class ClientException extends APIException {

    private final int mStatusCode;
    private final Optional<ErrorDetails> mDetails;

    public ClientException(int statusCode, ErrorDetails details) {
        super("Client error " + statusCode + (details != null ? ": " + details : ""));
        mStatusCode = statusCode;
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
    public static final class ErrorDetails {
        private final APIError mAPIError;
        private final JsonElement mDetails;

        public ErrorDetails(APIError apiError, JsonElement details) {
            mAPIError = apiError;
            mDetails = details;
        }

        public APIError getAPIError() {
            return mAPIError;
        }

        public JsonElement getDetails() {
            return mDetails;
        }

        @Override
        public String toString() {
            return "ErrorDetails(" + mAPIError + ", " + mDetails + ")";
        }

        public static final class Deserializer implements JsonDeserializer<ErrorDetails> {
            public static final Deserializer INSTANCE = new Deserializer();

            @Override
            public ErrorDetails deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                final JsonObject object = json.getAsJsonObject().getAsJsonObject("error");
                return new ErrorDetails(APIError.fromCode(object.get("code").getAsString()), object.get("details"));
            }
        }
    }
}
