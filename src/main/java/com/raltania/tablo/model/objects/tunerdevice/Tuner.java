/*
 * Immutable snapshot of one tuner: whether it is in use, whether a user may preempt it, and four
 * optional paths to the recording and channels tied to it. A Tuner can only be built by the nested
 * Deserializer, which reads one JSON object through APIParser and passes the values to the private
 * constructor. equals and hashCode cover the same six fields, so Tuner instances can serve as set
 * members or map keys.
 */
package com.raltania.tablo.model.objects.tunerdevice;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Represents a tuner.
 */
public class Tuner
{
  /**
   * Read from the "in_use" key; hashed as 1 or 0.
   */
  private final boolean mInUse;

  private final boolean mUserPreemptable;

  /**
   * Read through APIParser.deserializeOptional, so a tuner with no recording holds an Optional
   * rather than null; Optional.equals treats two absent values as equal.
   */
  private final Optional<ObjectPath> mRecordingPath;

  private final Optional<ObjectPath> mGuideChannelPath;

  private final Optional<ObjectPath> mDiscoveredChannelPath;

  private final Optional<ObjectPath> mPhysicalChannelPath;

  /**
   * Private, so Deserializer is the only caller; arguments are stored exactly as given, with no
   * null checks.
   */
  private Tuner(
    boolean inUse,
    boolean userPreemptable,
    Optional<ObjectPath> recordingPath,
    Optional<ObjectPath> guideChannelPath,
    Optional<ObjectPath> discoveredChannelPath,
    Optional<ObjectPath> physicalChannelPath)

  {
    mInUse = inUse;
    mUserPreemptable = userPreemptable;
    mRecordingPath = recordingPath;
    mGuideChannelPath = guideChannelPath;
    mDiscoveredChannelPath = discoveredChannelPath;
    mPhysicalChannelPath = physicalChannelPath;
  }

  /**
   * Requires the exact same runtime class, then compares the two flags before the Optional fields.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    Tuner tuner = (Tuner) o;

    if (mInUse != tuner.mInUse)
    {
      return false;
    }
    if (mUserPreemptable != tuner.mUserPreemptable)
    {
      return false;
    }
    if (!mRecordingPath.equals(tuner.mRecordingPath))
    {
      return false;
    }
    if (!mGuideChannelPath.equals(tuner.mGuideChannelPath))
    {
      return false;
    }
    if (!mDiscoveredChannelPath.equals(tuner.mDiscoveredChannelPath))
    {
      return false;
    }

    return mPhysicalChannelPath.equals(tuner.mPhysicalChannelPath);
  }

  /**
   * Booleans become 1 or 0 before HashUtil.combine; the fields match those in equals, so equal
   * tuners get equal hashes.
   */
  @Override
  public int hashCode()
  {
    return HashUtil.combine(
      mInUse ? 1 : 0,
      mUserPreemptable ? 1 : 0,
      mRecordingPath.hashCode(),
      mGuideChannelPath.hashCode(),
      mDiscoveredChannelPath.hashCode(),
      mPhysicalChannelPath.hashCode());
  }

  /**
   * Maps one JSON object to a Tuner; getAsJsonObject throws IllegalStateException if the element
   * is not an object.
   */
  public static final class Deserializer implements JsonDeserializer<Tuner>
  {
    @Override
    public Tuner deserialize(
      JsonElement json,
      Type typeOfT,
      JsonDeserializationContext context) throws JsonParseException
    {

      JsonObject jsonObject = json.getAsJsonObject();

      @SuppressWarnings("unused")
      ObjectPath path = APIParser.deserializeV1(context, jsonObject.get("path"), ObjectPath.class);

      // If deserializeV1 yields null for this key, booleanValue throws NullPointerException, so
      // this key and "user_preemptable" must hold a boolean.
      boolean inUse = APIParser.deserializeV1(context, jsonObject.get("in_use"), Boolean.class).booleanValue();

      boolean userPreemptable = APIParser.deserializeV1(context, jsonObject.get("user_preemptable"), Boolean.class).booleanValue();

      // These four keys may be absent or empty and still produce a Tuner, with Optional standing
      // in for the missing value.
      Optional<ObjectPath> recordingPath = APIParser.deserializeOptional(context, jsonObject.get("recording_path"), ObjectPath.class);

      Optional<ObjectPath> guideChannelPath = APIParser.deserializeOptional(context, jsonObject.get("guide_channel_path"), ObjectPath.class);

      Optional<ObjectPath> discoveredChannelPath = APIParser.deserializeOptional(context, jsonObject.get("discovered_channel_path"), ObjectPath.class);

      Optional<ObjectPath> physicalChannelPath = APIParser.deserializeOptional(context, jsonObject.get("physical_channel_path"), ObjectPath.class);

      @SuppressWarnings("unused")
      List<Tuner> tuners = APIParser.deserializeV1(context, jsonObject.get("tuners"), new TypeToken<List<Tuner>>()
      {
      }.getType());

      // The argument order must match the constructor's: two booleans, then recording, guide,
      // discovered and physical channel paths.
      return new Tuner(
          inUse,
          userPreemptable,
          recordingPath,
          guideChannelPath,
          discoveredChannelPath,
          physicalChannelPath);
    }
  }
}
