/*
 * Builds a recorded movie from a root JSON object and its nested "movie" object.
 * AbstractRecordedShow reads the shared show fields from both, and this class adds plot, release
 * year, star rating, film rating and cast, each as an Optional. The Deserializer unwraps "movie"
 * once and passes it to the constructor. equals and hashCode extend the superclass versions with
 * these five fields.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.shared.FilmRating;
import com.raltania.tablo.model.objects.shared.StarRating;
import com.raltania.tablo.model.objects.types.MovieType;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A recorded movie; the "movie" object also holds plot, release_year, film_rating, quality_rating
 * and cast.
 */
public final class RecordedMovie extends AbstractRecordedShow implements MovieType {
    /**
     * This Type is built once because a List<String> needs an anonymous TypeToken subclass to keep
     * its generic argument at runtime.
     */
    private static final Type TYPE_STRING_LIST = new TypeToken<List<String>>() { }.getType();

    private final Optional<String> mPlot;
    private final Optional<Integer> mReleaseYear;
    private final Optional<StarRating> mStarRating;
    private final Optional<FilmRating> mFilmRating;
    private final Optional<List<String>> mCast;

    /**
     * The superclass reads the shared fields from root and movie first; then the movie-only
     * members are read from the same nested object.
     */
    private RecordedMovie(JsonObject root, JsonObject movie, JsonDeserializationContext ctx) {
        super(root, movie, ctx);
        mPlot = APIParser.deserializeOptional(ctx, movie.get("plot"), String.class);
        mReleaseYear = APIParser.deserializeOptional(ctx, movie.get("release_year"), Integer.class);
        // The star rating comes from the "quality_rating" key, so the JSON name differs from the
        // field and getter names.
        mStarRating = APIParser.deserializeOptional(ctx, movie.get("quality_rating"), StarRating.class);
        mFilmRating = APIParser.deserializeOptional(ctx, movie.get("film_rating"), FilmRating.class);
        // Cast stays an Optional instead of defaulting to an empty list, so callers must handle it
        // being absent.
        mCast = APIParser.deserializeOptional(ctx, movie.get("cast"), TYPE_STRING_LIST);
    }

    @Override
    public Optional<String> getPlot() {
        return mPlot;
    }

    @Override
    public Optional<Integer> getReleaseYear() {
        return mReleaseYear;
    }

    @Override
    public Optional<StarRating> getStarRating() {
        return mStarRating;
    }

    @Override
    public Optional<FilmRating> getFilmRating() {
        return mFilmRating;
    }

    @Override
    public Optional<List<String>> getCast() {
        return mCast;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        RecordedMovie other = (RecordedMovie) o;
        return mPlot.equals(other.mPlot) && mReleaseYear.equals(other.mReleaseYear) && mStarRating.equals(other.mStarRating)
                && mFilmRating.equals(other.mFilmRating) && mCast.equals(other.mCast);
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(super.hashCode(), mPlot.hashCode(), mReleaseYear.hashCode(), mStarRating.hashCode(),
                mFilmRating.hashCode(), mCast.hashCode());
    }

    public static final class Deserializer implements JsonDeserializer<RecordedMovie> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedMovie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject root = json.getAsJsonObject();
            // The "movie" member must be present and an object. It is passed separately so that
            // the superclass and this constructor both read from it.
            return new RecordedMovie(root, root.get("movie").getAsJsonObject(), context);
        }
    }
}
