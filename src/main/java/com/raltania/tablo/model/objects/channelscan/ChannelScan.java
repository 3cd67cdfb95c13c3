/*
 * Immutable record of one channel scan object read from JSON: its object path, postal code, scan
 * time, completed flag and progress value. Only the nested Deserializer builds it. The
 * Deserializer reads path and datetime through APIParser and the other fields straight from the
 * JSON object. An unreadable datetime is logged and replaced with the current time instead of
 * failing the parse. Equality and hashing cover all five fields.
 */
package com.raltania.tablo.model.objects.channelscan;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.client.dates.RestDateTime;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import java.lang.reflect.Type;
import java.util.Date;

import timber.log.Timber;

public class ChannelScan implements ObjectType {
    private static final String TAG = "ChannelScan";

    private final ObjectPath mPath;
    private final String mPostalCode;
    private final Date mDatetime;
    private final boolean mCompleted;
    private final float mProgress;

    /**
     * Private constructor, this object should only be created here while parsing.
     */
    private ChannelScan(ObjectPath path,
                        String postalCode,
                        RestDateTime datetime,
                        boolean completed,
                        float progress) {

        mPath = path;
        mPostalCode = postalCode;
        // Only the Date is kept from the RestDateTime wrapper.
        mDatetime = datetime.getDate();
        mCompleted = completed;
        mProgress = progress;
    }


    @Override
    public ObjectPath getPath() {
        return mPath;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public Date getDatetime() {
        return mDatetime;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public float getProgress() {
        return mProgress;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, boxing the two primitives to use their
        // hashCode.
        return HashUtil.combine(
                mPath.hashCode(),
                mPostalCode.hashCode(),
                mDatetime.hashCode(),
                ((Boolean) mCompleted).hashCode(),
                ((Float) mProgress).hashCode()
        );
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        ChannelScan that = (ChannelScan) object;

        if (mCompleted != that.mCompleted) return false;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Float.hashCode used above.
        if (Float.compare(that.mProgress, mProgress) != 0) return false;
        if (!mPath.equals(that.mPath)) return false;
        if (!mPostalCode.equals(that.mPostalCode)) return false;
        return mDatetime.equals(that.mDatetime);

    }

    public static final class Deserializer implements JsonDeserializer<ChannelScan> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public ChannelScan deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            ObjectPath path = APIParser.deserializeV1(context, obj.get("path"), ObjectPath.class);
            // get returns null for a missing key, so this read and the completed and progress
            // reads throw when their field is absent.
            String postalCode = obj.get("postal_code").getAsString();

            RestDateTime datetime;
            try {
                datetime = APIParser.deserializeV1(context, obj.get("datetime"), RestDateTime.class);
            } catch (Exception e) {
                Timber.w("deserialize: Received invalid datetime: " + obj.get("datetime") + ", replacing with current datetime.");
                datetime = new RestDateTime(new Date());
            }

            boolean completed = obj.get("completed").getAsBoolean();
            float progress = obj.get("progress").getAsFloat();

            return new ChannelScan(path, postalCode, datetime, completed, progress);
        }
    }

}
