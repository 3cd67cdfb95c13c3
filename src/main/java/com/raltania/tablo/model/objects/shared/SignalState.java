package com.raltania.tablo.model.objects.shared;

/**
 * Signal state as reported by the server.
 *
 * Note: Do not use {@link #toString} as serialization data; the enum names do not match their
 * serialized strings.  Use equals or {@link #valueFor} instead.
 */
public enum SignalState {
  NONE("none"),
  BUSY("busy"),
  PENDING("pending"),
  WEAK("weak"),
  FAIR("fair"),
  GOOD("good");

  /**
   * The serialized form, which is lowercase while the constant names are uppercase.
   */
  private String mSignalStateString;

  SignalState(final String fSignalStateString) {
    mSignalStateString = fSignalStateString;
  }

  /**
   * Checks for equality with the passed string.
   * Ex: SignalState.GOOD.equals("good") returns true.
   */
  public boolean equals(final String fSignalStateString) {
    return valueFor(fSignalStateString) == this;
  }

  /**
   * Equivalent of the valueOf method, but for the serialized string values.
   * Ex: {@code SignalState.valueFor("good")} returns {@code SignalState.GOOD}
   *
   * @param fSignalStateString
   *        the serialized signal state string.
   */
  public static SignalState valueFor(final String fSignalStateString) {
    // Null and unrecognized strings both return null, so callers must check for null.
    if (fSignalStateString == null) {
      return null;
    }
    for (final SignalState signalState : SignalState.values()) {
      if (fSignalStateString.equals(signalState.mSignalStateString)) {
        return signalState;
      }
    }
    return null;
  }
}
