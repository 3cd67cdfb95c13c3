/*
 * Holds a viewer's watched and protected flags and resume position for one recorded airing. The
 * nested Deserializer reads these from JSON and turns a non-positive position into absent. The
 * constructor stores its values as given. equals and hashCode compare all three values, so two
 * instances read from the same JSON are equal.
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

import java.lang.reflect.Type;

/**
 * The viewer's state of a recorded airing: {watched, protected, position?} (position in seconds).
 */
public final class RecordedAiringUserInfo {

    private final boolean mWatched;
    private final boolean mProtected;
    private final Optional<Integer> mPositionSeconds;

    /**
     * Nothing is normalised here, so a caller can pass a present position of 0, unlike the
     * deserializer. positionSeconds must not be null, because equals and hashCode call methods on
     * it.
     */
    public RecordedAiringUserInfo(boolean watched, boolean isProtected, Optional<Integer> positionSeconds) {
        mWatched = watched;
        mProtected = isProtected;
        mPositionSeconds = positionSeconds;
    }

    public boolean isWatched() {
        return mWatched;
    }

    public boolean isProtected() {
        return mProtected;
    }

    public Optional<Integer> getPositionSeconds() {
        return mPositionSeconds;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is enough here because the class is final, so no subclass can break symmetry.
        if (!(o instanceof RecordedAiringUserInfo)) return false;
        RecordedAiringUserInfo other = (RecordedAiringUserInfo) o;
        return mWatched == other.mWatched && mProtected == other.mProtected
                && mPositionSeconds.equals(other.mPositionSeconds);
    }

    @Override
    public int hashCode() {
        // The flags are mapped to 1 or 0 so they can be combined as ints with the position's hash.
        return HashUtil.combine(mWatched ? 1 : 0, mProtected ? 1 : 0, mPositionSeconds.hashCode());
    }

    @Override
    public String toString() {
        return "RecordedAiringUserInfo(watched=" + mWatched + ", protected=" + mProtected + ", position=" + mPositionSeconds + ")";
    }

    public static final class Deserializer implements JsonDeserializer<RecordedAiringUserInfo> {
        /**
         * Holds no state, so one shared instance serves every registration.
         */
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedAiringUserInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            // Both flags are required; a missing key makes get return null and the read throw.
            final boolean watched = object.get("watched").getAsBoolean();
            final boolean isProtected = object.get("protected").getAsBoolean();
            // A position of 0 means the airing was not started.
            Optional<Integer> position = APIParser.deserializeOptional(context, object.get("position"), Integer.class);
            // Example: a position of 125 stays present as 125, while 0 or -5 become absent, so
            // callers only ever see positive resume points.
            if (position.isPresent() && position.get() <= 0) {
                position = Optional.absent();
            }
            return new RecordedAiringUserInfo(watched, isProtected, position);
        }
    }
}
