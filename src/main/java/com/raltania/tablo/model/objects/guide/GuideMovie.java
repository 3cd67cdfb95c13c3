/*
 * Represents a movie from the guide as an immutable value, and only the nested Deserializer can
 * build one because the constructor is private. The deserializer reads the path, recordings path,
 * show counts and keep settings from the top-level JSON object and every descriptive field from
 * its nested movie object. It then hands all fourteen values to the constructor in one call.
 * Descriptive fields are held as Optional, genres fall back to an empty list, and the title is
 * required. equals compares all fourteen constructor values, and hasScheduleRule reports false for
 * every movie.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.FilmRating;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.shared.StarRating;
import com.raltania.tablo.model.objects.types.GuideShowType;
import com.raltania.tablo.model.objects.types.MovieType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class GuideMovie implements GuideShowType, MovieType {
    private final ObjectPath mPath;
    /**
     * Optional because recordings_path is read with deserializeOptional, while required fields
     * such as mPath are read with deserializeV1.
     */
    private final Optional<ObjectPath> mRecordingPath;
    private final String mTitle;
    private final Optional<ImageInfo> mBackgroundImage;
    private final Optional<ImageInfo> mCoverImage;
    private final Optional<ImageInfo> mThumbnailImage;
    private final Optional<String> mPlot;
    private final Optional<Integer> mReleaseYear;
    /**
     * Never wrapped in Optional: the deserializer puts in an empty ArrayList when genres yields no
     * value, so callers can iterate without checking.
     */
    private final List<String> mGenres;
    private final Optional<FilmRating> mFilmRating;
    /**
     * Filled from the JSON key quality_rating.
     */
    private final Optional<StarRating> mStarRating;
    /**
     * Kept as an Optional list, unlike mGenres, so a missing cast can be told apart from an empty
     * one.
     */
    private final Optional<List<String>> mCast;
    private final GuideAiringCounts mShowCounts;
    private final KeepConfig mKeepConfig;

    private GuideMovie(ObjectPath path, Optional<ObjectPath> recordingsPath, String name, Optional<ImageInfo> backgroundImage, Optional<ImageInfo> coverImage, Optional<ImageInfo> thumbnailImage, Optional<String> plot, Optional<Integer> releaseYear, List<String> genres, Optional<FilmRating> filmRating, Optional<StarRating> starRating, Optional<List<String>> cast, GuideAiringCounts airingCounts, KeepConfig keepConfig) {
        mPath = path;
        mRecordingPath = recordingsPath;
        mTitle = name;
        mBackgroundImage = backgroundImage;
        mCoverImage = coverImage;
        mThumbnailImage = thumbnailImage;
        mPlot = plot;
        mReleaseYear = releaseYear;
        mGenres = genres;
        mFilmRating = filmRating;
        mStarRating = starRating;
        mCast = cast;
        mShowCounts = airingCounts;
        mKeepConfig = keepConfig;
    }

    @Override
    public Optional<ObjectPath> getRecordingPath() {
        return mRecordingPath;
    }

    @Override
    public GuideAiringCounts getShowCounts() {
        return mShowCounts;
    }

    @Override
    public Optional<String> getPlot() {
        return mPlot;
    }

    @Override
    public Optional<Integer> getReleaseYear() {
        return mReleaseYear;
    }

    public List<String> getGenres() {
        return mGenres;
    }

    @Override
    public Optional<FilmRating> getFilmRating() {
        return mFilmRating;
    }

    @Override
    public Optional<StarRating> getStarRating() {
        return mStarRating;
    }

    @Override
    public Optional<List<String>> getCast() {
        return mCast;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public Optional<ImageInfo> getBackgroundImage() {
        return mBackgroundImage;
    }

    @Override
    public Optional<ImageInfo> getCoverImage() {
        return mCoverImage;
    }

    @Override
    public Optional<ImageInfo> getThumbnailImage() {
        return mThumbnailImage;
    }

    @Override
    public KeepConfig getKeepConfig() {
        return mKeepConfig;
    }

    @Override
    public ObjectPath getPath() {
        return mPath;
    }

    @Override
    public String toString() {
        return "GuideMovie(" + mPath + ", \"" + mTitle + "\")";
    }

    /**
     * Checks identity first, then requires exactly the same class, then compares the fourteen
     * constructor values one by one and returns false at the first mismatch.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if ((obj == null) || (getClass() != obj.getClass())) return false;
        final GuideMovie aObj = (GuideMovie) obj;
        if (!mPath.equals(aObj.mPath)) return false;
        if (!mTitle.equals(aObj.mTitle)) return false;
        if (!mBackgroundImage.equals(aObj.mBackgroundImage)) return false;
        if (!mCoverImage.equals(aObj.mCoverImage)) return false;
        if (!mThumbnailImage.equals(aObj.mThumbnailImage)) return false;
        if (!mPlot.equals(aObj.mPlot)) return false;
        if (!mReleaseYear.equals(aObj.mReleaseYear)) return false;
        if (!mFilmRating.equals(aObj.mFilmRating)) return false;
        if (!mStarRating.equals(aObj.mStarRating)) return false;
        if (!mCast.equals(aObj.mCast)) return false;
        if (!mGenres.equals(aObj.mGenres)) return false;
        if (!mRecordingPath.equals(aObj.mRecordingPath)) return false;
        if (!mShowCounts.equals(aObj.mShowCounts)) return false;
        return mKeepConfig.equals(aObj.mKeepConfig);
    }

    /**
     * Uses the usual 31-multiplier chain over the same fields as equals, plus mHasScheduleRule.
     * That flag is always false, so at its step a running value r becomes 31*r + 0, and equal
     * objects still hash alike.
     */
    @Override
    public int hashCode() {
        int result = mPath.hashCode();
        result = 31 * result + mTitle.hashCode();
        result = 31 * result + mBackgroundImage.hashCode();
        result = 31 * result + mCoverImage.hashCode();
        result = 31 * result + mThumbnailImage.hashCode();
        result = 31 * result + mPlot.hashCode();
        result = 31 * result + mReleaseYear.hashCode();
        result = 31 * result + mFilmRating.hashCode();
        result = 31 * result + mStarRating.hashCode();
        result = 31 * result + mCast.hashCode();
        result = 31 * result + mGenres.hashCode();
        result = 31 * result + mRecordingPath.hashCode();
        result = 31 * result + mShowCounts.hashCode();
        result = 31 * result + (mHasScheduleRule ? 1 : 0);
        result = 31 * result + mKeepConfig.hashCode();
        return result;
    }

    /**
     * Initialized with the constant false as part of construction, so it is already set before
     * hashCode or hasScheduleRule can run, even though it is declared below them.
     */
    private final boolean mHasScheduleRule = false;

    @Override
    public boolean hasScheduleRule() {
        return mHasScheduleRule;
    }
    
    /**
     * Holds no state, so INSTANCE can be registered once with Gson and shared.
     */
    public static final class Deserializer implements JsonDeserializer<GuideMovie> {
        public static final Deserializer INSTANCE = new Deserializer();

        /**
         * Captures List<String> with its type argument, which a class literal cannot express under
         * erasure; the cast field uses it.
         */
        private final static Type TYPE_STRING_LIST = new TypeToken<List<String>>() {
        }.getType();

        @Override
        public GuideMovie deserialize(final JsonElement jRes, final Type type, final JsonDeserializationContext ctx) throws JsonParseException {
            final JsonObject jObj = jRes.getAsJsonObject();
            // All descriptive fields come from this nested movie object. If the key is missing,
            // get returns null and this call fails with a NullPointerException.
            final JsonObject jMovie = jObj.get("movie").getAsJsonObject();
            final ObjectPath path = APIParser.deserializeV1(ctx, jObj.get("path"), ObjectPath.class);
            final Optional<ObjectPath> recordingsPath = APIParser.deserializeOptional(ctx, jObj.get("recordings_path"), ObjectPath.class);
            // The title is read directly rather than through APIParser, so a missing title key
            // throws instead of giving an absent value.
            final String title = jMovie.get("title").getAsString();
            final Optional<ImageInfo> backgroundImage = APIParser.deserializeOptional(ctx, jMovie.get("background_image"), ImageInfo.class);
            final Optional<ImageInfo> coverImage = APIParser.deserializeOptional(ctx, jMovie.get("cover_image"), ImageInfo.class);
            final Optional<ImageInfo> thumbnailImage = APIParser.deserializeOptional(ctx, jMovie.get("thumbnail_image"), ImageInfo.class);
            final Optional<String> plot = APIParser.deserializeOptional(ctx, jMovie.get("plot"), String.class);
            final Optional<Integer> releaseYear = APIParser.deserializeOptional(ctx, jMovie.get("release_year"), Integer.class);
            // Yields the list when one is present; otherwise or supplies a new empty ArrayList, so
            // each GuideMovie gets its own list.
            final List<String> genres = (List<String>) APIParser.deserializeOptional(ctx, jMovie.get("genres"), new TypeToken<List<String>>() {
            }.getType()).or(new ArrayList<String>());
            final Optional<FilmRating> filmRating = APIParser.deserializeOptional(ctx, jMovie.get("film_rating"), FilmRating.class);
            final Optional<StarRating> qualityRating = APIParser.deserializeOptional(ctx, jMovie.get("quality_rating"), StarRating.class);
            final Optional<List<String>> cast = APIParser.deserializeOptional(ctx, jMovie.get("cast"), TYPE_STRING_LIST);
            // Show counts and keep settings are read from the top level, next to path, not from
            // the movie object.
            final GuideAiringCounts showCounts = APIParser.deserializeV1(ctx, jObj.get("show_counts"), GuideAiringCounts.class);
            final KeepConfig keepConfig = APIParser.deserializeV1(ctx, jObj.get("keep"), KeepConfig.class);
            return new GuideMovie(path, recordingsPath, title, backgroundImage, coverImage, thumbnailImage, plot, releaseYear, genres, filmRating, qualityRating, cast, showCounts, keepConfig);
        }
    }
}
