/*
 * Represents a recorded airing of a manual program. AbstractRecordedAiring reads all the airing
 * fields, using "program_path" as the member that holds the show link, and getProgramPath returns
 * that show path under a type-specific name.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ManualProgramAiringType;

import java.lang.reflect.Type;

/**
 * A recorded airing of a manual program; "program_path" links to its show.
 */
public final class RecordedManualProgramAiring extends AbstractRecordedAiring implements ManualProgramAiringType {

    private RecordedManualProgramAiring(JsonElement json, JsonDeserializationContext ctx) {
        // This key decides which member the superclass stores as the show path. If it changes,
        // getProgramPath returns a different link.
        super(json.getAsJsonObject(), "program_path", ctx);
    }

    @Override
    public ObjectPath getProgramPath() {
        return getShowPath();
    }

    public static final class Deserializer implements JsonDeserializer<RecordedManualProgramAiring> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedManualProgramAiring deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new RecordedManualProgramAiring(json, context);
        }
    }
}
