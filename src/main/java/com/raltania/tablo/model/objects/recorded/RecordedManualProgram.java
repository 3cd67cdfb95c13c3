/*
 * Represents a recorded manual program by passing the root JSON object and its nested "program"
 * object to AbstractRecordedShow, which reads the shared show fields from them; this class adds no
 * fields of its own.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.objects.types.ManualProgramType;

import java.lang.reflect.Type;

/**
 * A recording of a manual program; its title and images are in the "program" object.
 */
public final class RecordedManualProgram extends AbstractRecordedShow implements ManualProgramType {

    private RecordedManualProgram(JsonObject root, JsonDeserializationContext ctx) {
        // The "program" member must be present and an object, because getAsJsonObject is called on
        // it before the superclass sees it.
        super(root, root.get("program").getAsJsonObject(), ctx);
    }

    public static final class Deserializer implements JsonDeserializer<RecordedManualProgram> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedManualProgram deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new RecordedManualProgram(json.getAsJsonObject(), context);
        }
    }
}
