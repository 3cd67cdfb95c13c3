/*
 * Represents one guide airing (an episode, movie airing, sport event or manual program airing)
 * parsed from a JSON object whose keys depend on the kind of its path. The Deserializer reads the
 * path first and uses its kind to pick the show-path key and the nested airing key. It then reads
 * the optional title, description and episode number from the nested object, followed by the
 * airing details, the schedule and the qualifiers. All fields are final, but the qualifiers object
 * is itself mutable, and start and end dates are offered adjusted by any schedule offsets.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.GuideAiringType;

import java.lang.reflect.Type;
import java.util.Date;

public class GuideAiring implements GuideAiringType {
  public static final class Deserializer implements JsonDeserializer<GuideAiring> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public GuideAiring deserialize(
        JsonElement json,
        Type type,
        JsonDeserializationContext context) throws JsonParseException {
      final JsonObject object = json.getAsJsonObject();

      final ObjectPath path = APIParser.deserializeV1(context, object.get("path"), ObjectPath.class);
      // The path kind decides the other keys. For GUIDE_MOVIE_AIRING, the show path is read from
      // "movie_path" and the airing fields from "movie_airing". Kinds outside the four handled
      // ones throw IllegalArgumentException here, before anything else is read.
      final String airingKey = inferAiringKey(path);
      final String showKey = inferShowKey(path);
      ObjectPath showPath = APIParser.deserializeV1(context, object.get(showKey), ObjectPath.class);

      Optional<String> title = Optional.absent();
      Optional<String> description = Optional.absent();
      Optional<Integer> episodeNumber = Optional.absent();
      // A null key means a manual program airing, which leaves title, description and episode
      // number absent.
      if (airingKey != null) {
        final JsonElement airing = object.get(airingKey);
        final JsonObject airingObject = airing.getAsJsonObject();

        title = APIParser.deserializeOptional(context, airingObject.get("title"), String.class);
        description = APIParser.deserializeOptional(context, airingObject.get("description"), String.class);

        final Optional<Integer> rawEpisodeNumber = APIParser.deserializeOptional(context, airingObject.get("number"), Integer.class);
        // Numbers below 1 are discarded: a raw number of 0 becomes absent, while 3 is kept as 3.
        if (rawEpisodeNumber.isPresent() && rawEpisodeNumber.get() < 1) {
          episodeNumber = Optional.absent();
        } else {
          episodeNumber = rawEpisodeNumber;
        }
      }

      final GuideAiringInfo airingInfo = APIParser.deserializeV1(context, object.get("airing_details"), GuideAiringInfo.class);
      final GuideAiringScheduleInfo scheduleInfo = APIParser.deserializeV1(context, object.get("schedule"), GuideAiringScheduleInfo.class);
      final Optional<GuideAiringQualifiers> srcQualifiers = APIParser.deserializeOptional(context, object.get("qualifiers"), GuideAiringQualifiers.class);
      // Missing qualifiers fall back to an empty set with raw value 0, so every constructed airing
      // holds a qualifiers object.
      final GuideAiringQualifiers qualifiers = srcQualifiers.isPresent() ? srcQualifiers.get() : new GuideAiringQualifiers();

      return new GuideAiring(path, showPath, title, description, episodeNumber, airingInfo, scheduleInfo, qualifiers);
    }

    private static String inferShowKey(ObjectPath path) {
      switch (path.getKind()) {
        case GUIDE_EPISODE:
          return "series_path";
        case GUIDE_MOVIE_AIRING:
          return "movie_path";
        case GUIDE_SPORT_EVENT:
          return "sport_path";
        case GUIDE_MANUAL_PROGRAM_AIRING:
          return "program_path";
      }
      throw new IllegalArgumentException("Unable to determine showKey for: " + path);
    }

    private static String inferAiringKey(ObjectPath path) {
      switch (path.getKind()) {
        case GUIDE_EPISODE:
          return "episode";
        case GUIDE_MOVIE_AIRING:
          return "movie_airing";
        case GUIDE_SPORT_EVENT:
          return "event";
        case GUIDE_MANUAL_PROGRAM_AIRING:
          // Manual program airings have no airing object to read title, description or number from.
          return null;
      }
      throw new IllegalArgumentException("Unable to determine airingKey for: " + path);
    }
  }

  private final ObjectPath mPath;
  /**
   * Path of the series, movie, sport or program this airing belongs to, read from the
   * kind-specific key.
   */
  private final ObjectPath mShowPath;
  private final Optional<String> mTitle;
  private final Optional<String> mDescription;
  /**
   * When present, this is always 1 or more, because smaller source numbers are dropped during
   * parsing.
   */
  private final Optional<Integer> mEpisodeNumber;
  private final GuideAiringInfo mAiringInfo;
  private final GuideAiringScheduleInfo mScheduleInfo;
  private final GuideAiringQualifiers mQualifiers;

  private GuideAiring(
      ObjectPath path,
      ObjectPath showPath,
      Optional<String> title,
      Optional<String> description,
      Optional<Integer> episodeNumber,
      GuideAiringInfo airingInfo,
      GuideAiringScheduleInfo scheduleInfo,
      GuideAiringQualifiers qualifiers)
  {
    mPath = path;
    mShowPath = showPath;
    mTitle = title;
    mDescription = description;
    mEpisodeNumber = episodeNumber;
    mAiringInfo = airingInfo;
    mScheduleInfo = scheduleInfo;
    mQualifiers = qualifiers;
  }

  @Override
  public ObjectPath getShowPath() {
    return mShowPath;
  }

  @Override
  public ObjectPath getPath() {
    return mPath;
  }

  public Optional<String> getDescription() {
    return mDescription;
  }

  public Optional<Integer> getEpisodeNumber() {
    return mEpisodeNumber;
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
  public Optional<String> getTitle() {
    return mTitle;
  }

  /**
   * @return The start date + any manual offsets
   */
  public Date getAiringStartDatePlusOffsets() {
    // Adds the schedule's start offset in milliseconds to the guide air date. An airing whose
    // schedule has no offsets uses an offset of 0.
    return DateUtil.dateByAddingInterval(
        getAiringInfo().getAirDate(),
        getScheduleInfo().getScheduleOffsets()
            .transform(ScheduleOffsets::getStartMs)
            .or(0L)
    );
  }

  /**
   * @return The end date + any manual offsets
   */
  public Date getAiringEndDatePlusOffsets() {
    // Works like the start variant, but applies the end offset to the end date that
    // GuideAiringInfo derives from the air date plus the duration.
    return DateUtil.dateByAddingInterval(
        getAiringInfo().getEndDate(),
        getScheduleInfo().getScheduleOffsets()
            .transform(ScheduleOffsets::getEndMs)
            .or(0L)
    );
  }

  @Override
  public String toString() {
    // An absent title prints as empty quotes.
    return "GuideAiring("
        + mPath
        + ", title: '" + mTitle.or("") + "', "
        + mAiringInfo + ", "
        + mScheduleInfo + ", "
        + mQualifiers +
        ')';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GuideAiring airing = (GuideAiring) o;

    // Episode number is not among the compared fields. hashCode below folds in the same seven
    // fields, so both methods must change together when a field is added.
    if (!mPath.equals(airing.mPath)) return false;
    if (!mShowPath.equals(airing.mShowPath)) return false;
    if (!mTitle.equals(airing.mTitle)) return false;
    if (!mDescription.equals(airing.mDescription)) return false;
    if (!mAiringInfo.equals(airing.mAiringInfo)) return false;
    if (!mScheduleInfo.equals(airing.mScheduleInfo)) return false;
    return mQualifiers.equals(airing.mQualifiers);
  }

  @Override
  public int hashCode() {
    int result = mPath.hashCode();
    result = 31 * result + mShowPath.hashCode();
    result = 31 * result + mTitle.hashCode();
    result = 31 * result + mDescription.hashCode();
    result = 31 * result + mAiringInfo.hashCode();
    result = 31 * result + mScheduleInfo.hashCode();
    result = 31 * result + mQualifiers.hashCode();
    return result;
  }
}
