/*
 * Wraps the single optional "up_next" path from a recorded show's user-info JSON. Equality and
 * hashing depend only on that Optional.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.lang.reflect.Type;

/**
 * The viewer's state of a recorded show: {up_next?}, the airing to play next.
 */
public final class RecordedShowUserInfo {

    private final Optional<ObjectPath> mUpNext;

    public RecordedShowUserInfo(Optional<ObjectPath> upNext) {
        mUpNext = upNext;
    }

    public Optional<ObjectPath> getUpNext() {
        return mUpNext;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof RecordedShowUserInfo) && mUpNext.equals(((RecordedShowUserInfo) o).mUpNext);
    }

    @Override
    public int hashCode() {
        return mUpNext.hashCode();
    }

    @Override
    public String toString() {
        return "RecordedShowUserInfo(upNext=" + mUpNext + ")";
    }

    public static final class Deserializer implements JsonDeserializer<RecordedShowUserInfo> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedShowUserInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Only "up_next" is read from the object; any other members are ignored.
            return new RecordedShowUserInfo(APIParser.deserializeOptional(context, json.getAsJsonObject().get("up_next"), ObjectPath.class));
        }
    }
}
