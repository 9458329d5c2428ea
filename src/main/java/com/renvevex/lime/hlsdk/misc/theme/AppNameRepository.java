package com.renvevex.lime.hlsdk.misc.theme;

/**
 * The name the app shows to the user.
 */
public interface AppNameRepository {
    String getAppName();
}
