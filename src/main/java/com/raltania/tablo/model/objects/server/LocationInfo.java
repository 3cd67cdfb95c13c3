/*
 * Models the recorder's location settings as two parts that can each be present or absent: a place
 * with name and postal code, and a time-zone ID. getState reports how many parts are set. The
 * outer Deserializer reads each part through the shared optional helper of the API parser, and the
 * nested Location and TimeZone deserializers turn the JSON objects into values. getPath ties the
 * value to a fixed resource path. All types here hold final fields and compare by value.
 */
package com.raltania.tablo.model.objects.server;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ResourcePath;
import com.raltania.tablo.model.objects.types.ResourceType;

import java.lang.reflect.Type;

/**
 * The recorder's /server/location: {location: {name, postal_code}?, timezone: {name}?}. The state
 * tells whether neither, one or both are set.
 */
public final class LocationInfo implements ResourceType {

    public enum State {
        NONE,
        INCOMPLETE,
        COMPLETE
    }

    private final Optional<Location> mLocation;
    private final Optional<TimeZone> mTimezone;

    /**
     * Both arguments are stored as given; pass Optional.absent() rather than null, because equals,
     * hashCode, toString and getState all call methods on them.
     */
    public LocationInfo(Optional<Location> location, Optional<TimeZone> timezone) {
        mLocation = location;
        mTimezone = timezone;
    }

    @Override
    public ResourcePath getPath() {
        return ResourcePath.LOCATION_INFO;
    }

    public Optional<Location> getLocation() {
        return mLocation;
    }

    public Optional<TimeZone> getTimezone() {
        return mTimezone;
    }

    /**
     * Both checks read the same two flags, so the AND must be tested first. With a location but no
     * time zone the AND fails and the OR holds, giving INCOMPLETE; with both parts it is COMPLETE;
     * with neither it is NONE.
     */
    public State getState() {
        if (mLocation.isPresent() && mTimezone.isPresent()) {
            return State.COMPLETE;
        } else if (mLocation.isPresent() || mTimezone.isPresent()) {
            return State.INCOMPLETE;
        }
        return State.NONE;
    }

    @Override
    public boolean equals(Object o) {
        // The class is final, so instanceof matches only LocationInfo itself, and a null argument
        // gives false.
        if (!(o instanceof LocationInfo)) return false;
        LocationInfo other = (LocationInfo) o;
        return mLocation.equals(other.mLocation) && mTimezone.equals(other.mTimezone);
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mLocation.hashCode(), mTimezone.hashCode());
    }

    @Override
    public String toString() {
        return "LocationInfo(" + mLocation + ", " + mTimezone + ")";
    }

    /**
     * A place as the recorder reports it; both strings are required by its deserializer and
     * compared by value.
     */
    public static final class Location {
        private final String mName;
        private final String mPostalCode;

        public Location(String name, String postalCode) {
            mName = name;
            mPostalCode = postalCode;
        }

        public String getName() {
            return mName;
        }

        public String getPostalCode() {
            return mPostalCode;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Location)) return false;
            Location other = (Location) o;
            return mName.equals(other.mName) && mPostalCode.equals(other.mPostalCode);
        }

        @Override
        public int hashCode() {
            return HashUtil.combine(mName.hashCode(), mPostalCode.hashCode());
        }

        @Override
        public String toString() {
            return "Location(" + mName + ", " + mPostalCode + ")";
        }

        public static final class Deserializer implements JsonDeserializer<Location> {
            public static final Deserializer INSTANCE = new Deserializer();

            @Override
            public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                final JsonObject object = json.getAsJsonObject();
                // Both members must be present: an absent one makes get return null, and
                // getAsString then throws a NullPointerException.
                return new Location(object.get("name").getAsString(), object.get("postal_code").getAsString());
            }
        }
    }

    /**
     * Holds the zone ID, e.g. "America/Toronto".
     */
    public static final class TimeZone {
        private final String mName;

        public TimeZone(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof TimeZone) && mName.equals(((TimeZone) o).mName);
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }

        @Override
        public String toString() {
            return "TimeZone(" + mName + ")";
        }

        public static final class Deserializer implements JsonDeserializer<TimeZone> {
            public static final Deserializer INSTANCE = new Deserializer();

            @Override
            public TimeZone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Reads only the "name" member of the zone object and ignores any others; a
                // missing name fails with a NullPointerException.
                return new TimeZone(json.getAsJsonObject().get("name").getAsString());
            }
        }
    }

    /**
     * The two parts are read independently, so one can be present without the other, which is the
     * case getState reports as INCOMPLETE.
     */
    public static final class Deserializer implements JsonDeserializer<LocationInfo> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public LocationInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            return new LocationInfo(
                    APIParser.deserializeOptional(context, object.get("location"), Location.class),
                    APIParser.deserializeOptional(context, object.get("timezone"), TimeZone.class));
        }
    }
}
