/*
 * Lists the three states a tuner device reports, each tied to its lowercase JSON string; valueFor
 * scans the constants in order and returns null for null or unmatched input.
 */
package com.raltania.tablo.model.objects.tunerdevice;

public enum TunerDeviceState
{
  ONLINE("online"),

  PENDING("pending"),

  UNSUPPORTED("unsupported");

  private String mTunerDeviceStateString;

  TunerDeviceState(String tunerDeviceStateString)
  {
    mTunerDeviceStateString = tunerDeviceStateString;
  }

  /**
   * Overloads, not overrides, Object.equals: "pending" is true only for PENDING, and null or
   * unknown strings give false.
   */
  public boolean equals(String value)
  {
    return this == valueFor(value);
  }

  public static TunerDeviceState valueFor(String value)
  {
    if (value == null)
    {
      return null;
    }
    for (TunerDeviceState type : TunerDeviceState.values())
    {
      if (value.equals(type.mTunerDeviceStateString))
      {
        return type;
      }
    }
    return null;
  }
}
