/*
 * Section key holding a primitive int, which the nested Gson deserializer reads from JSON.
 */
package com.raltania.tablo.model.api.data.sectioned;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class IntegerAPISectionKey implements APISectionKey<Integer> {
    private final int mKey;

    public IntegerAPISectionKey(int key) {
        mKey = key;
    }

    @Override
    public Integer getValue() {
        return mKey;
    }

    @Override
    public boolean equals(APISectionKey o) {
        if (!(o instanceof IntegerAPISectionKey)) {
            return false;
        }
        IntegerAPISectionKey key = (IntegerAPISectionKey) o;
        // Compares the primitive values directly, so no unboxing or null check is involved.
        return mKey == key.mKey;
    }

    @Override
    public String toString() {
        return "IntegerSectionKey(" + mKey + ")";
    }

    public static final class Deserializer
            implements JsonDeserializer<IntegerAPISectionKey> {

        @Override
        public IntegerAPISectionKey deserialize(
                JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // getAsInt accepts a numeric primitive or a numeric string, so both 7 and "7" yield a
            // key of 7; a non-numeric string throws NumberFormatException.
            int key = json.getAsInt();
            return new IntegerAPISectionKey(key);
        }
    }
}
