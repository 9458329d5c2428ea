package com.renvevex.lime;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.torvator.aristocrat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 4041;
  public static final String VERSION_NAME = "17.4.0-1";
  public static final String DISPLAY_VERSION_NAME = "17.4.0-1";
}
