/*
 * Builds a recorded series from a root JSON object and its nested "series" object.
 * AbstractRecordedShow reads the shared show fields, and this class converts the series-only
 * members. It converts the runtime from seconds to milliseconds and the RestDate air date to a
 * java.util.Date. Genres default to an empty list, while plot, runtime, air date and cast stay
 * Optional. equals and hashCode extend the superclass versions with these five fields.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.client.dates.RestDate;
import com.raltania.tablo.model.objects.types.SeriesType;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A recorded series; the "series" object also holds description, orig_air_date, episode_runtime
 * (seconds), genres and cast.
 */
public final class RecordedSeries extends AbstractRecordedShow implements SeriesType {
    /**
     * This Type is built once because a List<String> needs an anonymous TypeToken subclass to keep
     * its generic argument at runtime; genres and cast share it.
     */
    private static final Type TYPE_STRING_LIST = new TypeToken<List<String>>() { }.getType();

    private final Optional<String> mPlot;
    private final Optional<Long> mRuntimeMs;
    private final Optional<Date> mOriginalAirDate;
    private final List<String> mGenres;
    private final Optional<List<String>> mCast;

    private RecordedSeries(JsonObject root, JsonObject series, JsonDeserializationContext ctx) {
        super(root, series, ctx);
        mPlot = APIParser.deserializeOptional(ctx, series.get("description"), String.class);
        // Guava's transform converts only a present runtime, so an absent "episode_runtime" stays
        // absent.
        mRuntimeMs = APIParser.<Integer>deserializeOptional(ctx, series.get("episode_runtime"), Integer.class)
                .transform(new Function<Integer, Long>() {
                    @Override
                    public Long apply(Integer seconds) {
                        // The Integer is widened to long before multiplying. For example, 1800
                        // seconds becomes 1,800,000 ms.
                        return TimeUnit.SECONDS.toMillis(seconds);
                    }
                });
        // The series air date is parsed as a RestDate and converted with getDate only when it is
        // present.
        mOriginalAirDate = APIParser.<RestDate>deserializeOptional(ctx, series.get("orig_air_date"), RestDate.class)
                .transform(new Function<RestDate, Date>() {
                    @Override
                    public Date apply(RestDate input) {
                        return input.getDate();
                    }
                });
        // When genres are absent they fall back to a fresh empty list, so getGenres can be
        // iterated without a check; cast, by contrast, stays Optional.
        mGenres = APIParser.<List<String>>deserializeOptional(ctx, series.get("genres"), TYPE_STRING_LIST).or(Lists.<String>newArrayList());
        mCast = APIParser.deserializeOptional(ctx, series.get("cast"), TYPE_STRING_LIST);
    }

    @Override
    public Optional<String> getPlot() {
        return mPlot;
    }

    @Override
    public Optional<Long> getRuntimeMs() {
        return mRuntimeMs;
    }

    @Override
    public Optional<Date> getOriginalAirDate() {
        return mOriginalAirDate;
    }

    public List<String> getGenres() {
        return mGenres;
    }

    public Optional<List<String>> getCast() {
        return mCast;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        RecordedSeries other = (RecordedSeries) o;
        return mPlot.equals(other.mPlot) && mRuntimeMs.equals(other.mRuntimeMs)
                && mOriginalAirDate.equals(other.mOriginalAirDate) && mGenres.equals(other.mGenres) && mCast.equals(other.mCast);
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(super.hashCode(), mPlot.hashCode(), mRuntimeMs.hashCode(), mOriginalAirDate.hashCode(),
                mGenres.hashCode(), mCast.hashCode());
    }

    public static final class Deserializer implements JsonDeserializer<RecordedSeries> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedSeries deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject root = json.getAsJsonObject();
            return new RecordedSeries(root, root.get("series").getAsJsonObject(), context);
        }
    }
}
