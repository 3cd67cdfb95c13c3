/*
 * Asks a remote endpoint whether debug logging is allowed for a sid by posting a JSON body and
 * parsing the reply into a DebugLogResponse. Failures never reach subscribers as errors: any error
 * in the request or the parsing becomes a response with success false.
 */
package com.raltania.tablo.model.association;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.http.RxHttp;

import io.reactivex.rxjava3.core.Observable;

import java.lang.reflect.Type;

/**
 * Asynchronously provides the debug log flag from the API.
 */
public class DebugLogFlagProvider {

    private static final String TAG = "DebugLogFlagProvider";

    private static final String DEBUG_URL = "https://api.service.example/assocserver/candebug/";

    public static Observable<DebugLogResponse> getDebugLogFlag(final String sid) {
        return performDebugLogRequest(DEBUG_URL, buildQuery(sid));
    }

    /**
     * Builds the request body, which toString writes as a one-key JSON object holding the sid.
     */
    private static JsonObject buildQuery(final String sid) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sid", sid);
        return jsonObject;
    }

    private static Observable<DebugLogResponse> performDebugLogRequest(final String url, final JsonObject jsonObject) {
        // onErrorReturn comes after the parse step, so both network and parse failures are
        // replaced by DebugLogResponse(false, false) and the stream ends normally.
        return RxHttp.post(url, jsonObject.toString())
                .map(response -> APIParser.fromJson(response, DebugLogResponse.class))
                .onErrorReturn(throwable -> new DebugLogResponse(false, false));
    }

    public static final class DebugLogResponse {
        private final boolean mSuccess;
        private final Optional<Boolean> mCanDebug;

        public DebugLogResponse(final boolean success, final boolean canDebug) {
            mSuccess = success;
            // canDebug is kept only for a successful response; with success false the Optional is
            // absent whatever canDebug was, so absent means unknown rather than false.
            mCanDebug = success ? Optional.of(canDebug) : Optional.absent();
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public Optional<Boolean> canDebug() {
            return mCanDebug;
        }

        @Override
        public String toString() {
            return "DebugLogResponse{" +
                    "mSuccess=" + mSuccess +
                    ", mCanDebug=" + mCanDebug +
                    '}';
        }
    }

    public static final class Deserializer implements JsonDeserializer<DebugLogResponse> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public DebugLogResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            // candebug is read only when success is true; for example, success true with candebug
            // false gives a present Optional holding false, while success false gives an absent
            // one.
            final boolean success = jsonObject.get("success").getAsBoolean();
            if (success) {
                return new DebugLogResponse(true, jsonObject.get("candebug").getAsBoolean());
            }
            return new DebugLogResponse(false, false);
        }
    }
}
