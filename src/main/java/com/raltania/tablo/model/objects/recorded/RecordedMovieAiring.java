/*
 * Represents a recorded airing of a movie. AbstractRecordedAiring reads all the airing fields,
 * using "movie_path" as the member that holds the show link, and getMoviePath returns that show
 * path.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.MovieAiringType;

import java.lang.reflect.Type;

/**
 * A recorded airing of a movie; "movie_path" links to its show.
 */
public final class RecordedMovieAiring extends AbstractRecordedAiring implements MovieAiringType {

    private RecordedMovieAiring(JsonElement json, JsonDeserializationContext ctx) {
        // This key decides which member the superclass stores as the show path. If it changes,
        // getMoviePath returns a different link.
        super(json.getAsJsonObject(), "movie_path", ctx);
    }

    @Override
    public ObjectPath getMoviePath() {
        return getShowPath();
    }

    public static final class Deserializer implements JsonDeserializer<RecordedMovieAiring> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedMovieAiring deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new RecordedMovieAiring(json, context);
        }
    }
}
