/*
 * Immutable guide entry for a sport, built from JSON whose "sport" child holds the title and
 * images while the root holds paths, airing counts, both schedule forms and keep settings. The
 * nested Deserializer reads those two levels and hands every value to the private constructor, so
 * deserialization is the only way shown to build one. Scheduling is held twice: as a deprecated
 * flat rule and as a ShowScheduleInfo whose own rule is a separate enum. hasScheduleRule consults
 * both. Accessors return the stored values as they are.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.common.KeepConfig;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.shared.ImageInfo;
import com.raltania.tablo.model.objects.types.GuideShowType;
import com.raltania.tablo.model.objects.types.SportType;

import java.lang.reflect.Type;

/**
 * Needed because the fields, an accessor and the deserializer all use the deprecated nested
 * ScheduleRule enum.
 */
@SuppressWarnings("deprecation")
public final class GuideSport implements GuideShowType, SportType {

  private final ObjectPath mPath;
  /**
   * Present or absent, this value takes part in equals and hashCode like every other field.
   */
  private final Optional<ObjectPath> mRecordingPath;
  private final String mTitle;
  private final Optional<ImageInfo> mBackgroundImage;
  private final Optional<ImageInfo> mCoverImage;
  /**
   * Read from the "thumbnail_image" key and exposed twice, through getThumbnailImage and
   * getThumbnailInfo, which return the same instance.
   */
  private final Optional<ImageInfo> mThumbnailInfo;
  private final GuideAiringCounts mShowCounts;
  /**
   * Legacy rule read from the root "schedule_rule" key. It is kept alongside mScheduleInfo, and
   * both are compared in equals and checked in hasScheduleRule.
   */
  @Deprecated
  private final ScheduleRule mScheduleRule;
  /**
   * Current schedule data from the root "schedule" object. Its rule is a
   * ShowScheduleInfo.ScheduleRule, a different enum from the nested one, so the two rules are
   * never compared to each other directly.
   */
  private final ShowScheduleInfo mScheduleInfo;
  private final KeepConfig mKeepConfig;

  /***************
   * Constructor *
   ***************/

  private GuideSport(ObjectPath objectPath, Optional<ObjectPath> recordingPath,
                     String title,
                     Optional<ImageInfo> backgroundImage, Optional<ImageInfo> coverImage,
                     Optional<ImageInfo> thumbnailInfo, GuideAiringCounts airingCounts,
                     ScheduleRule scheduleRule,
                     ShowScheduleInfo scheduleInfo, KeepConfig keepConfig) {
    // Arguments are stored as given with no checks. Each must be non-null because equals and
    // hashCode call a method on every field.
    this.mPath = objectPath;
    this.mRecordingPath = recordingPath;
    this.mTitle = title;
    this.mBackgroundImage = backgroundImage;
    this.mCoverImage = coverImage;
    this.mThumbnailInfo = thumbnailInfo;
    this.mShowCounts = airingCounts;
    this.mScheduleRule = scheduleRule;
    this.mScheduleInfo = scheduleInfo;
    this.mKeepConfig = keepConfig;
  }

  @Override
  public ObjectPath getPath() {
    return mPath;
  }

  @Override
  public Optional<ObjectPath> getRecordingPath() {
    return mRecordingPath;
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
    return mThumbnailInfo;
  }

  /**
   * Returns the same field as getThumbnailImage but is not an interface override.
   */
  public Optional<ImageInfo> getThumbnailInfo() {
    return mThumbnailInfo;
  }

  @Override
  public GuideAiringCounts getShowCounts() {
    return mShowCounts;
  }

  public ScheduleRule getScheduleRule() {
    return mScheduleRule;
  }

  public ShowScheduleInfo getScheduleInfo() {
    return mScheduleInfo;
  }

  @Override
  public KeepConfig getKeepConfig() {
    return mKeepConfig;
  }

  /***********
   * Methods *
   ***********/

  @Override
  public boolean hasScheduleRule() {
    // True when either rule asks for recordings. For example, a schedule rule of NONE with a
    // legacy rule of ALL gives false || true = true; only NONE in both places gives false.
    return this.mScheduleInfo.getScheduleRule() != ShowScheduleInfo.ScheduleRule.NONE
           || this.mScheduleRule != ScheduleRule.NONE;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison limits equality to other GuideSport instances; the class is final,
    // so no subclass case arises.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GuideSport sport = (GuideSport) o;
    if (!mPath.equals(sport.mPath)) {
      return false;
    }
    if (!mTitle.equals(sport.mTitle)) {
      return false;
    }
    if (!mBackgroundImage.equals(sport.mBackgroundImage)) {
      return false;
    }
    if (!mCoverImage.equals(sport.mCoverImage)) {
      return false;
    }
    if (!mThumbnailInfo.equals(sport.mThumbnailInfo)) {
      return false;
    }
    if (!mRecordingPath.equals(sport.mRecordingPath)) {
      return false;
    }
    if (!mShowCounts.equals(sport.mShowCounts)) {
      return false;
    }
    // Enum constants are singletons, so an identity comparison is exact here.
    if (mScheduleRule != sport.mScheduleRule) {
      return false;
    }
    if (!mScheduleInfo.equals(sport.mScheduleInfo)) {
      return false;
    }
    return mKeepConfig.equals(sport.mKeepConfig);
  }

  @Override
  public int hashCode() {
    // A 31-multiplier fold over the same ten fields that equals compares, so equal objects hash
    // alike. Int overflow just wraps, which does no harm to a hash.
    int result = mPath.hashCode();
    result = result * 31 + mTitle.hashCode();
    result = result * 31 + mBackgroundImage.hashCode();
    result = result * 31 + mCoverImage.hashCode();
    result = result * 31 + mThumbnailInfo.hashCode();
    result = result * 31 + mRecordingPath.hashCode();
    result = result * 31 + mShowCounts.hashCode();
    result = result * 31 + mScheduleRule.hashCode();
    result = result * 31 + mScheduleInfo.hashCode();
    result = result * 31 + mKeepConfig.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Shows only the path and the title, e.g. GuideSport(<path>, "Title"); the other fields are
    // left out.
    return "GuideSport(" + mPath + ", \"" + mTitle + "\")";
  }

  /**********
   * Enums *
   *********/

  @Deprecated
  public enum ScheduleRule {
    @SerializedName("none") NONE,
    @SerializedName("all") ALL,
    @SerializedName("new") NEW;

    /**
     * Returns the same strings as the SerializedName annotations above, so a value maps back to
     * the JSON text it was read from.
     */
    public String getRawValue() {
      switch (this) {
        case NONE:
          return "none";
        case ALL:
          return "all";
        case NEW:
          return "new";
        default:
          // Unreachable for the three declared constants; it only gives the compiler a return or
          // throw on every path.
          throw new IllegalStateException("Unknown GuideSport.ScheduleRule: " + this);
      }
    }
  }

  /*****************
   * Deserializers *
   *****************/

  public final static class Deserializer implements JsonDeserializer<GuideSport> {

    /*************
     * Constants *
     *************/

    public static final Deserializer INSTANCE = new Deserializer();

    /*****************
     * Deserializers *
     *****************/

    @Override
    public GuideSport deserialize(JsonElement jsonElement, Type type,
                                  JsonDeserializationContext context)
        throws JsonParseException {

      // Gson throws IllegalStateException here when the element is not a JSON object.
      JsonObject rootObject = jsonElement.getAsJsonObject();
      // Title and image keys live inside the nested "sport" object. If that key is missing, get
      // returns null and this line throws NullPointerException before any field is read.
      JsonObject showObject = rootObject.get("sport").getAsJsonObject();

      // Paths, counts, both rules, the schedule and keep settings are read from the root object,
      // not from "sport".
      final ObjectPath objectPath = APIParser.deserializeV1(context,
                                                            rootObject.get("path"),
                                                            ObjectPath.class);
      // Read as Optional, so a sport with no recordings path still parses.
      final Optional<ObjectPath> recordingPath = APIParser
          .deserializeOptional(context, rootObject.get("recordings_path"),
                               ObjectPath.class);

      final String title = APIParser.deserializeV1(context, showObject.get("title"), String.class);
      final Optional<ImageInfo> backgroundImage = APIParser.deserializeOptional(context, showObject.get(
          "background_image"), ImageInfo.class);
      final Optional<ImageInfo> coverImage = APIParser.deserializeOptional(context, showObject.get(
          "cover_image"), ImageInfo.class);
      final Optional<ImageInfo> thumbnailImage = APIParser
          .deserializeOptional(context, showObject.get("thumbnail_image"),
                               ImageInfo.class);

      final GuideAiringCounts counts = APIParser
          .deserializeV1(context, rootObject.get("show_counts"),
                         GuideAiringCounts.class);
      // Legacy flat rule; the newer rule arrives inside the "schedule" object read next.
      final ScheduleRule rule = APIParser.deserializeV1(context, rootObject.get("schedule_rule"),
                                                        ScheduleRule.class);
      final ShowScheduleInfo scheduleInfo = APIParser.deserializeV1(context, rootObject.get(
          "schedule"), ShowScheduleInfo.class);
      final KeepConfig keepConfig = APIParser.deserializeV1(context, rootObject.get("keep"),
                                                            KeepConfig.class);

      // The thumbnail value lands in mThumbnailInfo through the constructor's thumbnailInfo
      // parameter.
      return new GuideSport(objectPath, recordingPath, title, backgroundImage, coverImage,
                            thumbnailImage, counts, rule, scheduleInfo, keepConfig);

    }
  }
}
