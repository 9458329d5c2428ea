/*
 * Extends the outgoing-call view model for the rollover connecting screen; when a video-request
 * cancellation arrives because of a timeout, it shows a call-ended toast naming the app.
 */
package com.renvevex.lime.controllers.session

import com.renvevex.lime.R
import com.renvevex.lime.events.VideoRequestCanceledEvent
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class ConnectingToCallRolloverViewModel : OutgoingCallBaseViewModel() {

    @Subscribe
    fun onVideoRequestCanceled(event: VideoRequestCanceledEvent) {
        Timber.d("onSessionVideoRequestCanceled")
        if (event.isTimeout) {
            showToast(R.string.CALL_ENDED, appNameRepository?.getAppName())
        }
    }

}
