/*
 * Listens to a subscriber's video events and logs each one to Timber. Data, enable and disable
 * events are also sent as DEBUG call log events through the CallLogSender. On video data it also
 * runs the onFirstFrameReceived callback. The listener keeps no flag, so the callback runs on
 * every data event, and any once-only handling is left to the caller.
 */
package com.renvevex.lime.hlsdk.models.gss.av.delegates

import com.opentok.android.SubscriberKit
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.models.galdr.CallLogSender
import timber.log.Timber

internal class SimpleVideoListener(
    private val logSender: CallLogSender,
    private val onFirstFrameReceived: () -> Unit,
) : SubscriberKit.VideoListener {
    override fun onVideoDataReceived(subscriberKit: SubscriberKit) {
        Timber.v("onVideoDataReceived ${subscriberKit.stream.name}")
        logSender.sendCallLogEvent(
            logLevel = LogLevel.DEBUG,
            eventMessage = "VideoListener.onVideoDataReceived")
        // Runs each time this method fires, after the log event has been sent.
        onFirstFrameReceived()
    }

    override fun onVideoDisabled(subscriberKit: SubscriberKit, reason: String) {
        Timber.v("onVideoDisabled")
        logSender.sendCallLogEvent(
            logLevel = LogLevel.DEBUG,
            eventMessage = "VideoListener.onVideoDisabled & Reason: ${getReadableSubscriberKitReason(reason)}")
    }

    /**
     * Maps the SDK's reason codes to readable text. For example, "quality" becomes "video stream
     * quality changed.", and any unknown code is returned unchanged.
     */
    private fun getReadableSubscriberKitReason(reason: String): String {
        return when (reason) {
            "publishVideo" -> "publisher's video stream was stopped or started."
            "quality" -> "video stream quality changed."
            "subscribeToVideo" -> "subscriber subscribed or un-subscribed from stream's video."
            else -> reason
        }
    }

    override fun onVideoEnabled(subscriberKit: SubscriberKit, reason: String) {
        Timber.v("onVideoEnabled(SubscriberKit subscriberKit, String s)")
        logSender.sendCallLogEvent(
            logLevel = LogLevel.DEBUG,
            eventMessage = "VideoListener.onVideoEnabled & Reason: ${getReadableSubscriberKitReason(reason)}")
    }

    /**
     * Disable warnings and their lifting go only to Timber, not to the call log.
     */
    override fun onVideoDisableWarning(subscriberKit: SubscriberKit?) {
        Timber.v("onVideoDisableWarning(SubscriberKit subscriberKit)")
    }

    override fun onVideoDisableWarningLifted(subscriberKit: SubscriberKit?) {
        Timber.v("onVideoDisableWarningLifted(SubscriberKit subscriberKit)")
    }
}
