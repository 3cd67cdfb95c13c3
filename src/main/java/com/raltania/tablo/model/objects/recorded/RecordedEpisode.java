/*
 * Builds a recorded episode from one airing JSON object. The AbstractRecordedAiring constructor
 * reads the shared airing fields, with "series_path" named as the show link. This class then reads
 * "season_path" and the nested "episode" object. Title, plot, number and original air date are all
 * Optional; the air date arrives as a YearDate and becomes a java.util.Date through
 * YearDate.DATE_TRANSFORMER. The Deserializer only unwraps the element and calls the private
 * constructor, so instances are created only by parsing.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.YearDate;
import com.raltania.tablo.model.objects.types.EpisodeType;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * A recorded episode: the airing fields plus "season_path" and the "episode" object {title?,
 * description?, number?, orig_air_date?}. An episode number of 0 counts as none.
 */
public final class RecordedEpisode extends AbstractRecordedAiring implements EpisodeType {

    private final ObjectPath mSeasonPath;
    private final Optional<String> mTitle;
    private final Optional<String> mPlot;
    private final Optional<Integer> mNumber;
    private final Optional<Date> mOriginalAirDate;

    private RecordedEpisode(JsonObject root, JsonDeserializationContext ctx) {
        // Passing "series_path" makes the superclass's show path the series link, which
        // getSeriesPath returns through getShowPath.
        super(root, "series_path", ctx);
        mSeasonPath = APIParser.deserializeV1(ctx, root.get("season_path"), ObjectPath.class);
        // The "episode" member must be present and an object, because getAsJsonObject is called on
        // it directly, even when every field inside it is missing.
        final JsonObject episode = root.get("episode").getAsJsonObject();
        mTitle = APIParser.deserializeOptional(ctx, episode.get("title"), String.class);
        mPlot = APIParser.deserializeOptional(ctx, episode.get("description"), String.class);
        final Optional<Integer> number = APIParser.deserializeOptional(ctx, episode.get("number"), Integer.class);
        // Zero is treated as no number. A value of 0 becomes Optional.absent(), a value of 3 stays
        // Optional.of(3), and an absent number stays absent.
        mNumber = number.isPresent() && number.get() == 0 ? Optional.<Integer>absent() : number;
        // Guava's transform converts only a present value, so an absent air date stays absent and
        // the transformer is never called.
        mOriginalAirDate = APIParser.deserializeOptional(ctx, episode.get("orig_air_date"), YearDate.class).transform(YearDate.DATE_TRANSFORMER);
    }

    @Override
    public ObjectPath getSeriesPath() {
        return getShowPath();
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
    public Optional<String> getPlot() {
        return mPlot;
    }

    @Override
    public Optional<Integer> getNumber() {
        return mNumber;
    }

    @Override
    public Optional<Date> getOriginalAirDate() {
        return mOriginalAirDate;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        RecordedEpisode other = (RecordedEpisode) o;
        return mSeasonPath.equals(other.mSeasonPath) && mTitle.equals(other.mTitle) && mPlot.equals(other.mPlot)
                && mNumber.equals(other.mNumber) && mOriginalAirDate.equals(other.mOriginalAirDate);
    }

    @Override
    public int hashCode() {
        // The superclass hash goes in first, so the shared airing fields and the five episode
        // fields all contribute, matching the fields that equals compares.
        return HashUtil.combine(super.hashCode(), mSeasonPath.hashCode(), mTitle.hashCode(), mPlot.hashCode(),
                mNumber.hashCode(), mOriginalAirDate.hashCode());
    }

    public static final class Deserializer implements JsonDeserializer<RecordedEpisode> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedEpisode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new RecordedEpisode(json.getAsJsonObject(), context);
        }
    }
}
