/*
 * Represents a recording of a sport by passing the root JSON object and its nested "sport" object
 * to AbstractRecordedShow, which reads the shared show fields; this class adds no fields of its
 * own.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.objects.types.SportType;

import java.lang.reflect.Type;

/**
 * A recording of a sport; its title and images are in the "sport" object.
 */
public final class RecordedSport extends AbstractRecordedShow implements SportType {

    private RecordedSport(JsonObject root, JsonDeserializationContext ctx) {
        // The "sport" member must be present and an object, because getAsJsonObject is called on
        // it before the superclass sees it.
        super(root, root.get("sport").getAsJsonObject(), ctx);
    }

    public static final class Deserializer implements JsonDeserializer<RecordedSport> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedSport deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new RecordedSport(json.getAsJsonObject(), context);
        }
    }
}
