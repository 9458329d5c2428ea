/*
 * Tracks whether a Bluetooth SCO audio link is up by listening for the platform's SCO audio state
 * broadcasts while started. start resets the state to Disconnected and registers the receiver,
 * stop unregisters it, and a flag keeps repeated calls from registering twice or unregistering
 * when not registered. After stop the state keeps its last value.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import com.opentok.android.BaseAudioDevice
import timber.log.Timber

class BluetoothHeadsetStateProvider(
    private val context: Context,
) {
    private var isListenerRegistered = false
    /**
     * Written only by the receiver and by start; AudioStateHolder reads it for getBluetoothState
     * and its timer log.
     */
    var bluetoothState = BaseAudioDevice.BluetoothState.Disconnected
        private set

    private val bluetoothScoStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing extra yields -1, which matches no case and leaves the
            // state unchanged.
            val audioState = intent?.getIntExtra(
                AudioManager.EXTRA_SCO_AUDIO_STATE,
                -1
            ) ?: -1
            when (audioState) {
                AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                    Timber.d("bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_DISCONNECTED")
                    bluetoothState = BaseAudioDevice.BluetoothState.Disconnected
                }
                AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                    Timber.d("bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_CONNECTED")
                    bluetoothState = BaseAudioDevice.BluetoothState.Connected
                }
                // Connecting and error updates are only logged, so the previous Connected or
                // Disconnected value stays.
                AudioManager.SCO_AUDIO_STATE_CONNECTING -> {
                    Timber.d("bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_CONNECTING")
                }
                AudioManager.SCO_AUDIO_STATE_ERROR -> {
                    Timber.d("bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_ERROR")
                }
            }
        }
    }

    fun start() {
        Timber.d("start()")
        // Resetting before registering keeps a Connected value from an earlier session from being
        // reported before a new broadcast arrives.
        resetState()
        registerListener()
    }

    fun stop() {
        Timber.d("stop()")
        unregisterListener()
    }

    private fun resetState() {
        bluetoothState = BaseAudioDevice.BluetoothState.Disconnected
    }

    private fun registerListener() {
        Timber.d("registerListener: $isListenerRegistered")
        if (isListenerRegistered) return
        val bluetoothScoIntentFilter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        context.registerReceiver(bluetoothScoStateReceiver, bluetoothScoIntentFilter)
        isListenerRegistered = true
    }

    private fun unregisterListener() {
        Timber.d("unregisterListener: $isListenerRegistered")
        if (!isListenerRegistered) return
        context.unregisterReceiver(bluetoothScoStateReceiver)
        isListenerRegistered = false
    }
}
