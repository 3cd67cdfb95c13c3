/*
 * Section key whose value is an object path. Its deserializer delegates parsing of the path to
 * APIParser, and equality and hashing follow the wrapped path.
 */
package com.raltania.tablo.model.api.data.sectioned;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.lang.reflect.Type;

public class ObjectPathAPISectionKey implements APISectionKey<ObjectPath> {

    private final ObjectPath mKey;

    public ObjectPathAPISectionKey(ObjectPath path) {
        this.mKey = path;
    }

    @Override
    public ObjectPath getValue() {
        return mKey;
    }

    @Override
    public int hashCode() {
        // Delegates to the path so that keys that compare equal also hash alike.
        return mKey.hashCode();
    }

    @Override
    public boolean equals(APISectionKey o) {
        if (!(o instanceof ObjectPathAPISectionKey)) {
            return false;
        }
        ObjectPathAPISectionKey key = (ObjectPathAPISectionKey) o;
        return mKey.equals(key.mKey);
    }

    @Override
    public String toString() {
        return "ObjectPathSectionKey('" + mKey + "')";
    }

    public static final class Deserializer
            implements JsonDeserializer<ObjectPathAPISectionKey> {

        /**
         * The deserializer keeps no state, so this single instance can be reused.
         */
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public ObjectPathAPISectionKey deserialize(
                JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The element and context go through APIParser.deserializeV1, the same route
            // APIObjectListSection uses for its contents, so key paths and content paths are
            // parsed the same way.
            ObjectPath path = APIParser.deserializeV1(context, json, ObjectPath.class);
            return new ObjectPathAPISectionKey(path);
        }
    }
}
