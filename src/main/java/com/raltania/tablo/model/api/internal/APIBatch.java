/*
 * Static RxJava stages that turn a batch response, a JSON object keyed by object path, into typed
 * results. A typical chain runs decompose, then optionalizeNulls, then validateCompleteness with
 * the requested paths, then one of the decode variants. The string- and list-based variants decode
 * inputs that are already split into elements. Each decode stage either fails as a whole on a bad
 * element or records the failure per element.
 */
package com.raltania.tablo.model.api.internal;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.exceptions.api.InvalidResponseException;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import io.reactivex.rxjava3.functions.Function;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final public class APIBatch {

    //
    // Decomposition
    //

    public static Function<JsonElement, Map<ObjectPath, JsonElement>> decompose = el -> {
        // The anonymous TypeToken subclass keeps the generic map type at runtime, which Gson
        // needs. How the JSON object keys become ObjectPath keys depends on the Gson instance that
        // createGson builds.
        Type type = new TypeToken<Map<ObjectPath, JsonElement>>() {}.getType();
        return APIParser.createGson().fromJson(el, type);
    };

    //
    // Cleanup
    //

    public static Function<Map<ObjectPath, JsonElement>, Map<ObjectPath, Optional<JsonElement>>> optionalizeNulls = in -> {
        Map<ObjectPath, Optional<JsonElement>> out = new HashMap<ObjectPath, Optional<JsonElement>>();

        for (Map.Entry<ObjectPath, JsonElement> entry : in.entrySet()) {
            // A JSON null becomes an absent Optional, so later stages can treat a server-side null
            // as "no object" without checking for JsonNull.
            Optional<JsonElement> element = entry.getValue().isJsonNull() ? Optional.absent() : Optional.of(entry.getValue());
            out.put(entry.getKey(), element);
        }

        return out;
    };

    public static Function<Map<ObjectPath, Optional<JsonElement>>, Map<ObjectPath, Optional<JsonElement>>> validateCompleteness(List<ObjectPath> objectPaths) {
        return in -> {
            // Verify that we got a response for each requested objectPath.
            HashSet<ObjectPath> mapped = new HashSet<ObjectPath>(objectPaths);
            // The key set must equal the requested set exactly, so both a missing path and an
            // unrequested extra path fail. Duplicate requested paths collapse in the set. Example:
            // requested [a, b] and response {a} throws.
            if (!in.keySet().equals(mapped)) {
                throw new InvalidResponseException("Incomplete batch response.");
            }
            return in;
        };
    }

    //
    // Deserialization
    //

    public static <T> Function<Map<ObjectPath, Optional<JsonElement>>, Map<ObjectPath, Optional<T>>> decodeObjects(Class<T> typeClass) {
        return in -> {
            Map<ObjectPath, Optional<T>> out = new HashMap();

            for (Map.Entry<ObjectPath, Optional<JsonElement>> entry : in.entrySet()) {
                ObjectPath path = entry.getKey();
                Optional<JsonElement> element = entry.getValue();

                if (!element.isPresent()) {
                    out.put(path, Optional.<T>absent());
                    continue;
                }

                // Any Gson exception here is not caught, so one malformed element fails the whole
                // stage and no partial map is returned.
                T object = APIParser.createGson().fromJson(element.get(), typeClass);
                out.put(path, Optional.of(object));
            }

            return out;
        };
    }

    public static <T extends ObjectType> Function<Map<ObjectPath, Optional<JsonElement>>, Map<ObjectPath, Fulfilled<T>>>
        decodeFulfilledObjects(Class<T> elementClass) {
        return in -> {
            Map<ObjectPath, Fulfilled<T>> out = Maps.newHashMap();

            for (Map.Entry<ObjectPath, Optional<JsonElement>> entry : in.entrySet()) {
                ObjectPath path = entry.getKey();
                Optional<JsonElement> element = entry.getValue();

                if (!element.isPresent()) {
                    // An absent value still gets an entry: an ERROR result that carries the path,
                    // so the caller can tell which object is missing.
                    out.put(path, new Fulfilled<>(path, Fulfilled.State.ERROR));
                    continue;
                }

                try {
                    T object = APIParser.fromJson(element.get(), elementClass);
                    out.put(path, new Fulfilled<>(object, Fulfilled.State.LOADED));
                } catch (Exception e) {
                    out.put(path, new Fulfilled<>(path, Fulfilled.State.ERROR));
                }
            }

            return out;
        };
    }

    /**
     * Works like decodeObjects, except each value is a raw JSON string.
     */
    public static <T> Function<Map<ObjectPath, Optional<String>>, Map<ObjectPath, Optional<T>>> deserializeObjects(Class<T> modelObjectClass) {
        return in -> {
            Map<ObjectPath, Optional<T>> out = new HashMap();

            for (Map.Entry<ObjectPath, Optional<String>> entry : in.entrySet()) {
                ObjectPath path = entry.getKey();
                Optional<String> json = entry.getValue();

                if (json.isPresent()) {
                    out.put(path, Optional.of(APIParser.createGson().fromJson(json.get(), modelObjectClass)));
                } else {
                    out.put(path, Optional.<T>absent());
                }
            }

            return out;
        };
    }


    public static <T> Function<List<String>, List<T>> deserializeObjectList(Class<T> modelObjectClass) {
        return in -> {
            List<T> out = new ArrayList<T>();
            Gson gson = APIParser.createGson();

            for (String json : in) {
                // Output order matches input order, one result per string.
                out.add(gson.fromJson(json, modelObjectClass));
            }

            return out;
        };
    }

    /**
     * Wraps a parser failure with the position of the element that failed.
     */
    public static final class BatchParserException extends RuntimeException {
        private final int objectIndex;

        public BatchParserException(int index, APIParser.APIParserException e) {
            super(e);
            objectIndex = index;
        }

        public int getObjectIndex() {
            return objectIndex;
        }

        /**
         * The narrowed return type holds because the constructor only accepts an
         * APIParserException as the cause.
         */
        @Override
        public synchronized APIParser.APIParserException getCause() {
            return (APIParser.APIParserException) super.getCause();
        }
    }

    public static<T> Function<List<JsonElement>, List<T>> decodeObjectList(Class<T> modelObjectClass) {
        return in -> {
            List<T> out = new ArrayList<>();
            Gson gson = APIParser.createGson();

            // index only advances after a successful decode, so when an element fails it equals
            // that element's zero-based position. Example: if the third element fails, index is 2.
            int index = 0;
            for (JsonElement obj : in) {
                try {
                    out.add(gson.fromJson(obj, modelObjectClass));
                    ++index;
                } catch (APIParser.APIParserException e) {
                    // Throw a new exception type so that clients can tell which object failed.
                    throw new BatchParserException(index, e);
                }
            }

            return out;
        };
    }

}
