/*
 * Sends audio-output changes to the current OpenTok audio device when it is an
 * AdvancedAudioDevice, and turns its possible outputs into items for display. When no device is
 * set, or the device is another kind, output changes are dropped and the offered outputs fall back
 * to one selected speakerphone entry.
 */
package com.renvevex.lime.hlsdk.controllers.audio_controls

import com.opentok.android.AudioDeviceManager
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.av.AdvancedAudioDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.OutputType
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.PossibleAudioOutputType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AudioManagerHelper {

    /**
     * Does nothing when there is no audio device or it is not an AdvancedAudioDevice.
     */
    fun setAudioOutput(outputType: OutputType) {
        AudioDeviceManager.getAudioDevice()?.let {
            if(it is AdvancedAudioDevice) {
                it.setAudioOutput(outputType)
            }
        }
    }


    fun getPossibleAudioOutputTypes(): StateFlow<List<PossibleAudioOutputType>> {
         return AudioDeviceManager.getAudioDevice()?.let {
             if(it is AdvancedAudioDevice) {
                 it.possibleAudioOutputTypes
             } else {
                 // This fallback is a new StateFlow that is never updated, so collectors see one
                 // selected speakerphone entry and no later changes.
                 MutableStateFlow(arrayListOf(PossibleAudioOutputType(OutputType.SPEAKER_PHONE, true)))
             }
        } ?: MutableStateFlow(arrayListOf(PossibleAudioOutputType(OutputType.SPEAKER_PHONE, true)))
    }

    /**
     * The label comes from a string resource chosen by output type, while the optional name is
     * passed through unchanged.
     */
    fun mapPossibleAudioItem(item: PossibleAudioOutputType): AudioOutputTypeItem {
        return AudioOutputTypeItem(
            item.outputType,
            getAudioOutputNameByType(item.outputType),
            item.selected,
            name = item.name
        )
    }

    /**
     * The when has no else branch, so every OutputType value needs its own string resource here.
     */
    private fun getAudioOutputNameByType(outputType: OutputType): Int {
        return when(outputType) {
            OutputType.SPEAKER_PHONE -> R.string.audio_settings_menu_speakerphone
            OutputType.BLUETOOTH -> R.string.audio_settings_menu_bluetooth
            OutputType.EAR_PIECE -> R.string.audio_settings_menu_earpiece
            OutputType.HEAD_PHONES -> R.string.audio_settings_menu_headset
        }
    }
}
