/*
 * Represents one airing of a movie in the guide as an immutable value, and only the nested
 * Deserializer can build one because the constructor is private. The deserializer reads the airing
 * path, the movie's path, the airing details, the schedule and the qualifiers from a flat JSON
 * object and passes them straight to the constructor. The movie path answers both getShowPath and
 * getMoviePath. getTitle always reports no title, so callers needing a display name must look it
 * up elsewhere.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.GuideAiringType;
import com.raltania.tablo.model.objects.types.MovieAiringType;

import java.lang.reflect.Type;

public final class GuideMovieAiring implements GuideAiringType, MovieAiringType {
    private final ObjectPath mPath;
    private final ObjectPath mMoviePath;
    private final GuideAiringInfo mAiringInfo;
    private final GuideAiringScheduleInfo mSchedule;
    /**
     * Read from the JSON qualifiers key, whereas GuideManualProgramAiring builds a default
     * instance.
     */
    private final GuideAiringQualifiers mQualifiers;

    private GuideMovieAiring(ObjectPath path, ObjectPath moviePath, GuideAiringInfo airingDetails, GuideAiringScheduleInfo schedule, GuideAiringQualifiers qualifiers) {
        mPath = path;
        mMoviePath = moviePath;
        mAiringInfo = airingDetails;
        mSchedule = schedule;
        mQualifiers = qualifiers;
    }

    @Override
    public GuideAiringInfo getAiringInfo() {
        return mAiringInfo;
    }

    @Override
    public GuideAiringScheduleInfo getScheduleInfo() {
        return mSchedule;
    }

    /**
     * Returns the movie path, the same value as getMoviePath, so code that handles any
     * GuideAiringType can reach the movie.
     */
    @Override
    public ObjectPath getShowPath() {
        return mMoviePath;
    }

    @Override
    public GuideAiringQualifiers getQualifiers() {
        return mQualifiers;
    }

    @Override
    public Optional<String> getTitle() {
        return Optional.absent();
    }

    @Override
    public ObjectPath getMoviePath() {
        return mMoviePath;
    }

    @Override
    public ObjectPath getPath() {
        return mPath;
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mPath.hashCode(), mMoviePath.hashCode(), mAiringInfo.hashCode(), mSchedule.hashCode(), mQualifiers.hashCode());
    }

    /**
     * instanceof is an exact type check here because the class is final. It compares the same five
     * fields that hashCode combines, so equal airings hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GuideMovieAiring)) return false;
        final GuideMovieAiring aObj = (GuideMovieAiring) obj;
        return mPath.equals(aObj.mPath) && mMoviePath.equals(aObj.mMoviePath) && mAiringInfo.equals(aObj.mAiringInfo) && mSchedule.equals(aObj.mSchedule) && mQualifiers.equals(aObj.mQualifiers);
    }

    /**
     * Prints only the path and the schedule, so two airings that differ in other fields can print
     * the same.
     */
    @Override
    public String toString() {
        return "GuideMovieAiring(" + mPath + ", " + mSchedule + ")";
    }

    public static final class Deserializer implements JsonDeserializer<GuideMovieAiring> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public GuideMovieAiring deserialize(final JsonElement jRes, final Type type, final JsonDeserializationContext ctx) throws JsonParseException {
            // Gson's getAsJsonObject throws IllegalStateException when the element is not a JSON
            // object.
            final JsonObject jObj = jRes.getAsJsonObject();
            final ObjectPath path = APIParser.deserializeV1(ctx, jObj.get("path"), ObjectPath.class);
            final ObjectPath moviePath = APIParser.deserializeV1(ctx, jObj.get("movie_path"), ObjectPath.class);
            final GuideAiringInfo airingDetails = APIParser.deserializeV1(ctx, jObj.get("airing_details"), GuideAiringInfo.class);
            final GuideAiringScheduleInfo schedule = APIParser.deserializeV1(ctx, jObj.get("schedule"), GuideAiringScheduleInfo.class);
            final GuideAiringQualifiers qualifiers = APIParser.deserializeV1(ctx, jObj.get("qualifiers"), GuideAiringQualifiers.class);
            return new GuideMovieAiring(path, moviePath, airingDetails, schedule, qualifiers);
        }
    }
}
