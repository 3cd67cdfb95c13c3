/*
 * Immutable guide airing for a single sport event, built by the nested Deserializer. The JSON's
 * "event" child holds the descriptive text, season, venue and teams, while the root holds the
 * event's path, the sport's path, airing details, schedule and qualifiers. Descriptive fields are
 * Optional because any of them may be missing, but the team list is always set to a list.
 * getShowPath returns the sport path, so code written against the airing interface reaches the
 * parent sport without knowing it is a sport. equals and hashCode cover the same twelve fields.
 */
package com.raltania.tablo.model.objects.guide;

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
import com.raltania.tablo.model.objects.types.GuideAiringType;
import com.raltania.tablo.model.objects.types.SportEventType;

import java.lang.reflect.Type;
import java.util.List;

@SuppressWarnings("deprecation")
public class GuideSportEvent
    implements GuideAiringType, SportEventType {

  /**************
   * Properties *
   **************/

  private final ObjectPath mPath;
  /**
   * Read from the root "sport_path" key; getShowPath also returns it.
   */
  private final ObjectPath mSportPath;
  private final Optional<String> mTitle;
  /**
   * Filled from the JSON "description" key, not from a key named after plot.
   */
  private final Optional<String> mPlot;
  /**
   * Filled from the "season_type" key, while mSeason keeps the "season" value as a raw string.
   */
  private final Optional<SeasonKind> mSeasonKind;
  private final Optional<String> mSeason;
  private final Optional<String> mVenue;
  /**
   * Held as an id only; this class does not link it to any entry in mTeams.
   */
  private final Optional<Integer> mHomeTeamID;
  /**
   * Never null after deserialization, because an absent "teams" value becomes an empty list.
   */
  private final List<SportTeam> mTeams;
  private final GuideAiringInfo mAiringInfo;
  private final GuideAiringScheduleInfo mScheduleInfo;
  private final GuideAiringQualifiers mQualifiers;

  /***************
   * Constructor *
   ***************/

  private GuideSportEvent(
      ObjectPath objectPath,
      ObjectPath sportPath,
      Optional<String> title,
      Optional<String> plot,
      Optional<SeasonKind> seasonKind,
      Optional<String> season,
      Optional<String> venue,
      Optional<Integer> homeTeamID,
      List<SportTeam> teams,
      GuideAiringInfo airingInfo,
      GuideAiringScheduleInfo scheduleInfo,
      GuideAiringQualifiers airingQualifiers) {
    // Stored as given without null checks. mTeams keeps the caller's list instance, and each field
    // must be non-null because hashCode and equals dereference every one.
    this.mPath = objectPath;
    this.mSportPath = sportPath;
    this.mTitle = title;
    this.mPlot = plot;
    this.mSeasonKind = seasonKind;
    this.mSeason = season;
    this.mVenue = venue;
    this.mHomeTeamID = homeTeamID;
    this.mTeams = teams;
    this.mAiringInfo = airingInfo;
    this.mScheduleInfo = scheduleInfo;
    this.mQualifiers = airingQualifiers;
  }

  @Override
  public ObjectPath getPath() {
    return mPath;
  }

  @Override
  public ObjectPath getSportPath() {
    return mSportPath;
  }

  @Override
  public Optional<String> getTitle() {
    return mTitle;
  }

  public Optional<String> getPlot() {
    return mPlot;
  }

  @Override
  public Optional<SeasonKind> getSeasonKind() {
    return mSeasonKind;
  }

  @Override
  public Optional<String> getSeason() {
    return mSeason;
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
    // Returns the stored list itself, not a copy.
    return mTeams;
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
  public ObjectPath getShowPath() {
    // Delegates to getSportPath, so the generic show path of this airing is its sport path.
    return this.getSportPath();
  }

  @Override
  public GuideAiringQualifiers getQualifiers() {
    return mQualifiers;
  }

  @Override
  public int hashCode() {
    // Passes HashUtil.combine the hashes of all twelve fields, in the same order that equals
    // compares them.
    return HashUtil.combine(mPath.hashCode(), mSportPath.hashCode(), mTitle.hashCode(), mPlot.hashCode(),
                            mSeasonKind.hashCode(), mSeason.hashCode(), mVenue.hashCode(),
                            mHomeTeamID.hashCode(), mTeams.hashCode(), mAiringInfo.hashCode(),
                            mScheduleInfo.hashCode(), mQualifiers.hashCode());
  }

  @Override
  public boolean equals(Object o) {
    // instanceof also rejects null, so no separate null check is needed. With no identity
    // shortcut, comparing an event with itself still walks every field.
    if (!(o instanceof GuideSportEvent)) {
      return false;
    }
    GuideSportEvent event = (GuideSportEvent) o;
    // Stops at the first field that differs. The Optional and List comparisons go by their
    // contents' equals.
    return mPath.equals(event.mPath)
           && mSportPath.equals(event.mSportPath)
           && mTitle.equals(event.mTitle)
           && mPlot.equals(event.mPlot)
           && mSeasonKind.equals(event.mSeasonKind)
           && mSeason.equals(event.mSeason)
           && mVenue.equals(event.mVenue)
           && mHomeTeamID.equals(event.mHomeTeamID)
           && mTeams.equals(event.mTeams)
           && mAiringInfo.equals(event.mAiringInfo)
           && mScheduleInfo.equals(event.mScheduleInfo)
           && mQualifiers.equals(event.mQualifiers);
  }

  @Override
  public String toString() {
    // mTitle is an Optional, so the Optional's own toString text appears inside the quotes rather
    // than the bare title.
    return "GuideSportEvent(" + mPath + ", \"" + mTitle + "\", " + mScheduleInfo + ")";
  }

  public final static class Deserializer implements JsonDeserializer<GuideSportEvent> {

    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public GuideSportEvent deserialize(JsonElement jsonElement, Type type,
                                       JsonDeserializationContext context) throws JsonParseException {
      // Gson throws IllegalStateException when the element is not an object.
      JsonObject rootObject = jsonElement.getAsJsonObject();

      // Title, description, season data, venue and teams come from this nested "event" object. A
      // missing "event" key makes get return null, and this line then throws NullPointerException.
      JsonObject eventObject = rootObject.get("event").getAsJsonObject();

      // Both paths sit on the root object, beside "event".
      final ObjectPath objectPath = APIParser.deserializeV1(context,
                                                            rootObject.get("path"),
                                                            ObjectPath.class);
      final ObjectPath sportPath = APIParser.deserializeV1(context,
                                                           rootObject.get("sport_path"),
                                                           ObjectPath.class);

      // event object inner props
      final Optional<String> title = APIParser.deserializeOptional(context,
                                                                   eventObject.get("title"),
                                                                   String.class);
      final Optional<String> plot = APIParser.deserializeOptional(context,
                                                                  eventObject.get("description"),
                                                                  String.class);
      final Optional<SeasonKind> seasonKind = APIParser.deserializeOptional(context,
                                                                            eventObject.get(
                                                                                "season_type"),
                                                                            SeasonKind.class);
      final Optional<String> seasonString = APIParser
          .deserializeOptional(context, eventObject.get("season"), String.class);
      final Optional<String> venue = APIParser
          .deserializeOptional(context, eventObject.get("venue"), String.class);
      final Optional<Integer> homeTeamId = APIParser
          .deserializeOptional(context, eventObject.get("home_team_id"),
                               Integer.class);
      // The anonymous TypeToken subclass keeps the generic type List<SportTeam>, which erasure
      // would drop from a plain class literal, so the context can build SportTeam elements.
      final Optional<List<SportTeam>> teamsWrapper = APIParser.deserializeOptional(
          context, eventObject.get("teams"),
          new TypeToken<List<SportTeam>>() { }.getType());

      // Absent teams become a fresh empty ArrayList, which keeps mTeams non-null for getTeams,
      // equals and hashCode.
      final List<SportTeam> teams = teamsWrapper.isPresent() ? teamsWrapper.get()
                                                             : Lists.<SportTeam>newArrayList();

      // wrappers
      final GuideAiringInfo airingInfo = APIParser.deserializeV1(context,
                                                                 rootObject.get("airing_details"),
                                                                 GuideAiringInfo.class);
      // Airing-level schedule from the root "schedule" key. It is typed GuideAiringScheduleInfo,
      // not the ShowScheduleInfo that GuideSport reads from its own "schedule" key.
      final GuideAiringScheduleInfo scheduleInfo = APIParser.deserializeV1(context,
                                                                           rootObject.get("schedule"),
                                                                           GuideAiringScheduleInfo.class);
      // Read from the root object, like the airing details and schedule above.
      final GuideAiringQualifiers qualifiers = APIParser.deserializeV1(context,
                                                                       rootObject
                                                                           .get("qualifiers"),
                                                                       GuideAiringQualifiers.class);

      // The "season" value becomes the season argument and "home_team_id" the home team id,
      // following the constructor's parameter order.
      return new GuideSportEvent(objectPath, sportPath, title, plot, seasonKind, seasonString, venue,
                                 homeTeamId,
                                 teams,
                                 airingInfo, scheduleInfo, qualifiers);

    }
  }
}
