/*
 * Represents a channel number as a major and minor pair that sorts numerically, major first.
 * Instances come from the nested Deserializer, which reads the "major" and "minor" keys of a JSON
 * object, or from createForTest. Equality, hashing and ordering all use the two integers, and
 * toString prints them as major-minor, for example 7-2.
 */
package com.raltania.tablo.model.objects.shared;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.raltania.common.utils.HashUtil;

import java.lang.reflect.Type;

public class ChannelNumber implements Comparable<ChannelNumber> {

  private final int mMajor;
  private final int mMinor;

  private ChannelNumber(final int fMajor, final int fMinor) {
    mMajor = fMajor;
    mMinor = fMinor;
  }

  public int getMajor() {
    return mMajor;
  }

  public int getMinor() {
    return mMinor;
  }

  @Override
  public int hashCode() {
    return HashUtil.combine(mMajor, mMinor);
  }

  public static final class Deserializer implements JsonDeserializer<ChannelNumber> {

    @Override
    public ChannelNumber deserialize(
                                    final JsonElement fElement,
                                    final Type fType,
                                    final JsonDeserializationContext fContext
                                    ) throws JsonParseException {

      JsonObject object = fElement.getAsJsonObject();
      // A missing key makes get return null and getAsInt throw; nothing here wraps that failure.
      int major = object.get("major").getAsInt();
      int minor = object.get("minor").getAsInt();

      return new ChannelNumber(major, minor);
    }

    public static final Deserializer INSTANCE = new Deserializer();

  }

  @Override
  public boolean equals(final Object fOther) {
    // instanceof also rejects null, so equals(null) returns false.
    if (!(fOther instanceof ChannelNumber)) {
      return false;
    }

    final ChannelNumber other = (ChannelNumber) fOther;
    return this.mMajor == other.getMajor() && this.mMinor == other.getMinor();
  }

  @Override
  public String toString() {
    return this.mMajor + "-" + this.mMinor;
  }

  @Override
  public int compareTo(final ChannelNumber fChannelNumber) {
    // Delegates to the shared COMPARATOR so that natural ordering and explicit sorting agree.
    return COMPARATOR.compare(this, fChannelNumber);
  }

  public static ChannelNumber createForTest(final int fMajor, final int fMinor) {
    return new ChannelNumber(fMajor, fMinor);
  }

  public static final Comparator COMPARATOR = new Comparator();

  public static final class Comparator implements java.util.Comparator<ChannelNumber> {
    @Override
    public int compare(ChannelNumber fNumber1, ChannelNumber fNumber2) {
      int majorNumber1 = fNumber1.getMajor();
      int majorNumber2 = fNumber2.getMajor();

      int minorNumber1 = fNumber1.getMinor();
      int minorNumber2 = fNumber2.getMinor();

      // Uses > rather than subtraction, so extreme values such as Integer.MIN_VALUE cannot
      // overflow and flip the sign. For example, 4-9 against 5-1 returns -1 on the majors alone,
      // while 5-1 against 5-2 falls through to the minors and also returns -1.
      if (majorNumber1 != majorNumber2) {
        return majorNumber1 > majorNumber2 ? 1 : -1;
      }

      if (minorNumber1 != minorNumber2) {
        return minorNumber1 > minorNumber2 ? 1 : -1;
      }

      return 0;
    }
  }
}
