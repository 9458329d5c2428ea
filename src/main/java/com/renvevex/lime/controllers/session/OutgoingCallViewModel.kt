/*
 * Concrete outgoing-call view model that adds to the base a joining-call message and two one-shot
 * flags: one to set up the call UI and one to finish the screen. Each flag goes true when its
 * event happens, and the UI calls the matching consumed method to reset it to false.
 */
package com.renvevex.lime.controllers.session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.renvevex.lime.R
import com.renvevex.lime.events.SessionCreatedEvent
import com.renvevex.lime.events.VideoRequestAcceptedEvent
import com.renvevex.lime.events.VideoRequestCanceledEvent
import com.renvevex.lime.events.VideoRequestedEvent
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

class OutgoingCallViewModel : OutgoingCallBaseViewModel() {
    private val _showJoiningCallMessage = MutableLiveData(false)
    val showJoiningCallMessage: LiveData<Boolean> = _showJoiningCallMessage

    private val _setupCallUiEvent = MutableLiveData(false)
    val setupCallUiEvent: LiveData<Boolean> = _setupCallUiEvent

    private val _finishOutgoingCallEvent = MutableLiveData(false)
    val finishOutgoingCallEvent: LiveData<Boolean> = _finishOutgoingCallEvent

    @Subscribe
    override fun onVideoRequestAccepted(event: VideoRequestAcceptedEvent) {
        Timber.d(">>>> onCallDidInitiate")
        // The joining message is raised before the base handler updates the state and stops the
        // ringtone.
        _showJoiningCallMessage.value = true
        super.onVideoRequestAccepted(event)
    }

    @Subscribe
    fun onVideoRequestCanceled(event: VideoRequestCanceledEvent) {
        Timber.d("onSessionVideoRequestCanceled")
        // A timeout names the contact; any other cancel shows CALL_ENDED with the app name.
        if (event.isTimeout) endCall(R.string.CALL_NO_ANSWER_TIMEOUT, mContactName ?: "")
        else endCall(
            R.string.CALL_ENDED,
            appNameRepository?.appName ?: ""
        )
    }

    @Subscribe
    fun onSessionCreated(event: SessionCreatedEvent) {
        Timber.d(">>>> onSessionCreated")
        // Any creation error ends the call with the generic message and no parameter.
        if (event.error != null) {
            endCall(R.string.outgoingCallError)
        }
    }

    @Subscribe
    override fun onVideoRequested(event: VideoRequestedEvent) {
        super.onVideoRequested(event)
        if (event.error == null) {
            HLClient.sendUserLogEvent(LogLevel.DEBUG, "onOutgoingCallDidStart & success: true")
            // Runs after the base handler has shown progress; without active entry info the screen
            // is told to finish instead of building the call UI.
            if (HLClient.activeHLVideoEntryInfo != null) _setupCallUiEvent.value = true
            else _finishOutgoingCallEvent.value = true
        }
    }

    fun onSetupCallerUiEventConsumed() {
        // Reset after handling so that the true value is not acted on again.
        _setupCallUiEvent.value = false
    }

    fun onFinishOutgoingCallEventConsumed() {
        _finishOutgoingCallEvent.value = false
    }
}
