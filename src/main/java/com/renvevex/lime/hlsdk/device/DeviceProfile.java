/*
 * Describes per-device behaviour for login, incoming calls, camera flash, capture size and the
 * call profile limit; DeviceProfileFactory picks one implementation for each manufacturer.
 */
package com.renvevex.lime.hlsdk.device;

import com.torvator.camera.CallProfile;

public interface DeviceProfile {

    DeviceType getDeviceType();

    boolean isAutoLogin();

    String getAutoLoginUser();

    String getAutoLoginPassword();

    boolean isAutoAcceptIncomingCalls();

    String getDefaultCameraFlashMode();

    int getPreferredCaptureWidth();

    int getPreferredCaptureHeight();

    CallProfile getMaxCallProfile();
}
