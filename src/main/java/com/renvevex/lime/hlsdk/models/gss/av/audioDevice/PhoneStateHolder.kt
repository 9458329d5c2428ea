/*
 * Watches the device's telephony call state and turns it into two callbacks on the listener given
 * to setOnPhoneStateChangesListener. The TelephonyManager is fetched once at construction, and a
 * single PhoneStateListener built there maps off-hook and ringing to onPhoneActive and idle to a
 * delayed onPhoneIdle. registerPhoneStateListener and unRegisterPhoneStateListener attach and
 * detach that listener, guarded by a flag so repeated calls do nothing, and both first check the
 * phone-state permission on Android S and newer. The listener may be set before or after
 * registering, since each callback reads it when the event arrives.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.IPhoneStateHolder.OnPhoneStateChangesListener
import timber.log.Timber

/**************************************************************************************************
 *
 * This class holds configuration and logic for phone state management.
 * It can track if a phone is in a call or not.
 *
 *************************************************************************************************/
class PhoneStateHolder(private val context: Context): IPhoneStateHolder {

    // User's listener for current state.
    private var listener: OnPhoneStateChangesListener? = null
    /**
     * Stays null if the system service lookup threw a SecurityException; register and unregister
     * then quietly do nothing.
     */
    private var telephonyManager: TelephonyManager? = null
    /**
     * Set only after a successful listen call, so a failed register leaves it false and a later
     * call can retry.
     */
    private var isPhoneStateListenerRegistered = false
    /**
     * One instance for the object's lifetime; unregistering must pass this same instance with
     * LISTEN_NONE to detach it.
     */
    private val phoneStateListener: PhoneStateListener

    init {
        try {
            telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        } catch (e: SecurityException) {
            Timber.e(e)
        }

        // Track call state changes and notify the listener
        phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                Timber.d("PhoneStateListener.onCallStateChanged()")
                super.onCallStateChanged(state, incomingNumber)

                when (state) {
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        Timber.d("PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_OFFHOOK")
                        listener?.onPhoneActive()
                    }
                    TelephonyManager.CALL_STATE_IDLE -> {
                        Timber.d("PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_IDLE")

                        // Notify about the idle state after a delay
                        Handler().postDelayed({
                            listener?.onPhoneIdle()
                        }, DEFAULT_START_RENDERER_AND_CAPTURER_DELAY.toLong())
                    }
                    // Ringing is reported exactly like off-hook, so the listener cannot tell an
                    // incoming ring from a call in progress.
                    TelephonyManager.CALL_STATE_RINGING -> {
                        Timber.d("PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_RINGING")
                        listener?.onPhoneActive()
                    }
                    else -> Timber.d("PhoneStateListener.onCallStateChanged() default")
                }
            }
        }
    }

    override fun setOnPhoneStateChangesListener(listener: OnPhoneStateChangesListener) {
        this.listener = listener
    }

    /**************************************************************************************************
     *
     * Check if app has Phone State permissions. Returns true if it has a permission otherwise returns
     * false.
     *
     *************************************************************************************************/
    private fun hasPhoneStatePermission(): Boolean {
        // Only Android S (API 31) and newer are checked at runtime; older versions return true
        // here whatever the granted state.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
                Timber.e("Some features may not be available unless the phone permissions has been granted explicitly in the App settings.")
                false
            } else {
                true
            }
        } else {
            true
        }
    }

    /**************************************************************************************************
     *
     * Register PhoneStateListener only once.
     *
     *************************************************************************************************/
    override fun registerPhoneStateListener() {
        Timber.d("registerPhoneStateListener() called")
        // Returns early while already registered, so the listener is never attached twice.
        if (isPhoneStateListenerRegistered) {
            return
        }

        // Without permission or without a TelephonyManager the flag stays false and nothing is
        // attached.
        if (hasPhoneStatePermission()) {
            telephonyManager?.let {
                it.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                isPhoneStateListenerRegistered = true
            }
        } else {
            Timber.e("No Phone State permissions. Register phoneStateListener cannot be completed.")
        }
    }

    /**************************************************************************************************
     *
     * UnRegister PhoneStateListener only once.
     *
     *************************************************************************************************/
    override fun unRegisterPhoneStateListener() {
        Timber.d("unRegisterPhoneStateListener() called")
        // Does nothing unless an earlier register succeeded.
        if (!isPhoneStateListenerRegistered) {
            return
        }

        // If permission is missing here, the listener stays attached and the flag stays true.
        if (hasPhoneStatePermission()) {
            telephonyManager?.let {
                it.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
                isPhoneStateListenerRegistered = false
            }
        } else {
            Timber.e("No Phone State permissions. Register phoneStateListener cannot be completed.")
        }
    }

    companion object {
        /**
         * Milliseconds waited before onPhoneIdle is delivered after the call state returns to
         * idle.
         */
        private const val DEFAULT_START_RENDERER_AND_CAPTURER_DELAY = 5000
    }
}
