/*
 * Tracks a single screenshot request through currentRequestId. Outgoing calls go through the GSS
 * client, and incoming events from other participants use the gssScreenshot handlers. A request id
 * is stored by a successful outgoing request or by an incoming requested event. A successful
 * capture or cancel, a matching cancel event, or the end of the session clears it. If no auth
 * token is available, the outgoing calls return without sending anything or logging.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.deferred.Callback
import com.renvevex.lime.hlsdk.models.gss.events.CaptureModeScreenshotRequestedEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class ScreenCaptureManager (
    private val gssClientProvider: GssClientProvider,
    private val authTokenProvider: GssAuthTokenProvider
) : OnGssSessionEndedListener {

    /**
     * Null means no screenshot request is active.
     */
    internal var currentRequestId: String? = null

    fun screenshotRequest() {
        // The id is stored only in the success callback; on failure it keeps its earlier value.
        gssClientProvider.getGssClient().screenshotRequest(authTokenProvider.getGssAuthToken() ?: return).addBlocks(Callback<String> { requestId ->
                currentRequestId = requestId
        }, {
            Timber.e(it, "screenshotRequest failed")
        })
    }

    fun screenshotCapture(resourceId: String) {
        // Logs and stops when no request is active; the later currentRequestId ?: return repeats
        // this check without logging.
        if (currentRequestId == null) {
            Timber.d("screenshot capture with current request id was canceled")
            return
        }
        gssClientProvider.getGssClient().screenshotCapture(authTokenProvider.getGssAuthToken() ?: return, currentRequestId ?: return, resourceId, "image/jpeg").addBlocks(Callback<Boolean> { isSuccess ->
                Timber.d("isSuccess: $isSuccess")
                // Cleared after any successful response, even when isSuccess is false; a failed
                // call keeps the id so it can be retried or cancelled.
                currentRequestId = null
        }, {
            Timber.e(it, "screenshotCapture failed")
        })
    }

    fun screenshotCancel() {
        // When no request is active, the null id makes screenshotCancelWithRequestId return
        // without sending anything.
        screenshotCancelWithRequestId(currentRequestId)
    }

    fun screenshotCancelWithRequestId(requestId: String?) {
        gssClientProvider.getGssClient().screenshotCancel(authTokenProvider.getGssAuthToken() ?: return, requestId ?: return).addBlocks(Callback<Boolean> { isSuccess ->
                Timber.d("isSuccess: $isSuccess")
                // Clears the current id even if the cancelled requestId was a different one.
                currentRequestId = null
        }, { throwable: Throwable ->
                Timber.e(throwable, "screenshotCancel failed")
        })
    }

    fun gssScreenshotCanceled(
        userId: String,
        sessionId: String,
        requestId: String,
        cancelParticipantId: String
    ): Boolean {
        Timber.w("unexpected screenshot canceled event: $requestId")
        // Only a matching id clears the active request; a cancel for any other id leaves it in
        // place.
        if (requestId == currentRequestId) currentRequestId = null

        // Returns false in every case, unlike gssScreenshotRequested.
        return false
    }

    fun gssScreenshotCaptured(
        userId: String,
        sessionId: String,
        requestId: String,
        responderId: String,
        resourceId: String,
        mimeType: String
    ): Boolean {
        Timber.d("nothing for us to do with this at this point.")
        return false
    }

    fun gssScreenshotRequested(
        userId: String,
        sessionId: String,
        requestId: String,
        requestorId: String,
        includeGps: Boolean
    ): Boolean {
        Timber.d("gssScreenshotRequested")
        // Overwrites any active request id without cancelling it on the server.
        currentRequestId = requestId

        EventBus.getDefault().post(
            CaptureModeScreenshotRequestedEvent (requestorId, includeGps)
        )
        return true
    }

    fun hasActiveCurrentRequestId() : Boolean {
        return currentRequestId != null
    }

    override fun onSessionEnded() {
        // Drops the id locally only; no cancel is sent to the server.
        currentRequestId = null
    }
}
