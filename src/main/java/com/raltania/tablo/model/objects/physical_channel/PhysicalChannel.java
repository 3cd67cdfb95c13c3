/*
 * Holds one physical channel read from JSON. Deserializer takes the "path" object through
 * APIParser and the integer "number", then builds an immutable instance through the private
 * constructor.
 */
package com.raltania.tablo.model.objects.physical_channel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import java.lang.reflect.Type;

public class PhysicalChannel implements ObjectType {

    private final ObjectPath mPath;
    private final int        mNumber;

    /**
     * Private, so instances come only from Deserializer, and both fields are set once here.
     */
    private PhysicalChannel(final ObjectPath path,
                            final int number) {
        mPath = path;
        mNumber = number;
    }

    @Override
    public ObjectPath getPath() {
        return mPath;
    }

    public int getNumber() {
        return mNumber;
    }

    public static final class Deserializer implements JsonDeserializer<PhysicalChannel> {

        /**
         * Deserializer keeps no state, so this one shared instance can serve every registration.
         */
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public PhysicalChannel deserialize(final JsonElement json,
                                           final Type type,
                                           final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject object = json.getAsJsonObject();
            final ObjectPath path = APIParser.deserializeV1(context, object.get("path"), ObjectPath.class);
            // "number" is required: when the key is absent, get returns null and getAsInt throws
            // NullPointerException.
            final int number = object.get("number").getAsInt();

            return new PhysicalChannel(path, number);
        }
    }
}
