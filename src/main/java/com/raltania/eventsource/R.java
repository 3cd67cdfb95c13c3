package com.raltania.eventsource;

/**
 * Resource identifiers of the library.
 */
@SuppressWarnings("unused")
public final class R {

  /**
   * String resources accessors.
   */
  public static final class string {
    public static final int app_name = 2131951677;

    private string() { /*non-instantiable*/ }
  }

  private R() { /* non-instantiable */ }
}
