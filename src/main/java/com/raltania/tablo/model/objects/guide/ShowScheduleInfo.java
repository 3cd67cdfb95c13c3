/*
 * Immutable grouping of a schedule rule, an optional channel path and a ScheduleOffsets, built
 * either by the create factory or by the nested Deserializer. The rule has its own enum with the
 * JSON strings "none", "all" and "new", parsed through fromJson by a dedicated deserializer. If
 * reading "offsets" fails with an IllegalArgumentException, the deserializer puts in a NONE source
 * with zero offsets so the rest of the schedule still loads.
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

import java.lang.reflect.Type;

/**
 * Captures Schedule Rule, Channel Path, and Custom Offset values.
 */
public final class ShowScheduleInfo {

  /**
   * A separate type from the deprecated GuideSport.ScheduleRule, even though both use the same
   * three strings.
   */
  private final ScheduleRule mScheduleRule;
  private final Optional<ObjectPath> mChannelPath;
  /**
   * Must be non-null, since equals and hashCode dereference it.
   */
  private final ScheduleOffsets mOffsets;

  /***************
   * Constructor *
   ***************/

  public ShowScheduleInfo(ScheduleRule rule, Optional<ObjectPath> channelPath,
                          ScheduleOffsets offsets) {
    this.mScheduleRule = rule;
    this.mChannelPath = channelPath;
    this.mOffsets = offsets;
  }

  public ScheduleRule getScheduleRule() {
    return mScheduleRule;
  }

  public Optional<ObjectPath> getChannelPath() {
    return mChannelPath;
  }

  public ScheduleOffsets getOffsets() {
    return mOffsets;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ShowScheduleInfo info = (ShowScheduleInfo) o;
    // Enum constants are compared by identity.
    if (mScheduleRule != info.mScheduleRule) {
      return false;
    }
    if (!mChannelPath.equals(info.mChannelPath)) {
      return false;
    }
    return mOffsets.equals(info.mOffsets);
  }

  @Override
  public int hashCode() {
    // The same 31-based fold as the other model classes, written inline: (rule × 31 + channel) ×
    // 31 + offsets.
    return (mScheduleRule.hashCode() * 31 + mChannelPath.hashCode()) * 31 + mOffsets.hashCode();
  }

  @Override
  public String toString() {
    // The label reads "ScheduleInfo" and embeds the ScheduleOffsets text for the offsets.
    return "ScheduleInfo(ScheduleRule=" + mScheduleRule + ", Channel=" + mChannelPath + ", Offsets="
           + mOffsets + ")";
  }

  /*************************
   * Creator and Modifiers *
   *************************/

  public static ShowScheduleInfo create(ScheduleRule rule, Optional<ObjectPath> channelPath,
                                        ScheduleOffsets.OffsetSource offsetSource, long startOffset,
                                        long endOffset) {
    // Wraps the loose offset arguments into one ScheduleOffsets. Start and end pass through
    // unconverted, so callers must already supply milliseconds to match what the Deserializer
    // produces.
    return new ShowScheduleInfo(rule, channelPath, new ScheduleOffsets(offsetSource, startOffset, endOffset));
  }

  /*************
   * Subclasses *
   *************/

  public enum ScheduleRule {
    NONE("none"),
    ALL("all"),
    NEW("new");

    private final String mJson;

    /**
     * No null or empty check here, unlike OffsetSource; each constant passes a literal.
     */
    ScheduleRule(String json) { mJson = json; }

    public String toJson() { return mJson; }

    /**
     * A linear scan. Unknown strings, including null or something like "some", throw
     * IndexOutOfBoundsException.
     */
    public static ScheduleRule fromJson(String json) {
      for (ScheduleRule rule : ScheduleRule.values()) {
        if (rule.mJson.equals(json)) return rule;
      }
      throw new IndexOutOfBoundsException("Unable to find ScheduleRule for json: '" + json + "'");
    }

    /*****************
     * Deserializers *
     *****************/

    public final static class Deserializer implements JsonDeserializer<ScheduleRule> {

      /*************
       * Constants *
       *************/

      public static final Deserializer INSTANCE = new Deserializer();

      /*****************
       * Deserializers *
       *****************/

      @Override
      public ScheduleRule deserialize(JsonElement jsonElement, Type type,
                                      JsonDeserializationContext context)
          throws JsonParseException {

        // Maps the element's text through fromJson, so an unknown rule aborts parsing of the
        // enclosing schedule.
        return ScheduleRule.fromJson(jsonElement.getAsString());

      }

    }
  }

  /*****************
   * Deserializers *
   *****************/

  public final static class Deserializer implements JsonDeserializer<ShowScheduleInfo> {

    /*************
     * Constants *
     *************/

    public static final Deserializer INSTANCE = new Deserializer();

    /*****************
     * Deserializers *
     *****************/

    @Override
    public ShowScheduleInfo deserialize(JsonElement jsonElement, Type type,
                                        JsonDeserializationContext context)
        throws JsonParseException {

      JsonObject rootObject = jsonElement.getAsJsonObject();

      // Nothing catches a failure here, so a bad rule aborts the whole ShowScheduleInfo parse.
      final ScheduleRule scheduleRule = APIParser.deserializeV1(context,
                                                                rootObject.get("rule"),
                                                                ScheduleRule.class);

      // Fall back to empty offsets when they can't be parsed
      ScheduleOffsets offsets;
      // Only IllegalArgumentException and its subclasses trigger the fallback; exceptions of any
      // other type propagate out of this method.
      try {
        offsets = APIParser.deserializeV1(context,
                                          rootObject.get("offsets"),
                                          ScheduleOffsets.class);
      } catch (IllegalArgumentException e) {
        // The fallback uses source NONE and 0 ms at both ends, the same value as
        // ShowScheduleInfo.create(rule, channel, NONE, 0, 0) would produce.
        offsets = new ScheduleOffsets(ScheduleOffsets.OffsetSource.NONE, 0L, 0L);
      }

      // Read as Optional, so a schedule with no channel still parses.
      final Optional<ObjectPath> channelPath = APIParser.deserializeOptional(context,
                                                                             rootObject.get("channel_path"),
                                                                             ObjectPath.class);

      // The channel path was read after the offsets but is passed in the constructor's own order:
      // rule, channel, offsets.
      return new ShowScheduleInfo(scheduleRule, channelPath, offsets);

    }
  }
}
