/*
 * Section key wrapping a String, with a Gson serializer and deserializer for writing it to and
 * reading it from JSON. The serializer writes the bare string. The deserializer reads a primitive
 * and runs it through StringUtil.unquote before wrapping it.
 */
package com.raltania.tablo.model.api.data.sectioned;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.raltania.common.utils.StringUtil;

import java.lang.reflect.Type;

public class StringAPISectionKey implements APISectionKey<String> {

    private final String mKey;

    public StringAPISectionKey(String key) {
        mKey = key;
    }

    @Override
    public String getValue() {
        return mKey;
    }

    @Override
    public int hashCode() {
        // Delegates to the wrapped string to stay consistent with the value comparison in equals.
        return mKey.hashCode();
    }

    @Override
    public boolean equals(APISectionKey o) {
        if (!(o instanceof StringAPISectionKey)) {
            return false;
        }
        StringAPISectionKey key = (StringAPISectionKey) o;
        return mKey.equals(key.mKey);
    }

    @Override
    public String toString() {
        return "StringSectionKey('" + mKey + "')";
    }

    public static final class Serializer implements JsonSerializer<StringAPISectionKey> {

        /**
         * Stateless, so one shared instance is enough.
         */
        public static final StringAPISectionKey.Serializer INSTANCE = new StringAPISectionKey.Serializer();

        @Override
        public JsonElement serialize(
                StringAPISectionKey src, Type typeOfSrc, JsonSerializationContext context) {
            // Writing a JsonPrimitive keeps the key a plain JSON string: the key Movies is written
            // as "Movies" rather than as an object with an mKey field.
            return new JsonPrimitive(src.mKey);
        }
    }

    public static final class Deserializer
            implements JsonDeserializer<StringAPISectionKey> {

        /**
         * Stateless, so one shared instance is enough.
         */
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public StringAPISectionKey deserialize(
                JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // For a numeric primitive, getAsString returns its text, so 5 becomes the key "5".
            String key = json.getAsString();
            key = StringUtil.unquote(key);
            return new StringAPISectionKey(key);
        }
    }
}
