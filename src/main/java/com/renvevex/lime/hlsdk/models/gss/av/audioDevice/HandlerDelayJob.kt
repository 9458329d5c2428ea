/*
 * Runs a callback once on the main looper six seconds after execute. At most one run is pending:
 * execute removes any earlier one before posting a fresh runnable, which restarts the delay, and
 * cancel removes it and clears the reference, so a second cancel does nothing.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.os.Handler
import android.os.Looper
import timber.log.Timber

class HandlerDelayJob(private val listener: () -> Unit) {
    private val bluetoothScoHandler = Handler(Looper.getMainLooper())
    private var bluetoothScoRunnable: BluetoothScoRunnable? = null

    inner class BluetoothScoRunnable : Runnable {
        override fun run() {
            Timber.d("Bluetooth sco connect timeout")
            listener.invoke()
        }
    }

    fun cancel() {
        Timber.d("cancel")
        bluetoothScoRunnable?.let {
            bluetoothScoHandler.removeCallbacks(it)
            bluetoothScoRunnable = null
            Timber.d("Canceled bluetooth sco job")
        }
    }

    fun execute() {
        Timber.d("execute")
        bluetoothScoRunnable?.let { bluetoothScoHandler.removeCallbacks(it) }
        bluetoothScoRunnable = BluetoothScoRunnable()
        bluetoothScoHandler.postDelayed(bluetoothScoRunnable!!, TIMEOUT_MILLISECONDS)
        Timber.d("Scheduled bluetooth sco job")
    }

    companion object {
        private const val TIMEOUT_MILLISECONDS = 6_000L
    }
}
