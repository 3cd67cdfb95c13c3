/*
 * Unpacks an error body once, into an APIError and its raw details. ClientException.ErrorDetails
 * and ServerException.ErrorInfo extend it, and their Gson deserializers pass the whole element to
 * this constructor.
 */
package com.raltania.tablo.model.exceptions.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * What an error body {"error": {"code": "...", "details": ...}} holds; 4xx and 5xx answers read it alike.
 */
public abstract class APIErrorBody {
    private final APIError mAPIError;
    private final JsonElement mDetails;

    APIErrorBody(JsonElement body) {
        // There are no null checks here, so a body without an "error" object or a "code" string
        // throws a RuntimeException. APIException's parseOrNull turns that exception into null.
        final JsonObject error = body.getAsJsonObject().getAsJsonObject("error");
        mAPIError = APIError.fromCode(error.get("code").getAsString());
        // Details are kept as unparsed JSON and are null when the key is absent.
        mDetails = error.get("details");
    }

    public APIError getAPIError() {
        return mAPIError;
    }

    public JsonElement getDetails() {
        return mDetails;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mAPIError + ", " + mDetails + ")";
    }
}
