/*
 * Models a channel parsed from server JSON: its call sign, number, network, picture format and
 * where the signal comes from. Instances are built only by the nested Deserializer, which reads
 * every field from one JSON object. It delegates the number, network, resolution and source fields
 * to APIParser and turns the optional source string into a Source through Source.fromJson. Any
 * failure while reading is rethrown as JsonParseException, so callers see a single exception type.
 * Equality and hashing cover all seven fields.
 */
package com.raltania.tablo.model.objects.shared;

import com.google.common.base.Optional;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.tablo.model.api.APIParser;

import java.lang.reflect.Type;

public final class Channel {

  /**
   * Used both when the source field is absent and when its string is not recognised.
   */
  private static final Source DEFAULT_CHANNEL_SOURCE = Source.OVER_THE_AIR_ATSC1;

  /**
   * The source of the channel.
   */
  public enum Source {

    OVER_THE_AIR_ATSC1,

    OVER_THE_AIR_ATSC3,

    NETWORK,

    LOCAST;

    /**
     * Unknown source strings fall back to the default channel source.
     */
    public static Source fromJson(final String fJson) {
      // Matching is exact and case-sensitive, so "OTA" or "cable" return the default. A null
      // argument would make the switch throw; the deserializer calls this only with a present
      // value.
      switch (fJson) {
      case "ota":
        return OVER_THE_AIR_ATSC1;
      case "atsc3":
        return OVER_THE_AIR_ATSC3;
      case "network":
        return NETWORK;
      case "locast":
        return LOCAST;
      default:
        return DEFAULT_CHANNEL_SOURCE;
      }
    }
  }

  /**
   * The callsign of the channel.
   */
  private final String mCallSign;

  private final ChannelNumber mNumber;

  /**
   * The major channel number.
   */
  private final int mMajor;

  /**
   * The minor channel number.
   */
  private final int mMinor;

  /**
   * The network associated with the channel, if present.
   */
  private final Optional<String> mNetwork;
  /**
   * Filled from the JSON "resolution" member and exposed through getFormat.
   */
  private final DisplayFormat mDisplayFormat;

  /**
   * The source type of the channel.
   */
  private final Source mSource;

  private Channel(
                 final String fCallSign,
                 final ChannelNumber fNumber,
                 final int fMajor,
                 final int fMinor,
                 final Optional<String> fNetwork,
                 final DisplayFormat fDisplayFormat,
                 final Source fSource
                 ) {
    mNumber = fNumber;
    mCallSign = fCallSign;
    mMajor = fMajor;
    mMinor = fMinor;
    mNetwork = fNetwork;
    mDisplayFormat = fDisplayFormat;
    mSource = fSource;
  }

  public String getCallSign() {
    return mCallSign;
  }

  public ChannelNumber getNumber() {
    return mNumber;
  }

  public int getMajor() {
    return mMajor;
  }

  public int getMinor() {
    return mMinor;
  }

  public Optional<String> getNetwork() {
    return mNetwork;
  }

  public DisplayFormat getFormat() {
    return mDisplayFormat;
  }

  public Source getSource() {
    return mSource;
  }

  @Override
  public boolean equals(final Object fOther) {
    if (this == fOther) {
      return true;
    } else if (fOther == null || getClass() != fOther.getClass()) {
      return false;
    }

    final Channel other = (Channel) fOther;

    return mMajor == other.mMajor
        && mMinor == other.mMinor
        && mNumber.equals(other.mNumber)
        && mCallSign.equals(other.mCallSign)
        && mNetwork.equals(other.mNetwork)
        && mDisplayFormat == other.mDisplayFormat
        && mSource == other.mSource;
  }

  @Override
  public int hashCode() {
    // Combines the same seven fields as equals with the multiply-by-31 scheme, so equal channels
    // hash equally.
    int result = mNumber.hashCode();
    result = 31 * result + mCallSign.hashCode();
    result = 31 * result + mMajor;
    result = 31 * result + mMinor;
    result = 31 * result + mNetwork.hashCode();
    result = 31 * result + mDisplayFormat.hashCode();
    result = 31 * result + mSource.hashCode();
    return result;
  }

  @Override
  public String toString() {
    final String network = this.mNetwork.isPresent() ? this.mNetwork.get() + ", " : "";
    return "Channel(" + mNumber + ", " + network + ", " + mDisplayFormat + ")";
  }

  public static final class Deserializer implements JsonDeserializer<Channel> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public Channel deserialize(
                              final JsonElement fElement,
                              final Type fType,
                              final JsonDeserializationContext fContext
                              ) throws JsonParseException {

      try {

        JsonObject object = fElement.getAsJsonObject();

        // The whole channel object, not a nested member, is passed as the number's source.
        // ChannelNumber.Deserializer reads the same "major" and "minor" keys that are read again
        // below.
        ChannelNumber number = APIParser.deserializeV1(fContext,
                                                       object,
                                                       ChannelNumber.class);

        // A missing key makes JsonObject.get return null and the following call throw; the catch
        // below turns that into JsonParseException.
        String callSign = object.get("call_sign").getAsString();
        int major = object.get("major").getAsInt();
        int minor = object.get("minor").getAsInt();
        Optional<String> network = APIParser.deserializeOptional(fContext,
                                                                 object.get("network"),
                                                                 String.class);
        DisplayFormat displayFormat = APIParser.deserializeV1(fContext,
                                                              object.get("resolution"),
                                                              DisplayFormat.class);
        Optional<String> sourceStr = APIParser.deserializeOptional(fContext,
                                                                   object.get("source"),
                                                                   String.class);

        // An absent source falls back to OVER_THE_AIR_ATSC1, the same default fromJson returns for
        // an unknown string such as "cable".
        final Source source = sourceStr.isPresent()
                              ? Source.fromJson(sourceStr.get())
                              : DEFAULT_CHANNEL_SOURCE;

        return new Channel(callSign,
                           number,
                           major,
                           minor,
                           network,
                           displayFormat,
                           source);

      } catch (final Exception e) {
        // Catching Exception wraps runtime failures such as NullPointerException or
        // NumberFormatException, as well as errors from nested deserializers, so callers handle
        // one type.
        throw new JsonParseException(e);
      }
    }

  }
}
