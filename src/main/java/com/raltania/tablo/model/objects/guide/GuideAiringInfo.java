/*
 * Holds the channel, start time and length of one guide airing as read from JSON, and derives the
 * end time once at construction. GuideAiring and BroadcastState read getAirDate and getEndDate for
 * offset dates and on-air state.
 */
package com.raltania.tablo.model.objects.guide;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.client.dates.RestDateTime;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GuideAiringInfo {
  public static final class Deserializer implements JsonDeserializer<GuideAiringInfo> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public GuideAiringInfo deserialize(
        JsonElement json,
        Type type,
        JsonDeserializationContext context) throws JsonParseException {
      final JsonObject object = json.getAsJsonObject();
      final ObjectPath channelPath = APIParser.deserializeV1(context, object.get("channel_path"), ObjectPath.class);
      final RestDateTime datetime = APIParser.deserializeV1(context, object.get("datetime"), RestDateTime.class);
      // Duration is in seconds. The constructor converts it to milliseconds only to compute the
      // end date.
      final int duration = APIParser.deserializeV1(context, object.get("duration"), Integer.class);
      return new GuideAiringInfo(channelPath, datetime, duration);
    }
  }

  private final ObjectPath mChannelPath;
  private final Date mAirDate;
  private final int mDurationSeconds;
  /**
   * Derived rather than parsed: the air date plus the duration. It is left out of equals and
   * hashCode because it follows from two fields that are compared.
   */
  private final Date mEndDate;

  private GuideAiringInfo(
      ObjectPath channelPath,
      RestDateTime airDate,
      int durationSeconds)
  {
    mChannelPath = channelPath;
    mAirDate = airDate.getDate();
    mDurationSeconds = durationSeconds;
    // toMillis widens the int seconds to long, so even the largest int duration does not overflow.
    // For example, 1800 seconds adds 1,800,000 ms, ending 30 minutes after the air date.
    mEndDate = new Date(mAirDate.getTime() + TimeUnit.SECONDS.toMillis(mDurationSeconds));
  }

  public ObjectPath getChannelPath() {
    return mChannelPath;
  }

  public int getDurationSeconds() {
    return mDurationSeconds;
  }

  public long getDurationMillis() {
    // Recomputed from the seconds value on each call rather than stored.
    return TimeUnit.SECONDS.toMillis(mDurationSeconds);
  }

  public Date getAirDate() {
    return mAirDate;
  }

  public Date getEndDate() {
    return mEndDate;
  }

  @Override
  public String toString() {
    return "GuideAiringInfo("
        + mAirDate
        + ", " + mDurationSeconds + " secs, "
        + mChannelPath;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof GuideAiringInfo)) return false;
    GuideAiringInfo other = (GuideAiringInfo) obj;
    return mChannelPath.equals(other.mChannelPath) &&
        mAirDate.equals(other.mAirDate) &&
        mDurationSeconds == other.mDurationSeconds;
  }

  @Override
  public int hashCode() {
    int result = mChannelPath.hashCode();
    result = 31 * result + mAirDate.hashCode();
    result = 31 * result + mDurationSeconds;
    return result;
  }
}
