package com.renvevex.lime.hlsdk.misc.theme;

/**
 * Main app theme color change event, used to notify others of the color change.
 */
public class MainColorChangedEvent {
}
