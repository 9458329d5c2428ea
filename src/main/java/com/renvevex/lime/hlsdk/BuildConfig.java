package com.renvevex.lime.hlsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APP_LINK_HOST = "applink.vendor.example";
  public static final String APP_LINK_HOST_EU1 = "";
  public static final String FIREBASE_LINK_HOST = "r.vendor.example";
  public static final String LIBRARY_PACKAGE_NAME = "com.renvevex.lime.hlsdk";
  public static final String HLSDK_VERSION_NAME = "3.4.0";
  public static final boolean THREE_PC_ALLOWED = true;
  public static final String FLAVOR = "full";
  public static final String BUILD_TYPE = "release";
}
