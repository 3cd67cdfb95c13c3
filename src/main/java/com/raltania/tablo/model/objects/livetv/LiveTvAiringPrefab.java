/*
 * Wraps a single object path read from the "path" member of a JSON object, so an airing can be
 * carried by its path alone. The constructor is private, so the nested Gson deserializer is the
 * only way to build one. It parses the string with ObjectPath.parse and rethrows a ParseException
 * as a JsonParseException.
 */
package com.raltania.tablo.model.objects.livetv;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import java.lang.reflect.Type;
import java.text.ParseException;

public class LiveTvAiringPrefab implements ObjectType {

    private final ObjectPath mPath;


    private LiveTvAiringPrefab(ObjectPath path) {
        mPath = path;
    }


    @Override
    public ObjectPath getPath() {
        return mPath;
    }



    // Deserialize

    public static final class Deserializer implements JsonDeserializer<LiveTvAiringPrefab> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public LiveTvAiringPrefab deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject object = json.getAsJsonObject();

            try {
                // If the "path" member is missing, get returns null and the call throws. A path
                // that does not end in an integer throws NumberFormatException, which is not
                // caught here.
                ObjectPath path = ObjectPath.parse(object.get("path").getAsString());
                return new LiveTvAiringPrefab(path);

            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }
}
