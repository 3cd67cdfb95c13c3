/*
 * Builds a recorded sport event from the recorder's JSON. The airing fields go to the shared
 * airing base, and the members of the nested "event" object fill the sport-specific values. The
 * nested Deserializer is the entry point: it hands the root object and the Gson context to the
 * private constructor, which reads each member once, so the fields never change after parsing.
 * Equality and hashing cover the base plus all seven event values.
 */
package com.raltania.tablo.model.objects.recorded;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.SeasonKind;
import com.raltania.tablo.model.objects.shared.SportTeam;
import com.raltania.tablo.model.objects.types.SportEventType;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A recorded sport event: the airing fields ("sport_path" links to the sport) plus the "event"
 * object {title?, description?, season?, season_type?, venue?, home_team_id?, teams?}.
 */
public final class RecordedSportEvent extends AbstractRecordedAiring implements SportEventType {

    private final Optional<String> mTitle;
    private final Optional<String> mPlot;
    private final Optional<String> mSeason;
    private final Optional<SeasonKind> mSeasonKind;
    private final Optional<String> mVenue;
    private final Optional<Integer> mHomeTeamID;
    private final List<SportTeam> mTeams;

    /**
     * Hands the root and the key "sport_path" to the base; Java requires this call before any
     * field is set, and getSportPath later returns what the base exposes as its show path.
     */
    private RecordedSportEvent(JsonObject root, JsonDeserializationContext ctx) {
        super(root, "sport_path", ctx);
        // The "event" member is required: Gson's JsonObject.get returns null for an absent member,
        // so a root without it fails here with a NullPointerException instead of yielding empty
        // values.
        final JsonObject event = root.get("event").getAsJsonObject();
        mTitle = APIParser.deserializeOptional(ctx, event.get("title"), String.class);
        mPlot = APIParser.deserializeOptional(ctx, event.get("description"), String.class);
        mSeason = APIParser.deserializeOptional(ctx, event.get("season"), String.class);
        mSeasonKind = APIParser.deserializeOptional(ctx, event.get("season_type"), SeasonKind.class);
        mVenue = APIParser.deserializeOptional(ctx, event.get("venue"), String.class);
        mHomeTeamID = APIParser.deserializeOptional(ctx, event.get("home_team_id"), Integer.class);
        // The anonymous TypeToken subclass keeps the full type List<SportTeam>, which a plain
        // class literal would lose to erasure; when the result is absent the teams fall back to a
        // new empty list, so an event without teams gives an empty list rather than an absent
        // value.
        mTeams = APIParser.<List<SportTeam>>deserializeOptional(ctx, event.get("teams"), new TypeToken<List<SportTeam>>() { }.getType())
                .or(Lists.<SportTeam>newArrayList());
    }

    /**
     * Returns the base's show path; the base was given "sport_path" when this object was built.
     */
    @Override
    public ObjectPath getSportPath() {
        return getShowPath();
    }

    @Override
    public Optional<String> getTitle() {
        return mTitle;
    }

    public Optional<String> getPlot() {
        return mPlot;
    }

    @Override
    public Optional<String> getSeason() {
        return mSeason;
    }

    @Override
    public Optional<SeasonKind> getSeasonKind() {
        return mSeasonKind;
    }

    @Override
    public Optional<String> getVenue() {
        return mVenue;
    }

    @Override
    public Optional<Integer> getHomeTeamID() {
        return mHomeTeamID;
    }

    @Override
    public List<SportTeam> getTeams() {
        return mTeams;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        RecordedSportEvent other = (RecordedSportEvent) o;
        return mTitle.equals(other.mTitle) && mPlot.equals(other.mPlot) && mSeason.equals(other.mSeason)
                && mSeasonKind.equals(other.mSeasonKind) && mVenue.equals(other.mVenue)
                && mHomeTeamID.equals(other.mHomeTeamID) && mTeams.equals(other.mTeams);
    }

    /**
     * Combines the base hash with each field that equals compares, so equal events hash alike.
     */
    @Override
    public int hashCode() {
        return HashUtil.combine(super.hashCode(), mTitle.hashCode(), mPlot.hashCode(), mSeason.hashCode(),
                mSeasonKind.hashCode(), mVenue.hashCode(), mHomeTeamID.hashCode(), mTeams.hashCode());
    }

    /**
     * Holds no state, so the one shared INSTANCE can serve every parse; the element must be a JSON
     * object or getAsJsonObject throws.
     */
    public static final class Deserializer implements JsonDeserializer<RecordedSportEvent> {
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RecordedSportEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return new RecordedSportEvent(json.getAsJsonObject(), context);
        }
    }
}
