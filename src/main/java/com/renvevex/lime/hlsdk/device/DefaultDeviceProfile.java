/*
 * Supplies the fallback device settings used when no specific manufacturer matches. Incoming calls
 * are not auto-accepted, the flash is automatic, the preferred capture size is 640x480, and the
 * maximum call profile comes from YearClass.
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;
import android.text.TextUtils;

import com.torvator.camera.CallProfile;
import com.torvator.camera.yearclass.YearClass;

final class DefaultDeviceProfile implements DeviceProfile {
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.ANDROID;
    }

    @Override
    public boolean isAutoLogin() {
        // Needs both a user and a password that are non-null and non-empty; since both getters
        // return null, this evaluates to false.
        return !TextUtils.isEmpty(getAutoLoginUser()) && !TextUtils.isEmpty(getAutoLoginPassword());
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
