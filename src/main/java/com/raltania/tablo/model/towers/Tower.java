/*
 * Holds one tower record parsed from JSON: its callsigns, position, heading, distance and count.
 * The nested Deserializer reads each field by key from a JSON object and builds a Tower whose
 * fields are final. The callsign list is kept as the same reference it was given. Towers sort by
 * distance alone, which is how a caller picks the nearest one, while equality and hashing cover
 * every field.
 */
package com.raltania.tablo.model.towers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;

import java.lang.reflect.Type;
import java.util.List;

public class Tower implements Comparable<Tower> {

    private static final String TAG = "Tower";

    /**
     * The constructor stores this reference as given, so later changes to the caller's list show
     * through getCallsigns, equals and hashCode.
     */
    private final List<String> mCallsigns;
    private final float mLatitude;
    private final float mLongitude;
    private final float mHeading;
    private final float mDistance;
    private final int mCount;

    public Tower(final List<String> callsigns,
                 final float latitude,
                 final float longitude,
                 final float heading,
                 final float distance,
                 final int count) {

        super();
        mCallsigns = callsigns;
        mLatitude = latitude;
        mLongitude = longitude;
        mHeading = heading;
        mDistance = distance;
        mCount = count;
    }

    public List<String> getCallsigns() {

        return mCallsigns;
    }

    public int getCount() {

        return mCount;
    }

    public float getLatitude() {

        return mLatitude;
    }

    public float getLongitude() {

        return mLongitude;
    }

    public float getDistance() {

        return mDistance;
    }

    public float getHeading() {

        return mHeading;
    }

    /**
     * Orders by distance only. Towers 5.0 and 12.5 away compare as -1, and two different towers at
     * the same distance compare as 0 even though equals is false for them. Float.compare places
     * NaN after every number.
     */
    @Override
    public int compareTo(final Tower rhs) {

        return Float.compare(mDistance, rhs.mDistance);
    }

    public static final class Deserializer implements JsonDeserializer<Tower> {
        public static final Tower.Deserializer INSTANCE = new Tower.Deserializer();

        @Override
        public Tower deserialize(final JsonElement json,
                                 final Type typeOfT,
                                 final JsonDeserializationContext context) throws JsonParseException {

            // getAsJsonObject throws IllegalStateException when the element is not an object. A
            // missing key makes get return null, so the getAs call that follows throws
            // NullPointerException.
            final JsonObject jsonObject = json.getAsJsonObject();

            final float jsonLatitude = jsonObject.get("lat").getAsFloat();
            final float jsonLongitude = jsonObject.get("lon").getAsFloat();
            final float jsonHeading = jsonObject.get("heading").getAsFloat();
            final float jsonDistance = jsonObject.get("distance").getAsFloat();
            final int jsonCount = jsonObject.get("count").getAsInt();

            // Callsigns are handed to APIParser.deserializeV1 with a List<String> type token. The
            // anonymous TypeToken subclass is what keeps the generic argument available at
            // runtime.
            final List<String> jsonCallsigns = APIParser.deserializeV1(
                    context,
                    jsonObject.get("callsigns"),
                    new TypeToken<List<String>>() {}.getType()
            );

            return new Tower(
                    jsonCallsigns,
                    jsonLatitude,
                    jsonLongitude,
                    jsonHeading,
                    jsonDistance,
                    jsonCount
            );
        }
    }

    @Override
    public boolean equals(final Object rhs) {

        if (this == rhs) return true;
        if ((rhs == null) || (getClass() != rhs.getClass())) return false;

        final Tower tower = (Tower) rhs;

        // Float.compare is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f,
        // the same as Float.equals.
        if (Float.compare(tower.mLatitude, mLatitude) != 0) return false;
        if (Float.compare(tower.mLongitude, mLongitude) != 0) return false;
        if (Float.compare(tower.mHeading, mHeading) != 0) return false;
        if (Float.compare(tower.mDistance, mDistance) != 0) return false;
        if (mCount != tower.mCount) return false;
        return mCallsigns.equals(tower.mCallsigns);
    }

    @Override
    public int hashCode() {

        // Both 0.0f and -0.0f fail the != 0.0f test and contribute 0, so -0.0f, whose bits are
        // 0x80000000, hashes like 0.0f. Equal towers still hash alike because equals is the
        // stricter test. HashUtil.combine then merges the six values.
        final int[] hashes = new int[] {
                mCallsigns.hashCode(),
                (mLatitude != 0.0f) ? Float.floatToIntBits(mLatitude) : 0,
                (mLongitude != 0.0f) ? Float.floatToIntBits(mLongitude) : 0,
                (mHeading != 0.0f) ? Float.floatToIntBits(mHeading) : 0,
                (mDistance != 0.0f) ? Float.floatToIntBits(mDistance) : 0,
                mCount,
        };

        return HashUtil.combine(hashes);
    }

    @Override
    public String toString() {

        return "Tower{" +
                "mCallsigns=" + mCallsigns +
                ", mCount=" + mCount +
                ", mDistance=" + mDistance +
                ", mHeading=" + mHeading +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                '}';
    }
}
