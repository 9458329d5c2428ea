/*
 * Settings for Realwear devices. The values match the default profile except that it reports the
 * REALWEAR type and turns off auto login directly.
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;

import com.torvator.camera.CallProfile;
import com.torvator.camera.yearclass.YearClass;

final class RealwearDeviceProfile implements DeviceProfile {
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.REALWEAR;
    }

    @Override
    public boolean isAutoLogin() {
        // Returns false without checking the credential getters, unlike the default and Vuzix
        // profiles.
        return false;
    }

    @Override
    public String getAutoLoginUser() {
        return null;
    }

    @Override
    public String getAutoLoginPassword() {
        return null;
    }

    @Override
    public boolean isAutoAcceptIncomingCalls() {
        return false;
    }

    @Override
    public String getDefaultCameraFlashMode() {
        return Camera.Parameters.FLASH_MODE_AUTO;
    }

    @Override
    public int getPreferredCaptureWidth() {
        return 640;
    }

    @Override
    public int getPreferredCaptureHeight() {
        return 480;
    }

    @Override
    public CallProfile getMaxCallProfile() {
        return YearClass.get();
    }
}
