/*
 * Holds five recording counters read from JSON. The deserializer requires "airing_count" and
 * "unwatched_count" as integers. The protected, watched-and-protected and failed counts fall back
 * to 0 when APIParser.deserializeOptional yields nothing. Instances are immutable value objects:
 * equals and hashCode compare all five counters, and toString lists them in words.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;

import java.lang.reflect.Type;

public class RecordedAiringCounts {

    private final int mAirings;
    private final int mUnwatched;
    private final int mProtected;
    private final int mWatchedAndProtected;
    private final int mFailed;

    /**
     * The parameter is named _protected because protected is a Java keyword.
     */
    private RecordedAiringCounts(final int airings,
                                 final int unwatched,
                                 final int _protected,
                                 final int watchedAndProtected,
                                 final int failed) {
        mAirings = airings;
        mUnwatched = unwatched;
        mProtected = _protected;
        mWatchedAndProtected = watchedAndProtected;
        mFailed = failed;
    }

    public int getAirings() {
        return mAirings;
    }

    public int getUnwatched() {
        return mUnwatched;
    }

    public int getProtected() {
        return mProtected;
    }

    public int getWatchedAndProtected() {
        return mWatchedAndProtected;
    }

    public int getFailed() {
        return mFailed;
    }

    @Override
    public String toString() {
        return "RecordedAiringCounts(" +
               mAirings + " airings, " +
               mUnwatched + " unwatched, " +
               mProtected + " protected, " +
               mWatchedAndProtected + " watched and protected, " +
               mFailed + " failed" +
               ')';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        final RecordedAiringCounts that = (RecordedAiringCounts) o;

        if (mAirings != that.mAirings) return false;
        if (mUnwatched != that.mUnwatched) return false;
        if (mProtected != that.mProtected) return false;
        if (mWatchedAndProtected != that.mWatchedAndProtected) return false;
        return mFailed == that.mFailed;

    }

    @Override
    public int hashCode() {
        // Standard 31-based polynomial over the five counters in field order. Example: counts 1,
        // 0, 0, 0, 0 give 1·31⁴ = 923521.
        int result = mAirings;
        result = 31 * result + mUnwatched;
        result = 31 * result + mProtected;
        result = 31 * result + mWatchedAndProtected;
        result = 31 * result + mFailed;
        return result;
    }

    public static final class Deserializer implements JsonDeserializer<RecordedAiringCounts> {

        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedAiringCounts deserialize(final JsonElement json,
                                                final Type type,
                                                final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();

            // Both keys are required: when either is absent, get returns null and getAsInt throws
            // NullPointerException.
            final int airings = object.get("airing_count").getAsInt();
            final int unwatched = object.get("unwatched_count").getAsInt();

            // Absent counts become 0. Example: JSON without "failed_count" gives getFailed() of 0,
            // the same as an explicit 0, so the two cases cannot be told apart later.
            final int _protected = APIParser.deserializeOptional(context, object.get("protected_count"), Integer.class).or(0);
            final int watchedAndProtected = APIParser.deserializeOptional(context, object.get("watched_and_protected_count"), Integer.class).or(0);
            final int failed = APIParser.deserializeOptional(context, object.get("failed_count"), Integer.class).or(0);

            return new RecordedAiringCounts(airings, unwatched, _protected, watchedAndProtected, failed);
        }
    }
}
