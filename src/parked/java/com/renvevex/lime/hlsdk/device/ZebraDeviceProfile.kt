package com.renvevex.lime.hlsdk.device

import android.hardware.Camera
import android.text.TextUtils
import com.torvator.camera.CallProfile
import com.torvator.camera.yearclass.YearClass

/**
 * Fixed profile with no auto-login credentials, no auto-accept, auto flash and 640x480 capture.
 */
class ZebraDeviceProfile : DeviceProfile {

    override val deviceType: DeviceType
        get() = DeviceType.ZEBRA

    override val autoLoginUser: String?
        get() = null

    override val autoLoginPassword: String?
        get() = null

    /**
     * Both credentials are null here, so this is always false.
     */
    override val isAutoLogin: Boolean
        get() = !TextUtils.isEmpty(autoLoginUser) && !TextUtils.isEmpty(autoLoginPassword)

    override val isAutoAcceptIncomingCalls: Boolean
        get() = false

    override val defaultCameraFlashMode: String
        get() = Camera.Parameters.FLASH_MODE_AUTO

    override val preferredCaptureWidth: Int
        get() = 640

    override val preferredCaptureHeight: Int
        get() = 480

    /**
     * The call profile ceiling comes from YearClass, not from a fixed value.
     */
    override val maxCallProfile: CallProfile
        get() = YearClass.get()
}
