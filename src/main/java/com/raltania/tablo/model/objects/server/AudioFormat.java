/*
 * Lists the two audio codecs, each paired with its lowercase JSON string, and supplies a Gson
 * deserializer that maps those strings back to constants.
 */
package com.raltania.tablo.model.objects.server;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum AudioFormat {
    AAC("aac"),
    AC3("ac3");

    private final String mRaw;

    AudioFormat(final String raw) {
        mRaw = raw;
    }

    public String getRaw() {
        return mRaw;
    }

    public static final class Deserializer implements JsonDeserializer<AudioFormat> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public AudioFormat deserialize(final JsonElement json,
                                       final Type type,
                                       final JsonDeserializationContext context) throws JsonParseException {
            final String raw = json.getAsString();
            // The comparison is exact and case-sensitive, so "aac" maps to AAC while "AAC" falls
            // through to the exception.
            if (raw.equals(AudioFormat.AAC.getRaw())) {
                return AAC;
            } else if (raw.equals(AudioFormat.AC3.getRaw())) {
                return AC3;
            }
            // Any other string fails the parse with JsonParseException instead of returning null.
            throw new JsonParseException("Unrecognized AudioFormat: '" + raw + "'");
        }
    }
}
