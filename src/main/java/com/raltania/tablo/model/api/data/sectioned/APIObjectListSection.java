/*
 * Concrete list section parsed from API JSON, with equals and hashCode based on its key and paths.
 * Its nested Gson deserializer is built per key class. It reads the object's "key" member as that
 * class and its "contents" member as a list of object paths, both through APIParser.deserializeV1,
 * and then builds the section from them.
 */
package com.raltania.tablo.model.api.data.sectioned;

import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.lang.reflect.Type;
import java.util.List;

public class APIObjectListSection<Key extends APISectionKey>
        extends APIListSection<Key> {

    public APIObjectListSection(Key key, Class<Key> keyClass, List<ObjectPath> objectPaths) {
        super(key, keyClass, objectPaths);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof APIObjectListSection)) {
            return false;
        }
        APIObjectListSection<?> section = (APIObjectListSection<?>) o;
        return getKey().equals(section.getKey()) &&
               getObjectPaths().equals(section.getObjectPaths());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so sections that are equal also hash
        // alike.
        return HashUtil.combine(getKey().hashCode(), getObjectPaths().hashCode());
    }

    public static final class Deserializer<Key extends APISectionKey>
            implements JsonDeserializer<APIObjectListSection<Key>> {

        /**
         * The anonymous TypeToken subclass keeps the List<ObjectPath> element type that erasure
         * would drop; it is built once and shared by all deserializer instances.
         */
        private static final Type OBJECT_PATH_LIST_TYPE = new TypeToken<List<ObjectPath>>(){}.getType();
        private final Class<Key> mKeyClass;

        public Deserializer(Class<Key> keyClass) {
            mKeyClass = keyClass;
        }

        @Override
        public APIObjectListSection<Key> deserialize(
                JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // getAsJsonObject throws IllegalStateException when the element is not a JSON object.
            JsonObject object = json.getAsJsonObject();

            Key key = APIParser.deserializeV1(context, object.get("key"), mKeyClass);
            List<ObjectPath> paths =
                    APIParser.deserializeV1(context, object.get("contents"), OBJECT_PATH_LIST_TYPE);

            // When the contents parse to null, an empty list stands in, so sections built here
            // always carry a list that callers can iterate.
            if (paths == null) {
                paths = Lists.newArrayList();
            }

            return new APIObjectListSection<Key>(key, mKeyClass, paths);
        }
    }
}
