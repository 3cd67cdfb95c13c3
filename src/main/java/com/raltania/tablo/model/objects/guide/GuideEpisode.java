/*
 * Models one episode airing in the guide: its own, series and season paths, optional episode
 * metadata, and the airing, schedule and qualifier details. The nested deserializer reads the
 * paths and detail objects from the top level of the JSON. It reads title, description, number and
 * original air date from a nested "episode" object, then builds the immutable instance through the
 * private constructor. getShowPath and getSeriesPath return the same field.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.YearDate;
import com.raltania.tablo.model.objects.types.EpisodeType;
import com.raltania.tablo.model.objects.types.GuideAiringType;

import java.lang.reflect.Type;
import java.util.Date;

public class GuideEpisode implements GuideAiringType, EpisodeType {
    
    private final ObjectPath mPath;
    private final ObjectPath mSeriesPath;
    private final ObjectPath mSeasonPath;
    /**
     * The episode metadata is held as Optional, and each getter returns it unchanged.
     */
    private final Optional<String> mTitle;
    private final Optional<Integer> mNumber;
    private final Optional<String> mPlot;
    private final Optional<Date> mOriginalAirDate;
    private final GuideAiringInfo mAiringInfo;
    private final GuideAiringScheduleInfo mScheduleInfo;
    private final GuideAiringQualifiers mQualifiers;

    private GuideEpisode(final ObjectPath path,
                         final ObjectPath seriesPath,
                         final ObjectPath seasonPath,
                         final Optional<String> title,
                         final Optional<Integer> number,
                         final Optional<String> plot,
                         final Optional<Date> originalAirDate,
                         final GuideAiringInfo airingInfo,
                         final GuideAiringScheduleInfo scheduleInfo,
                         final GuideAiringQualifiers qualifiers) {
        mPath = path;
        mSeriesPath = seriesPath;
        mSeasonPath = seasonPath;
        mTitle = title;
        mNumber = number;
        mPlot = plot;
        mOriginalAirDate = originalAirDate;
        mAiringInfo = airingInfo;
        mScheduleInfo = scheduleInfo;
        mQualifiers = qualifiers;
    }
    
    @Override 
    public ObjectPath getPath() {
        return mPath;
    }
    
    @Override 
    public ObjectPath getShowPath() {
        return mSeriesPath;
    }
    
    @Override 
    public ObjectPath getSeriesPath() {
        return mSeriesPath;
    }

    @Override
    public ObjectPath getSeasonPath() {
        return mSeasonPath;
    }
    
    @Override
    public Optional<String> getTitle() {
        return mTitle;
    }
    
    @Override 
    public Optional<Integer> getNumber() {
        return mNumber;
    }
    
    @Override 
    public Optional<String> getPlot() {
        return mPlot;
    }
    
    @Override 
    public Optional<Date> getOriginalAirDate() {
        return mOriginalAirDate;
    }

    @Override
    public GuideAiringInfo getAiringInfo() {
        return mAiringInfo;
    }

    @Override
    public GuideAiringScheduleInfo getScheduleInfo() {
        return mScheduleInfo;
    }
    
    @Override 
    public GuideAiringQualifiers getQualifiers() {
        return mQualifiers;
    }

    @Override
    public String toString() {
        // Prints only the path, title, schedule and qualifiers; an absent title prints as
        // "<empty>" inside the quotes.
        return "GuideEpisode(" + mPath + ", \"" + mTitle.or("<empty>") + "\", " + mScheduleInfo + ", " + mQualifiers + ")";
    }
    
    public static final class Deserializer implements JsonDeserializer<GuideEpisode> {
        public static final Deserializer INSTANCE = new Deserializer();
        
        @Override 
        public GuideEpisode deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            final ObjectPath path = APIParser.deserializeV1(context, jsonObject.get("path"), ObjectPath.class);
            final ObjectPath seriesPath = APIParser.deserializeV1(context, jsonObject.get("series_path"), ObjectPath.class);
            final ObjectPath seasonPath = APIParser.deserializeV1(context, jsonObject.get("season_path"), ObjectPath.class);
            // These detail objects are read with deserializeV1, unlike the episode metadata below,
            // which uses deserializeOptional.
            final GuideAiringInfo airingInfo = APIParser.deserializeV1(context, jsonObject.get("airing_details"), GuideAiringInfo.class);
            final GuideAiringScheduleInfo scheduleInfo = APIParser.deserializeV1(context, jsonObject.get("schedule"), GuideAiringScheduleInfo.class);
            final GuideAiringQualifiers qualifiers = APIParser.deserializeV1(context, jsonObject.get("qualifiers"), GuideAiringQualifiers.class);
            // "episode" must hold a JSON object. Gson's get returns null for a missing key, and
            // getAsJsonObject would then throw a NullPointerException before any episode field is
            // read.
            final JsonObject episode = jsonObject.get("episode").getAsJsonObject();
            final Optional<String> title = APIParser.deserializeOptional(context, episode.get("title"), String.class);
            final Optional<String> plot = APIParser.deserializeOptional(context, episode.get("description"), String.class);
            final Optional<Integer> number = APIParser.deserializeOptional(context, episode.get("number"), Integer.class);
            // The air date is parsed as a YearDate and then mapped to a Date with
            // DATE_TRANSFORMER. Optional.transform leaves an absent value absent, so the
            // transformer runs only when a date was parsed.
            final Optional<Date> origAirDate = APIParser.deserializeOptional(context, episode.get("orig_air_date"), YearDate.class).transform(YearDate.DATE_TRANSFORMER);

            // Arguments are passed by position, and path, seriesPath and seasonPath share the type
            // ObjectPath, so swapping any two of them would still compile.
            return new GuideEpisode(
                    path,
                    seriesPath,
                    seasonPath,
                    title,
                    ((number.isPresent() && (number.get() == 0)) ?  // an episode number of 0 counts as no number
                        Optional.<Integer>absent() :
                        number),
                    plot,
                    origAirDate,
                    airingInfo,
                    scheduleInfo,
                    qualifiers);
        }
    }
}
