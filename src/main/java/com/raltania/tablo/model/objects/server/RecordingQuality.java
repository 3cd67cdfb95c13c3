/*
 * Describes one quality the recorder offers, parsed from JSON by the nested Deserializer into a
 * value whose fields never change. The path and name are required. The two flags are resolved to
 * plain booleans at parse time, so callers never handle absent values.
 */
package com.raltania.tablo.model.objects.server;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import java.lang.reflect.Type;

/**
 * A quality the recorder can record or stream at: {path, name, recommended?, available?}. Both flags
 * default to their usual value when left out (not recommended, available).
 */
public final class RecordingQuality implements ObjectType {

    private final ObjectPath mPath;
    private final String mName;
    private final boolean mRecommended;
    private final boolean mAvailable;

    public RecordingQuality(ObjectPath path, String name, boolean recommended, boolean available) {
        mPath = path;
        mName = name;
        mRecommended = recommended;
        mAvailable = available;
    }

    @Override
    public ObjectPath getPath() {
        return mPath;
    }

    public String getName() {
        return mName;
    }

    public boolean isRecommended() {
        return mRecommended;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecordingQuality)) return false;
        RecordingQuality other = (RecordingQuality) o;
        return mPath.equals(other.mPath) && mName.equals(other.mName)
                && mRecommended == other.mRecommended && mAvailable == other.mAvailable;
    }

    @Override
    public int hashCode() {
        // The booleans enter the hash as 1 or 0, so the hash covers the same four fields that
        // equals compares.
        return HashUtil.combine(mPath.hashCode(), mName.hashCode(), mRecommended ? 1 : 0, mAvailable ? 1 : 0);
    }

    @Override
    public String toString() {
        // Shows only the path and name; the flags are left out of the text even though they count
        // for equality.
        return "RecordingQuality(" + mPath + ", " + mName + ")";
    }

    public static final class Deserializer implements JsonDeserializer<RecordingQuality> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordingQuality deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            // The path is parsed through the API parser's V1 helper with the Gson context, not
            // read as a plain string.
            final ObjectPath path = APIParser.deserializeV1(context, object.get("path"), ObjectPath.class);
            final String name = object.get("name").getAsString();
            // For an object with only "path" and "name", recommended ends up false and available
            // true; an explicit "available": false overrides the default.
            final boolean recommended = APIParser.deserializeOptional(context, object.get("recommended"), Boolean.class).or(false);
            final boolean available = APIParser.deserializeOptional(context, object.get("available"), Boolean.class).or(true);
            return new RecordingQuality(path, name, recommended, available);
        }
    }
}
