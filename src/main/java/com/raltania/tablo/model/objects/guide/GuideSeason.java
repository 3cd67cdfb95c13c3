/*
 * Represents a season of a series from the guide as an immutable value, and only the nested
 * Deserializer can build one. The deserializer reads the season path, the series path and the
 * season counts from the top level, and the season number from a nested season object. It maps a
 * zero number to absent before constructing. Equality and hashing use the path, the counts and the
 * number.
 */
package com.raltania.tablo.model.objects.guide;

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

public class GuideSeason implements ObjectType, SeasonType {
    private final ObjectPath mPath;
    private final ObjectPath mSeriesPath;
    private final Optional<Integer> mNumber;
    private final GuideAiringCounts mSeasonCounts;

    private GuideSeason(ObjectPath path, ObjectPath seriesPath, Optional<Integer> number, GuideAiringCounts seasonCounts) {
        mPath = path;
        mSeriesPath = seriesPath;
        mNumber = number;
        mSeasonCounts = seasonCounts;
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

    public GuideAiringCounts getSeasonCounts() {
        return mSeasonCounts;
    }

    /**
     * hashCode combines the same three fields, so objects equal here hash alike; mSeriesPath takes
     * part in neither.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GuideSeason)) return false;
        final GuideSeason aObj = (GuideSeason) obj;
        return (mPath.equals(aObj.mPath) && mSeasonCounts.equals(aObj.mSeasonCounts) && mNumber.equals(aObj.mNumber));
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mPath.hashCode(), mSeasonCounts.hashCode(), mNumber.hashCode());
    }

    @Override
    public String toString() {
        // Concatenates the Optional itself, so the number appears in Optional's own string form
        // rather than as a bare integer.
        return "GuideSeason(" + mPath + ", #" + mNumber + ")";
    }

    public static final class Deserializer implements JsonDeserializer<GuideSeason> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public GuideSeason deserialize(final JsonElement jRes, final Type type, final JsonDeserializationContext ctx) throws JsonParseException {
            final JsonObject jObj = jRes.getAsJsonObject();
            final ObjectPath path = APIParser.deserializeV1(ctx, jObj.get("path"), ObjectPath.class);
            final ObjectPath seriesPath = APIParser.deserializeV1(ctx, jObj.get("series_path"), ObjectPath.class);
            // Requires a season object in the JSON; without one, get returns null and
            // getAsJsonObject fails with a NullPointerException. A missing number inside that
            // object goes through deserializeOptional instead.
            final Optional<Integer> rawSeasonNumber = APIParser.deserializeOptional(ctx, jObj.get("season").getAsJsonObject().get("number"), Integer.class);
            final GuideAiringCounts seasonCounts = APIParser.deserializeV1(ctx, jObj.get("season_counts"), GuideAiringCounts.class);
            // A season number of 0 is treated as unknown
            final Optional<Integer> number = rawSeasonNumber.isPresent() && (rawSeasonNumber.get() == 0) ? Optional.<Integer>absent() : rawSeasonNumber;
            // Example: a raw 0 becomes absent, a raw 3 stays present as 3, and an absent raw value
            // stays absent.
            return new GuideSeason(path, seriesPath, number, seasonCounts);
        }
    }
}
