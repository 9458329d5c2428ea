/*
 * Supports the live captions dialog by exposing whether captions are on and the state of the
 * call-language button, both backed by HLGssVideoManager.liveCaptionsStateManager. The button
 * state lives in one MutableStateFlow that three paths update: the callLanguage collector,
 * setCallSpokenLanguage and EventBus participant updates. The view model registers with EventBus
 * when it is created and unregisters in onCleared.
 */
package com.renvevex.lime.hlsdk.controllers.dialogs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class LiveCaptionsDialogViewModel : ViewModel() {
    private val liveCaptionsEnabled: StateFlow<Boolean>
    data class CallLanguageButtonState(val languageCode:String, val enabled: Boolean, val loading: Boolean)

    /**
     * The initial enabled flag comes from the local participant's co-host status at construction,
     * and loading starts as false.
     */
    private val _callLanguageButtonState = MutableStateFlow(
        CallLanguageButtonState(
            HLGssVideoManager.liveCaptionsStateManager.callLanguage.value,
            canEditCallLanguage(),
            false
        )
    )

    private val callLanguageButtonState: StateFlow<CallLanguageButtonState>

    init {

        // The isRegistered check keeps EventBus from throwing on a second registration of the same
        // subscriber.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        liveCaptionsEnabled = HLGssVideoManager.liveCaptionsStateManager.shouldSubscribeToLiveCaptions

        callLanguageButtonState = _callLanguageButtonState.asStateFlow()

        viewModelScope.launch {
            // Each new call language replaces only languageCode and keeps the enabled and loading
            // flags as they are.
            HLGssVideoManager.liveCaptionsStateManager.callLanguage.collect {
                _callLanguageButtonState.value = _callLanguageButtonState.value.copy(languageCode = it)
            }
        }
    }


    fun getLiveCaptionsEnabled(): StateFlow<Boolean> = liveCaptionsEnabled

    fun getCallLanguageButtonState(): StateFlow<CallLanguageButtonState> = callLanguageButtonState

    fun getAvailableLanguages() = HLGssVideoManager.liveCaptionsStateManager.getEnabledLanguages()

    /**
     * Changes live captions only for the local participant.
     */
    fun setLiveCaptionsEnabled(enabled: Boolean) {
        HLGssVideoManager.liveCaptionsStateManager.updateParticipantLiveCaptions(
            HLGssVideoManager.localParticipant.participantId,
            enabled
        )
    }

    fun setCallSpokenLanguage(languageCode: String) {
        viewModelScope.launch {
            // The button is disabled and shown as loading while the suspending request runs. If
            // the request returns false, the language goes back to the manager's current value.
            _callLanguageButtonState.value = _callLanguageButtonState.value.copy(enabled = false, loading = true)
            val updated = HLGssVideoManager.liveCaptionsStateManager.setCallSpokenLanguage(
                languageCode
            )
            _callLanguageButtonState.value = _callLanguageButtonState.value.copy(
                enabled = canEditCallLanguage(),
                loading = false,
                languageCode = if(updated) languageCode else HLGssVideoManager.liveCaptionsStateManager.callLanguage.value
            )
        }
    }

    private fun canEditCallLanguage() =
        HLGssVideoManager.localParticipant.isCoHost

    /**
     * Runs on the main thread and checks co-host status again, but the button stays disabled while
     * a language change is still loading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onParticipantUpdated(event: ParticipantUpdatedEvent) {
        Timber.d("onParticipantUpdated: $event")
        _callLanguageButtonState.value = _callLanguageButtonState.value.copy(
            enabled = canEditCallLanguage() && !_callLanguageButtonState.value.loading
        )
    }

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }

}
