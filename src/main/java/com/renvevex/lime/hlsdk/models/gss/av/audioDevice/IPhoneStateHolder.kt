/*
 * Lets a caller attach a listener and switch call-state tracking on and off; the listener hears
 * when a phone call becomes active or idle.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

interface IPhoneStateHolder {
    fun setOnPhoneStateChangesListener(listener: OnPhoneStateChangesListener)
    fun registerPhoneStateListener()
    fun unRegisterPhoneStateListener()

    // Callbacks for phone call state changes.
    interface OnPhoneStateChangesListener {
        fun onPhoneActive()
        fun onPhoneIdle()
    }
}
