/*
 * Maps the failure code in a JSON object's "details" string to one of a fixed set of
 * recording-failure reasons, through a stateless Gson deserializer exposed as a shared singleton.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum RecordingFailedError {
    HARD_DRIVE_NOT_CONNECTED,
    HARD_DRIVE_FULL,
    TUNER_UNAVAILABLE,
    TUNER_OFFLINE,
    SIGNAL_TOO_WEAK,
    INTERNAL_ERROR,
    NETWORK_ERROR,
    DISK_ERROR,
    LOCAST_NETWORK_ERROR,
    LOCAST_AUTHENTICATION_ERROR;

    /**
     * Holds no state, so the single INSTANCE can be shared by any number of Gson instances and
     * threads.
     */
    public static final class Deserializer implements JsonDeserializer<RecordingFailedError> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordingFailedError deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Expects an object with a "details" string; a non-object element makes
            // getAsJsonObject throw, and a missing key makes get return null, which then throws on
            // getAsString.
            final String error = json.getAsJsonObject().get("details").getAsString();

            // Matching is exact and case-sensitive, so "Full_Hard_Drive" misses every check and
            // ends as INTERNAL_ERROR, the same value an explicit "internal_error" gives.
            if (error.equals("no_hard_drive"))       return HARD_DRIVE_NOT_CONNECTED;
            if (error.equals("full_hard_drive"))     return HARD_DRIVE_FULL;
            if (error.equals("no_tuner_available"))  return TUNER_UNAVAILABLE;
            if (error.equals("tuner_offline"))       return TUNER_OFFLINE;
            if (error.equals("weak_signal"))         return SIGNAL_TOO_WEAK;
            if (error.equals("internal_error"))      return INTERNAL_ERROR;
            if (error.equals("network_error"))       return NETWORK_ERROR;
            if (error.equals("disk_error"))          return DISK_ERROR;
            if (error.equals("locast_network_error")) return LOCAST_NETWORK_ERROR;
            if (error.equals("locast_authentication_error")) return LOCAST_AUTHENTICATION_ERROR;

            // Unrecognized values fall back to an internal error
            return INTERNAL_ERROR;
        }
    }
}
