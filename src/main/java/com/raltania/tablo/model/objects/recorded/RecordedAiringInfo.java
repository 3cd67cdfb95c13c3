/*
 * Records when and on which channel a recording aired and how long it runs. The deserializer reads
 * "datetime", "duration" in seconds and "channel_path" through APIParser.deserializeV1. The
 * constructor keeps only the Date taken from the RestDateTime. Equality and hashing cover all
 * three fields.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.client.dates.RestDateTime;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RecordedAiringInfo {

    private final ObjectPath mChannelPath;
    private final Date       mAirDate;
    private final int        mDurationSeconds;

    /**
     * Takes the channel path last, unlike the field order. It reads the Date out of the
     * RestDateTime once, so the RestDateTime itself is not kept.
     */
    private RecordedAiringInfo(final RestDateTime airDateTime,
                               final int duration,
                               final ObjectPath channelKey) {
        mChannelPath = channelKey;
        mAirDate = airDateTime.getDate();
        mDurationSeconds = duration;
    }

    public ObjectPath getChannelPath() {
        return mChannelPath;
    }

    public Date getAirDate() {
        return mAirDate;
    }

    public int getDurationSeconds() {
        return mDurationSeconds;
    }

    /**
     * Example: 1800 seconds gives 1,800,000 ms. The result is a long, so no int number of seconds
     * can overflow it.
     */
    public long getDurationMilliseconds() {
        return TimeUnit.MILLISECONDS.convert(mDurationSeconds, TimeUnit.SECONDS);
    }

    public static final class Deserializer implements JsonDeserializer<RecordedAiringInfo> {

        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedAiringInfo deserialize(final JsonElement json,
                                              final Type type,
                                              final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();

            final RestDateTime airDate = APIParser.deserializeV1(context, object.get("datetime"), RestDateTime.class);
            // The Integer is unboxed into an int, so a null result from deserializeV1 would throw
            // NullPointerException here.
            final int duration = APIParser.deserializeV1(context, object.get("duration"), Integer.class);
            final ObjectPath channelPath = APIParser.deserializeV1(context, object.get("channel_path"), ObjectPath.class);

            return new RecordedAiringInfo(airDate, duration, channelPath);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RecordedAiringInfo that = (RecordedAiringInfo) o;

        if (mDurationSeconds != that.mDurationSeconds) return false;
        if (!mAirDate.equals(that.mAirDate)) return false;
        return mChannelPath.equals(that.mChannelPath);

    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal infos hash alike.
        return HashUtil.combine(mAirDate.hashCode(), mDurationSeconds, mChannelPath.hashCode());
    }
}
