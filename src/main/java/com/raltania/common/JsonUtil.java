package com.raltania.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class JsonUtil {

    /**
     * Appends the keys and values of the source JSON object into the target JSON object.
     * <p>
     * Keys missing from the target are added. Objects present in both are merged recursively; any other existing
     * value in the target is replaced by the source value.
     */
    public static JsonObject appendJSONObject(JsonObject target, JsonObject source) {

        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            String key = entry.getKey();
            JsonElement sourceJsonElement = source.get(key);

            // A key that is present with JSON null still counts as present in the target.
            if (!target.has(key)) {
                target.add(key, sourceJsonElement);
            }
            else if (sourceJsonElement.isJsonObject() && target.get(key).isJsonObject()) {
                // Both the target's existing value and the source value are objects, so they
                // are merged recursively.
                appendJSONObject(target.getAsJsonObject(key), (JsonObject) sourceJsonElement);
            }
            else {
                // Arrays and primitives replace the target value. They are not merged.
                target.add(key, sourceJsonElement);
            }
        }

        // The target is modified in place and returned for chaining.
        return target;
    }
}
