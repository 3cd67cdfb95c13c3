/*
 * Immutable tuner device holding its object path, name, type, state and list of tuners. The nested
 * Deserializer reads these from one JSON object: name as a raw string, type and state as strings
 * mapped through the enums' valueFor, and path and tuners through APIParser. equals and hashCode
 * cover all five fields.
 */
package com.raltania.tablo.model.objects.tunerdevice;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.types.ObjectType;

import java.lang.reflect.Type;
import java.util.List;

public class TunerDevice implements ObjectType
{
  private final ObjectPath mPath;

  private final String mName;

  /**
   * Null when the JSON "type" string matches neither TunerDeviceType constant, because valueFor
   * returns null.
   */
  private final TunerDeviceType mType;

  /**
   * Likewise null for a "state" string outside online, pending or unsupported.
   */
  private final TunerDeviceState mState;

  private final List<Tuner> mTuners;

  private TunerDevice(
    ObjectPath path,
    String name,
    TunerDeviceType type,
    TunerDeviceState state,
    List<Tuner> tuners)
  {
    mPath = path;
    mName = name;
    mType = type;
    mState = state;
    mTuners = tuners;
  }

  @Override
  public ObjectPath getPath()
  {
    return mPath;
  }

  public String getName()
  {
    return mName;
  }

  public TunerDeviceType getType()
  {
    return mType;
  }

  public TunerDeviceState getState()
  {
    return mState;
  }

  public List<Tuner> getTuners()
  {
    // Returns the stored list itself, so changes made through it also change equals and hashCode
    // results.
    return mTuners;
  }

  /**
   * Combines the hashes of the same five fields that equals compares.
   */
  @Override
  public int hashCode()
  {
    return HashUtil.combine(
      mPath.hashCode(),
      mName.hashCode(),
      mType.hashCode(),
      mState.hashCode(),
      mTuners.hashCode());
  }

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

    TunerDevice that = (TunerDevice) o;

    if (!mPath.equals(that.mPath))
    {
      return false;
    }
    if (!mName.equals(that.mName))
    {
      return false;
    }
    // Enum constants are singletons, so an identity comparison is enough here.
    if (mType != that.mType)
    {
      return false;
    }
    if (mState != that.mState)
    {
      return false;
    }

    return mTuners.equals(that.mTuners);
  }

  public static final class Deserializer implements JsonDeserializer<TunerDevice>
  {
    /**
     * Holds no state, so this one instance can be reused for every call.
     */
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public TunerDevice deserialize(JsonElement json, Type typeOfT,
      JsonDeserializationContext context) throws JsonParseException
    {

      JsonObject jsonObject = json.getAsJsonObject();

      ObjectPath path = APIParser.deserializeV1(context, jsonObject.get("path"), ObjectPath.class);

      // JsonObject.get returns null for a missing key, so a device without "name" fails here with
      // NullPointerException.
      String name = jsonObject.get("name").getAsString();

      TunerDeviceType type = TunerDeviceType.valueFor(jsonObject.get("type").getAsString());

      TunerDeviceState state = TunerDeviceState.valueFor(jsonObject.get("state").getAsString());

      // The anonymous TypeToken subclass keeps the List<Tuner> element type, which List.class
      // alone would lose.
      List<Tuner> tuners = APIParser.deserializeV1(context, jsonObject.get("tuners"), new TypeToken<List<Tuner>>()
      {
      }.getType());

      return new TunerDevice(path, name, type, state, tuners);
    }
  }
}
