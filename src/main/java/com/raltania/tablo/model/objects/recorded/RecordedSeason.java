/*
 * Holds a recorded season's own path, the path of its series and an optional season number. The
 * Deserializer reads both paths with APIParser.deserializeV1 and reads the number from the nested
 * "season" object, turning zero into absent before it builds the instance.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;
import com.raltania.tablo.model.objects.types.SeasonType;

import java.lang.reflect.Type;

/**
 * A recorded season: {path, series_path, season: {number?}}. A season number of 0 counts as none.
 */
public final class RecordedSeason implements ObjectType, SeasonType {

    private final ObjectPath mPath;
    private final ObjectPath mSeriesPath;
    private final Optional<Integer> mNumber;

    public RecordedSeason(ObjectPath path, ObjectPath seriesPath, Optional<Integer> number) {
        mPath = path;
        mSeriesPath = seriesPath;
        mNumber = number;
    }

    @Override
    public ObjectPath getPath() {
        return mPath;
    }

    @Override
    public ObjectPath getSeriesPath() {
        return mSeriesPath;
    }

    @Override
    public Optional<Integer> getNumber() {
        return mNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecordedSeason)) return false;
        RecordedSeason other = (RecordedSeason) o;
        // The series path is part of equality and of the hash, so seasons with the same number
        // under different series are not equal.
        return mPath.equals(other.mPath) && mSeriesPath.equals(other.mSeriesPath) && mNumber.equals(other.mNumber);
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mPath.hashCode(), mSeriesPath.hashCode(), mNumber.hashCode());
    }

    @Override
    public String toString() {
        return "RecordedSeason(" + mPath + ", number=" + mNumber + ")";
    }

    public static final class Deserializer implements JsonDeserializer<RecordedSeason> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedSeason deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            final ObjectPath path = APIParser.deserializeV1(context, object.get("path"), ObjectPath.class);
            final ObjectPath seriesPath = APIParser.deserializeV1(context, object.get("series_path"), ObjectPath.class);
            // The nested "season" object must be present and an object, even when it holds no
            // "number".
            final Optional<Integer> rawNumber = APIParser.deserializeOptional(context, object.get("season").getAsJsonObject().get("number"), Integer.class);
            // Zero is treated as no season number. For example, 0 becomes Optional.absent(), 2
            // stays Optional.of(2), and an absent number stays absent.
            final Optional<Integer> number = rawNumber.isPresent() && rawNumber.get() == 0 ? Optional.<Integer>absent() : rawNumber;
            return new RecordedSeason(path, seriesPath, number);
        }
    }
}
