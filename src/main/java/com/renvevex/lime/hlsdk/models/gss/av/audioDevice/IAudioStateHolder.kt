/*
 * Contract implemented by AudioStateHolder: routing by OutputType or OpenTok output mode,
 * selectable outputs as a StateFlow, Bluetooth state, start/stop and activate/deactivate
 * lifecycle, and a mode-change listener.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import com.opentok.android.BaseAudioDevice
import kotlinx.coroutines.flow.StateFlow

interface IAudioStateHolder {
    fun getBluetoothState(): BaseAudioDevice.BluetoothState
    fun getPossibleAudioOutputs(): StateFlow<List<PossibleAudioOutputType>>
    fun setOutputMode(mode: BaseAudioDevice.OutputMode)
    fun start()
    fun stop()
    fun activate()
    fun deactivate()
    fun setAudioType(outputType: OutputType)
    fun setAudioModeChangeListener(listener: (BaseAudioDevice.OutputMode) -> Boolean)
}
