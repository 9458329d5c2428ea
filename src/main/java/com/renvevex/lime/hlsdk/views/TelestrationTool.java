/*
 * Enumerates the four kinds of telestration tool that can be selected.
 */
package com.renvevex.lime.hlsdk.views;

public enum TelestrationTool {
    PIN,
    PEN,
    ARROW,
    POINTER
}
