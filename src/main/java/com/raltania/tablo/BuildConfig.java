package com.raltania.tablo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raltania.TabloCordova";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 80002276;
  public static final String VERSION_NAME = "2.2.2_81059d3e6";
}
