/*
 * Pairs the ListPath a list was fetched from with the ordered object paths the server returned for
 * it. Instances come from the JSON parsers deserialize and decode, which both go through
 * APIParser.fromJsonArray. Serializer writes the paths back as a bare JSON array, leaving the
 * ListPath out. The object paths are copied on construction.
 */
package com.raltania.tablo.model.api.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.raltania.common.collections.ListUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.paths.lists.ListPath;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * This class models an API list of object paths coming from the server.
 */
public class APIObjectList {
    private final ListPath mPath;
    private final List<ObjectPath> mObjects;

    public APIObjectList(ListPath path, List<ObjectPath> objects) {
        mPath = path;
        // The caller's list is copied, so later changes to it do not reach this object.
        mObjects = new ArrayList<>(objects);
    }

    public APIObjectList(List<ObjectPath> objects) {
        // When no server list path exists, an anonymous ListPath reporting "/none" with default
        // query options is used.
        this.mPath = new ListPath() {

            @Override
            protected QueryOptionConfig getQueryOptionConfig() {
                return new QueryOptionConfig();
            }

            @Override
            public String getPath() {
                return "/none";
            }
        };
        this.mObjects = new ArrayList<>(objects);
    }

    public ListPath getPath() {
        return mPath;
    }

    public List<ObjectPath> getObjectPaths() {
        return mObjects;
    }

    @Override
    public boolean equals(Object otherObj) {
        if (!(otherObj instanceof APIObjectList)) {
            // Object.equals compares references, so any object that is not an APIObjectList is
            // unequal here, and null is too.
            return super.equals(otherObj);
        }
        APIObjectList other = (APIObjectList) otherObj;
        // Two lists are equal only when both the ListPath and the ordered object paths match.
        return other.getPath().equals(getPath()) &&
                other.getObjectPaths().equals(getObjectPaths());
    }

    @Override
    public String toString() {
        final String list = ListUtil.toString(mObjects);
        return "APIObjectList('" + mPath + ": " + list + ")";
    }

    public static final APIObjectList deserialize(
            ListPath path,
            String json) {
        // Parses a JSON string, while decode below takes an already parsed JsonElement, and both
        // produce the same result.
        final List<ObjectPath> objectPaths = APIParser.fromJsonArray(json, ObjectPath.class);
        return new APIObjectList(path, objectPaths);
    }

    public static APIObjectList decode(
            ListPath path,
            JsonElement json) {
        final List<ObjectPath> objectPaths = APIParser.fromJsonArray(json, ObjectPath.class);
        return new APIObjectList(path, objectPaths);
    }

    public static final class Serializer implements JsonSerializer<APIObjectList> {
        @Override
        public JsonElement serialize(APIObjectList src, Type typeOfSrc, JsonSerializationContext context) {
            // Only the object paths are written, so the ListPath is lost on a serialize and parse
            // round trip.
            final JsonArray recordingObjectsArray = new JsonArray();
            for (ObjectPath path : src.getObjectPaths()) {
                recordingObjectsArray.add(context.serialize(path,ObjectPath.class));
            }
            return recordingObjectsArray;
        }
    }
}
