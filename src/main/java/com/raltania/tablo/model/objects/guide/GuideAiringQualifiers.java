/*
 * Stores an airing's qualifiers, such as new, live or premiere, as bit flags in one mutable int.
 * The Deserializer turns a JSON array of qualifier strings into flags by mapping each string to a
 * single-flag instance and OR-ing them together. contains, insert and insertAll test and add flags
 * on that same raw value.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class GuideAiringQualifiers {
  /**
   * Unknown strings throw IllegalArgumentException, which aborts deserializing the whole array
   * rather than skipping the one value.
   */
  private static GuideAiringQualifiers fromKey(String key) {
    switch (key) {
      case "new":
        return new GuideAiringQualifiers(NEW);
      case "live":
        return new GuideAiringQualifiers(LIVE);
      case "primetime":
        return new GuideAiringQualifiers(PRIMETIME);
      case "cc":
        return new GuideAiringQualifiers(CLOSED_CAPTIONS);
      case "replay":
        return new GuideAiringQualifiers(REPLAY);
      case "premiere":
        return new GuideAiringQualifiers(PREMIERE);
      case "series_premiere":
        return new GuideAiringQualifiers(SERIES_PREMIERE);
      case "season_premiere":
        return new GuideAiringQualifiers(SEASON_PREMIERE);
      case "series_finale":
        return new GuideAiringQualifiers(SERIES_FINALE);
      case "season_finale":
        return new GuideAiringQualifiers(SEASON_FINALE);
      default:
        throw new IllegalArgumentException("Unknown qualifier: '" + key + "'");
    }
  }

  public static final class Deserializer implements JsonDeserializer<GuideAiringQualifiers> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public GuideAiringQualifiers deserialize(
        JsonElement json,
        Type type,
        JsonDeserializationContext context) throws JsonParseException {
      final JsonArray values = json.getAsJsonArray();
      GuideAiringQualifiers deserialized = new GuideAiringQualifiers();
      // OR is idempotent, so a repeated string such as "live" twice leaves the value unchanged.
      // For example, ["new", "cc"] yields 1 | 8 = 9, and an empty array yields 0.
      for (JsonElement value : values) {
        final GuideAiringQualifiers qualifier = GuideAiringQualifiers.fromKey(value.getAsString());
        deserialized.insertAll(qualifier);
      }
      return deserialized;
    }
  }

  /**
   * Each constant is a distinct single bit with values from 1 to 512, so any combination fits in
   * the low ten bits and each flag can be tested on its own.
   */
  public static final int NEW = 1 << 0;
  public static final int LIVE = 1 << 1;
  public static final int PRIMETIME = 1 << 2;
  public static final int CLOSED_CAPTIONS = 1 << 3;
  public static final int REPLAY = 1 << 4;
  public static final int PREMIERE = 1 << 5;
  public static final int SERIES_PREMIERE = 1 << 6;
  public static final int SEASON_PREMIERE = 1 << 7;
  public static final int SERIES_FINALE = 1 << 8;
  public static final int SEASON_FINALE = 1 << 9;

  /**
   * Not final, because insert and insertAll change it in place, so every holder of a shared
   * instance sees the change.
   */
  private int mRawValue;

  public GuideAiringQualifiers() {
    this(0);
  }

  public GuideAiringQualifiers(int rawValue) {
    mRawValue = rawValue;
  }

  public boolean contains(int mask) {
    // True if any bit of the mask is set. With only LIVE stored, contains(NEW | LIVE) is true and
    // contains(NEW) is false.
    return (mRawValue & mask) != 0;
  }

  public void insert(int mask) {
    mRawValue = mRawValue | mask;
  }

  public void insertAll(GuideAiringQualifiers other) {
    mRawValue = mRawValue | other.mRawValue;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof GuideAiringQualifiers)) return false;
    GuideAiringQualifiers otherQualifiers = (GuideAiringQualifiers) obj;
    return mRawValue == otherQualifiers.mRawValue;
  }

  @Override
  public int hashCode() {
    // The hash is the mutable raw value. Changing flags after an instance, or a GuideAiring
    // holding it, has been put in a hash set or used as a map key breaks lookup.
    return mRawValue;
  }
}
