/*
 * Chooses and tracks the phone's audio output route for a call by wrapping AudioSwitch, and
 * translates between its devices and the OpenTok output modes. The AudioSwitch callback registered
 * in start feeds invalidateOutputTypes, which tells the mode listener and republishes the
 * selectable outputs through a StateFlow. setAudioType selects a device directly; for Bluetooth it
 * also arms a six-second HandlerDelayJob that posts BluetoothSwitchError on EventBus if no
 * Bluetooth headset is selected by then. start, stop, activate and deactivate post their work to
 * the main looper, so it runs after they return.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.opentok.android.BaseAudioDevice
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class AudioStateHolder(
    private val context: Context,
    private val bluetoothHeadsetStateProvider: BluetoothHeadsetStateProvider,
) : IAudioStateHolder {
    /**
     * Receives the output mode derived from each AudioSwitch selection; its Boolean result is
     * ignored, and with no listener set the notification is dropped.
     */
    private var listener: ((BaseAudioDevice.OutputMode) -> Boolean)? = null
    /**
     * Backing flow for the published output list; it stays empty until the first AudioSwitch
     * callback after start.
     */
    private val _outputTypes = MutableStateFlow<List<PossibleAudioOutputType>>(listOf())

    private val outputTypes: StateFlow<List<PossibleAudioOutputType>> =
        _outputTypes.asStateFlow()

    /**
     * Reads audioSwitch only when the timer fires, which is after construction, so audioSwitch
     * being declared further down is fine. A null selection counts as not Bluetooth. Example:
     * setAudioType(BLUETOOTH) with the route still on the speakerphone six seconds later posts one
     * BluetoothSwitchError.
     */
    private val bluetoothCheckTimer = HandlerDelayJob {
        val current = audioSwitch.selectedAudioDevice
        Timber.d("timer is over, and bluetooth state is ${bluetoothHeadsetStateProvider.bluetoothState}")
        if (current == null || current !is AudioDevice.BluetoothHeadset) {
            Timber.d("current selected device is $current but bluetooth expected, show error message")
            EventBus.getDefault().post(BluetoothSwitchError())
        } else {
            Timber.d("current selected device is bluetooth, so skip showing error")
        }
    }

    private fun invalidateOutputTypes(
        audioDevices: List<AudioDevice>,
        selectedAudioDevice: AudioDevice?,
    ) {
        Timber.d("invalidateOutputTypes, with selected: $selectedAudioDevice")
        // No selection (null) is treated as the speakerphone.
        val selectedType: OutputType = when (selectedAudioDevice) {
            is AudioDevice.Speakerphone -> OutputType.SPEAKER_PHONE
            is AudioDevice.Earpiece -> OutputType.EAR_PIECE
            is AudioDevice.BluetoothHeadset -> OutputType.BLUETOOTH
            is AudioDevice.WiredHeadset -> OutputType.HEAD_PHONES
            else -> OutputType.SPEAKER_PHONE
        }
        // Only the speakerphone maps to SpeakerPhone; earpiece, wired and Bluetooth routes are all
        // reported as Handset.
        when (selectedType) {
            OutputType.SPEAKER_PHONE -> listener?.invoke(BaseAudioDevice.OutputMode.SpeakerPhone)
            else -> listener?.invoke(BaseAudioDevice.OutputMode.Handset)
        }
        // The earpiece is left out, so only Bluetooth, speakerphone and wired headset entries
        // appear, each flagged selected when its type matches the current one. With several
        // Bluetooth devices, every Bluetooth entry is flagged once any of them is selected; only
        // Bluetooth entries carry a device name.
        val outputTypes = audioDevices
            .filter { it !is AudioDevice.Earpiece }
            .map {
                when (it) {
                    is AudioDevice.BluetoothHeadset ->
                        PossibleAudioOutputType(
                            OutputType.BLUETOOTH,
                            selectedType == OutputType.BLUETOOTH,
                            it.name
                        )

                    is AudioDevice.Speakerphone ->
                        PossibleAudioOutputType(
                            OutputType.SPEAKER_PHONE,
                            selectedType == OutputType.SPEAKER_PHONE
                        )

                    is AudioDevice.Earpiece ->
                        PossibleAudioOutputType(
                            OutputType.EAR_PIECE,
                            selectedType == OutputType.EAR_PIECE
                        )

                    is AudioDevice.WiredHeadset ->
                        PossibleAudioOutputType(
                            OutputType.HEAD_PHONES,
                            selectedType == OutputType.HEAD_PHONES
                        )
                }
            }
        _outputTypes.value = outputTypes
    }

    /**
     * Wired headset, then Bluetooth, then speakerphone are passed as the preferred device order;
     * the earpiece is not in this list.
     */
    private val audioSwitch = AudioSwitch(
        context,
        loggingEnabled = false,
        preferredDeviceList = listOf(
            AudioDevice.WiredHeadset::class.java,
            AudioDevice.BluetoothHeadset::class.java,
            AudioDevice.Speakerphone::class.java,
        ),
    )

    override fun setAudioModeChangeListener(listener: (BaseAudioDevice.OutputMode) -> Boolean) {
        this.listener = listener
    }

    override fun getBluetoothState(): BaseAudioDevice.BluetoothState {
        return bluetoothHeadsetStateProvider.bluetoothState
    }

    /**
     * Handset selects a wired headset, not the earpiece; if none is available nothing changes. Any
     * other mode is ignored.
     */
    override fun setOutputMode(mode: BaseAudioDevice.OutputMode) {
        Timber.d("setOutputMode: $mode")
        when (mode) {
            BaseAudioDevice.OutputMode.Handset -> setAudioType(OutputType.HEAD_PHONES)
            BaseAudioDevice.OutputMode.SpeakerPhone -> setAudioType(OutputType.SPEAKER_PHONE)
            else -> {}
        }
    }

    /**
     * Registers the change callback first, then forces the speakerphone when AudioSwitch lists
     * one, so the route starts on speaker even if a wired headset is present.
     */
    override fun start() {
        Timber.d("start")
        Handler(Looper.getMainLooper()).post {
            audioSwitch.start { audioDevices, selectedAudioDevice ->
                invalidateOutputTypes(audioDevices, selectedAudioDevice)
            }
            audioSwitch.availableAudioDevices.forEach {
                Timber.d("initial available: $it")
            }
            audioSwitch.availableAudioDevices.firstOrNull { it is AudioDevice.Speakerphone }
                ?.let {
                    audioSwitch.selectDevice(it)
                    Timber.d("select initially speakerphone")
                }
        }
    }

    override fun stop() {
        Timber.d("stop")
        Handler(Looper.getMainLooper()).post {
            audioSwitch.stop()
        }
    }

    /**
     * Starts SCO broadcast tracking together with AudioSwitch routing.
     */
    override fun activate() {
        Timber.d("activate")
        Handler(Looper.getMainLooper()).post {
            bluetoothHeadsetStateProvider.start()
            audioSwitch.activate()
        }
    }

    /**
     * Undoes activate and also cancels a pending Bluetooth check, so no error is posted after
     * deactivation.
     */
    override fun deactivate() {
        Timber.d("deactivate")
        Handler(Looper.getMainLooper()).post {
            bluetoothHeadsetStateProvider.stop()
            audioSwitch.deactivate()
            bluetoothCheckTimer.cancel()
        }
    }

    /**
     * Runs on the caller's thread, unlike the lifecycle methods. Any earlier Bluetooth check is
     * cancelled first, so only the latest request is checked.
     */
    override fun setAudioType(outputType: OutputType) {
        Timber.d("setAudioType: $outputType")
        bluetoothCheckTimer.cancel()
        val availableAudioDevices = audioSwitch.availableAudioDevices
        val type = when (outputType) {
            OutputType.SPEAKER_PHONE -> availableAudioDevices
                .firstOrNull { it is AudioDevice.Speakerphone }
            OutputType.HEAD_PHONES -> availableAudioDevices
                .firstOrNull { it is AudioDevice.WiredHeadset }
            OutputType.EAR_PIECE -> availableAudioDevices
                .firstOrNull { it is AudioDevice.Earpiece }
            OutputType.BLUETOOTH -> availableAudioDevices
                .firstOrNull { it is AudioDevice.BluetoothHeadset }
        }
        Timber.d("selected type: $type")
        // The timer is armed even when no Bluetooth headset is available; then the selection stays
        // as it was and the error is posted six seconds later unless the route is already
        // Bluetooth.
        if (outputType == OutputType.BLUETOOTH) {
            bluetoothCheckTimer.execute()
        }
        // With no device of the requested kind, the current route is left as is.
        type?.let {
            audioSwitch.selectDevice(it)
        }
    }

    override fun getPossibleAudioOutputs(): StateFlow<List<PossibleAudioOutputType>> {
        return outputTypes
    }
}
