/*
 * Holds the identifier and URL used to register a Tablo, with value equality over both fields and
 * a deserializer that reads them from a JSON object.
 */
package com.raltania.tablo.model.objects.account;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Information about how to add this Tablo to a user's account.
 */
public final class RegistrationInfo {

    /** An identifier for this Tablo. */
    private final String mIdentifier;

    /** The URL of a webpage a user can visit to add this Tablo to their account. */
    private final String mUrl;

    public RegistrationInfo(String identifier, String url) {
        mIdentifier = identifier;
        mUrl = url;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Two instances are equal when both identifier and url are equal; both fields must be
     * non-null, as they are dereferenced directly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final RegistrationInfo that = (RegistrationInfo) o;

        if (!mIdentifier.equals(that.mIdentifier)) {
            return false;
        }
        return mUrl.equals(that.mUrl);
    }

    /**
     * Combines the same two fields as equals, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        int result = mIdentifier.hashCode();
        result = 31 * result + mUrl.hashCode();
        return result;
    }

    /**
     * A Gson Deserializer for RegistrationInfo
     */
    public static final class Deserializer implements JsonDeserializer<RegistrationInfo> {

        /**
         * Stateless, so a single shared instance serves all deserialization.
         */
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RegistrationInfo deserialize(
          JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject registrationJson = json.getAsJsonObject();

            // Both keys are required and must be JSON primitives; a missing key gives null here
            // and fails on getAsString.
            String identifier = registrationJson.get("identifier").getAsString();
            String url = registrationJson.get("url").getAsString();

            return new RegistrationInfo(identifier, url);
        }
    }
}
