/*
 * Tracks the phone's call state and pushes it into HLGssVideoManager.micStateMachine as a
 * call-active flag. registerPhoneStateListener and unRegisterPhoneStateListener attach and detach
 * a single listener instance. They use isPhoneStateListenerRegistered so that repeated calls do
 * nothing. Both only act when the read phone state permission check passes.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager

import timber.log.Timber

class OpenTokAudioManger(
    val context: Context
) {
    var telephonyManager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    /**
     * True only between a successful listen with LISTEN_CALL_STATE and a successful listen with
     * LISTEN_NONE. Both public methods check it before doing anything.
     */
    private var isPhoneStateListenerRegistered = false

    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            Timber.d("PhoneStateListener.onCallStateChanged()")
            super.onCallStateChanged(state, incomingNumber)
            // The branch is chosen from telephonyManager.callState, read at callback time; the
            // state argument is only forwarded to super. Off-hook and ringing both count as an
            // active call, while idle and any other value count as no call.
            val callState = telephonyManager!!.callState
            when (callState) {
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    HLGssVideoManager.micStateMachine.setIsPhoneCallActive(true)
                    Timber.d("ANDRSDK-734 PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_OFFHOOK")
                }

                TelephonyManager.CALL_STATE_IDLE -> {
                    HLGssVideoManager.micStateMachine.setIsPhoneCallActive(false)
                    Timber.d("PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_IDLE")
                }

                TelephonyManager.CALL_STATE_RINGING -> {
                    HLGssVideoManager.micStateMachine.setIsPhoneCallActive(true)
                    Timber.d("ANDRSDK-734 PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_RINGING")
                }

                else -> {
                    HLGssVideoManager.micStateMachine.setIsPhoneCallActive(false)
                    Timber.d("PhoneStateListener.onCallStateChanged() default")
                }
            }
        }
    }

    fun registerPhoneStateListener() {
        Timber.d("registerPhoneStateListener() called")
        if (isPhoneStateListenerRegistered)
            return
        // Without the permission nothing is registered and the flag stays false, so a later call
        // tries again.
        if (PermissionsUtil.checkReadPhoneStatePermission(context)) {
            telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            isPhoneStateListenerRegistered = true
        }
    }

    fun unRegisterPhoneStateListener() {
        Timber.d("unRegisterPhoneStateListener() called")
        if (!isPhoneStateListenerRegistered)
            return

        // If the permission check fails here, the listener stays attached and the flag stays true.
        if (PermissionsUtil.checkReadPhoneStatePermission(context)) {
            telephonyManager!!.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            isPhoneStateListenerRegistered = false
        }
    }
}
