/*
 * Identifies the device family that a DeviceProfile was written for.
 */
package com.renvevex.lime.hlsdk.device;

public enum DeviceType {
    ANDROID,
    VUZIX,
    REALWEAR,
    ZEBRA
}
