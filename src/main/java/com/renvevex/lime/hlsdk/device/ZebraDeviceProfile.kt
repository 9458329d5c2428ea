/*
 * Supplies fixed settings for the ZEBRA device type: no auto-login credentials, no automatic call
 * answering, auto flash mode and a preferred capture size of 640 by 480. The maximum call profile
 * comes from YearClass.
 */
package com.renvevex.lime.hlsdk.device

import android.hardware.Camera
import android.text.TextUtils
import com.torvator.camera.CallProfile
import com.torvator.camera.yearclass.YearClass

class ZebraDeviceProfile : DeviceProfile {

    override fun getDeviceType(): DeviceType =
        DeviceType.ZEBRA

    override fun getAutoLoginUser(): String? =
        null

    override fun getAutoLoginPassword(): String? =
        null

    /**
     * Both credentials are null here, so this returns false.
     */
    override fun isAutoLogin(): Boolean =
        !TextUtils.isEmpty(getAutoLoginUser()) && !TextUtils.isEmpty(getAutoLoginPassword())

    override fun isAutoAcceptIncomingCalls(): Boolean =
        false

    override fun getDefaultCameraFlashMode(): String =
        Camera.Parameters.FLASH_MODE_AUTO

    override fun getPreferredCaptureWidth(): Int =
        640

    override fun getPreferredCaptureHeight(): Int =
        480

    override fun getMaxCallProfile(): CallProfile =
        YearClass.get()
}
