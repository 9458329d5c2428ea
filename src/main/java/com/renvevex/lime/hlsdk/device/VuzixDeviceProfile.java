/*
 * Settings for Vuzix devices. Incoming calls are accepted automatically, the flash starts off, and
 * the preferred capture size is a small 170x140.
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;
import android.text.TextUtils;

import com.torvator.camera.CallProfile;
import com.torvator.camera.yearclass.YearClass;

final class VuzixDeviceProfile implements DeviceProfile {
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.VUZIX;
    }

    @Override
    public boolean isAutoLogin() {
        // Same rule as the default profile: true only when both credentials are non-empty, so with
        // both getters returning null it is false.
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
        // The only profile shown that answers true, so incoming calls are accepted without user
        // action on these devices.
        return true;
    }

    @Override
    public String getDefaultCameraFlashMode() {
        return Camera.Parameters.FLASH_MODE_OFF;
    }

    @Override
    public int getPreferredCaptureWidth() {
        // 170 by 140, compared with 640 by 480 in the default and Realwear profiles.
        return 170;
    }

    @Override
    public int getPreferredCaptureHeight() {
        return 140;
    }

    @Override
    public CallProfile getMaxCallProfile() {
        return YearClass.get();
    }
}
