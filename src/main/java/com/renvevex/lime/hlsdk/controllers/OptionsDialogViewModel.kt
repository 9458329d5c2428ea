/*
 * Backs the options dialog by holding which sub-screen is shown, the current call quality status,
 * the list of audio outputs the device offers and a few flags that are read once. Call quality
 * comes from a forever observer on HLGssVideoManager, and the audio list comes from a flow
 * collected in viewModelScope. Both feed LiveData that the UI observes. Choosing an audio entry by
 * its index posts an analytics event and then switches the output through AudioManagerHelper.
 * onCleared must remove the call quality observer, because nothing else ties it to a lifecycle.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager

import com.renvevex.libballyhooj.gss.models.FlashlightState
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.lime.hlsdk.controllers.audio_controls.AudioManagerHelper
import com.renvevex.lime.hlsdk.controllers.audio_controls.AudioOutputTypeItem
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

import org.greenrobot.eventbus.EventBus

class OptionsDialogViewModel : ViewModel() {

    /**
     * The dialog starts on HOME_SCREEN, and only the three show methods below change it.
     */
    private val _state = MutableLiveData(OptionMenuState.HOME_SCREEN)
    private val _callQuality = MutableLiveData(HLCallQuality.Status.UNKNOWN)

    val state: LiveData<OptionMenuState> = _state
    val callQuality: LiveData<HLCallQuality.Status> = _callQuality

    /**
     * This observer is kept as a field so the same instance can be passed to removeObserver in
     * onCleared. Only the status is copied out of each quality update.
     */
    private val shouldChangeCallQualityInformation =
        Observer<HLCallQuality> { quality ->
            _callQuality.value = quality.status
        }

    private val _possibleAudioStates: MutableLiveData<List<AudioOutputTypeItem>> = MutableLiveData(listOf())
    val possibleAudioStates: LiveData<List<AudioOutputTypeItem>> = _possibleAudioStates

    /**
     * This is read once when the view model is built. Audio controls are hidden in call center
     * mode, and a later change of that mode is not reflected here.
     */
    private val _audioControlVisibility: MutableLiveData<Boolean> = MutableLiveData(!HLGssVideoManager.gssSessionState.callCenterModeEnabled)
    val audioControlVisibility: LiveData<Boolean> = _audioControlVisibility

    /**
     * This is evaluated once. A null delegate gives false, and so does an anonymous local
     * participant.
     */
    val minimizeCallEnabled: Boolean = HLGssVideoManager.hlCallDelegate?.isMinimizeCallEnabled == true &&
            !HLGssVideoManager.localParticipant.isAnonymous

    init {
        HLGssVideoManager.callQuality.observeForever(shouldChangeCallQualityInformation)
        // The collection is cancelled together with viewModelScope when the view model is cleared.
        // postValue lets each mapped list be delivered from whatever thread the flow emits on.
        viewModelScope.launch {
            AudioManagerHelper.getPossibleAudioOutputTypes().collect {
                _possibleAudioStates.postValue(it.map { audioOutputType ->
                    AudioManagerHelper.mapPossibleAudioItem(audioOutputType)
                })
            }
        }
    }

    val flashlightState: StateFlow<FlashlightState> =
        HLGssVideoManager.flashlightStateManager.flashlightState

    /**
     * position indexes the list the UI currently shows. If the list is unset or the index is out
     * of range (for example 3 in a list of 3), nothing happens and no analytics event is posted.
     */
    fun setAudioSetting(position: Int) {
        val audioStates = possibleAudioStates.value


        if (audioStates != null && position in audioStates.indices) {
            val audioOutputTypeItem = audioStates[position]

            EventBus.getDefault().post(
                AnalyticsEvent(
                    "Options - Audio Setting changed"
                )
            )

            AudioManagerHelper.setAudioOutput(audioOutputTypeItem.audioType)
        }
    }

    fun showCallQualityOptions() {
        _state.value = OptionMenuState.CALL_QUALITY_OPTIONS
    }

    fun showAudioSettings() {
        _state.value = OptionMenuState.AUDIO_SETTINGS
    }

    fun showHomeScreen() {
        _state.value = OptionMenuState.HOME_SCREEN
    }

    /**
     * This returns the "debug_mode" flag from default shared preferences, or false if it was never
     * stored.
     */
    fun shouldShowDebugOption(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean("debug_mode", false)
    }

    override fun onCleared() {
        super.onCleared()
        // Without this, the forever observer would keep this view model reachable from
        // HLGssVideoManager after the dialog is gone.
        HLGssVideoManager.callQuality.removeObserver(shouldChangeCallQualityInformation)
    }
}
