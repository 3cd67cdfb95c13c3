/*
 * Lists the two tuner device kinds, each tied to its JSON string; valueFor returns the matching
 * constant, or null for null or unknown input.
 */
package com.raltania.tablo.model.objects.tunerdevice;

public enum TunerDeviceType
{
  INTERNAL("internal"),

  EXTERNAL("external");

  private String mTunerdeviceTypeString;

  TunerDeviceType(String tunerdeviceTypeString)
  {
    mTunerdeviceTypeString = tunerdeviceTypeString;
  }

  /**
   * Overloads Object.equals; for example, INTERNAL.equals("internal") is true, while an
   * unrecognized string is false.
   */
  public boolean equals(String value)
  {
    return this == valueFor(value);
  }

  public static TunerDeviceType valueFor(String value)
  {
    if (value == null)
    {
      return null;
    }
    for (TunerDeviceType type : TunerDeviceType.values())
    {
      if (value.equals(type.mTunerdeviceTypeString))
      {
        return type;
      }
    }
    return null;
  }
}
