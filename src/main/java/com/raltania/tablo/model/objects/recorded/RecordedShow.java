/*
 * Parses any kind of recorded show into one type when the concrete kind is not needed. The
 * Deserializer reads "path" first because its kind decides two things: which nested member holds
 * the show, and whether the text is under "plot" or "description". AbstractRecordedShow reads the
 * shared fields from root and that nested object, and this class adds only the plot.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectKind;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.lang.reflect.Type;

/**
 * Any recorded show (series, movie, sport or manual program) with the fields they share and its
 * plot; the path kind decides which nested object is read.
 */
public final class RecordedShow extends AbstractRecordedShow {

    private final Optional<String> mPlot;

    /**
     * The description key is supplied by the caller, so the same constructor serves movies and the
     * other kinds.
     */
    private RecordedShow(JsonObject root, JsonObject show, String descriptionKey, JsonDeserializationContext ctx) {
        super(root, show, ctx);
        mPlot = APIParser.deserializeOptional(ctx, show.get(descriptionKey), String.class);
    }

    public Optional<String> getPlot() {
        return mPlot;
    }

    @Override
    public boolean equals(Object o) {
        // Only the plot is added to the superclass comparison.
        return super.equals(o) && mPlot.equals(((RecordedShow) o).mPlot);
    }

    @Override
    public int hashCode() {
        // The superclass hash is combined with the plot's hash using a multiplier of 31, so
        // objects that are equal under equals also hash alike.
        return 31 * super.hashCode() + mPlot.hashCode();
    }

    public static final class Deserializer implements JsonDeserializer<RecordedShow> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedShow deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject root = json.getAsJsonObject();
            final ObjectPath path = APIParser.deserializeV1(context, root.get("path"), ObjectPath.class);
            // Movies keep their text under "plot"; every other kind uses "description".
            final String descriptionKey = path.getKind() == ObjectKind.RECORDED_MOVIE ? "plot" : "description";
            // The chosen nested member must be present and an object, because getAsJsonObject is
            // called on it directly.
            return new RecordedShow(root, root.get(inferShowKey(path)).getAsJsonObject(), descriptionKey, context);
        }

        /**
         * Maps the path kind to the name of the nested member, e.g. RECORDED_SPORT reads "sport".
         * Any kind not listed stops the parse with a JsonParseException.
         */
        private static String inferShowKey(ObjectPath path) {
            switch (path.getKind()) {
                case RECORDED_SERIES:
                    return "series";
                case RECORDED_MOVIE:
                    return "movie";
                case RECORDED_SPORT:
                    return "sport";
                case RECORDED_MANUAL_PROGRAM:
                    return "program";
                default:
                    throw new JsonParseException("Not a recorded show: " + path);
            }
        }
    }
}
