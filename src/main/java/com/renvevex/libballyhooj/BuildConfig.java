package com.renvevex.libballyhooj;

public final class BuildConfig {

    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String APP_VERSION_NAME = "17.4.0-1";
    public static final String HLSDK_VERSION_NAME = "3.4.0";
    public static final String LIBRARY_PACKAGE_NAME = "com.renvevex.libballyhooj";
}
