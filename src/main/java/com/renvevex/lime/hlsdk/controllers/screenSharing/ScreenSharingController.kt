/*
 * Contract for starting screen sharing from a capture-permission result, binding a listener
 * screen, and ending the share.
 */
package com.renvevex.lime.hlsdk.controllers.screenSharing

import android.content.Intent

import androidx.activity.result.ActivityResult

interface ScreenSharingController {

    fun bindActivity(activity: ScreenSharingActivity?)

    val screenShareIntent: Intent

    fun onScreenCaptureRequestResult(result: ActivityResult)

    fun stopScreenSharing()
}
