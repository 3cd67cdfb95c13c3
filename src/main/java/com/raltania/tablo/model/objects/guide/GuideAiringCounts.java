/*
 * Holds three totals parsed from a JSON object (all airings, scheduled ones and conflicted ones)
 * with value equality over all three.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;

import java.lang.reflect.Type;

public class GuideAiringCounts {
  public static final class Deserializer implements JsonDeserializer<GuideAiringCounts> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public GuideAiringCounts deserialize(
        JsonElement json,
        Type type,
        JsonDeserializationContext context) throws JsonParseException {
      final JsonObject object = json.getAsJsonObject();
      // Each key is required. Gson's JsonObject.get returns null for a missing key, so getAsInt
      // then throws NullPointerException, and a non-numeric value also throws.
      final int airings = object.get("airing_count").getAsInt();
      final int scheduled = object.get("scheduled_count").getAsInt();
      final int conflicted = object.get("conflicted_count").getAsInt();
      return new GuideAiringCounts(airings, scheduled, conflicted);
    }
  }

  private final int mAirings;
  private final int mScheduled;
  private final int mConflicted;

  private GuideAiringCounts(int mAirings, int mScheduled, int mConflicted) {
    this.mAirings = mAirings;
    this.mScheduled = mScheduled;
    this.mConflicted = mConflicted;
  }

  public int getAirings() {
    return mAirings;
  }

  public int getScheduled() {
    return mScheduled;
  }

  public int getConflicted() {
    return mConflicted;
  }

  @Override
  public String toString() {
    return "GuideAiringCounts(" +
        mAirings + " airings, " +
        mScheduled + " scheduled, " +
        mConflicted + " conflicted" +
        ')';
  }

  @Override
  public int hashCode() {
    // Uses the same three fields that equals compares.
    return HashUtil.combine(mAirings, mScheduled, mConflicted);
  }

  @Override
  public boolean equals(Object obj) {
    // instanceof also rejects null, so equals(null) returns false.
    if (!(obj instanceof GuideAiringCounts)) return false;
    GuideAiringCounts other = (GuideAiringCounts) obj;
    return mAirings == other.mAirings &&
        mScheduled == other.mScheduled &&
        mConflicted == other.mConflicted;
  }
}
