/*
 * Combines mic inputs into two LiveData outputs: whether the mic should be on and whether the mic
 * menu is available. Each setter stores its input and then recomputes both outputs. onSessionEnded
 * restores the defaults but keeps the phone call flag.
 */
package com.renvevex.lime.hlsdk.models.gss

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class MicStateMachine : OnGssSessionEndedListener {

    /**
     * Null until the first setMicMenuButtonOn call. Null counts as off when computing
     * shouldMicBeOn.
     */
    private var micMenuButtonOn: Boolean? = null

    private var videoStreamServiceConnected : Boolean = false

    private var micDisabled : Boolean = false

    private var isPhoneCallActive : Boolean = false

    private var permissionGranted = true

    private val mutableShouldMicBeOn = MutableLiveData<Boolean>(false)
    val shouldMicBeOn: LiveData<Boolean>
        get() = mutableShouldMicBeOn

    private val mutableMicMenuAvailable = MutableLiveData<Boolean>(true)
    val micMenuAvailable: LiveData<Boolean>
        get() = mutableMicMenuAvailable

    fun getPermissionGranted(): Boolean = permissionGranted

    override fun onSessionEnded() {
        permissionGranted = true

        micDisabled = false
        micMenuButtonOn = null
        videoStreamServiceConnected = false

        // postValue delivers on the main thread, so observers see this reset asynchronously.
        // Several quick posts may reach observers as only the last value.
        mutableShouldMicBeOn.postValue(false)
        mutableMicMenuAvailable.postValue(true)
    }

    private fun updateState() {
        updateShouldMicBeOn()
        updateMicMenuAvailable()
    }

    private fun updateShouldMicBeOn() {
        // All five conditions must hold. For example, a granted, connected and toggled-on mic
        // still stays off while a phone call is active or the mic is disabled.
        val shouldMicBeOn: Boolean =
            micIsAvailable() &&
            permissionGranted &&
            videoStreamServiceConnected &&
            (micMenuButtonOn == true) &&
            !isPhoneCallActive

        setShouldMicBeOn(shouldMicBeOn)
    }

    private fun setShouldMicBeOn(shouldMicBeOn : Boolean) {
        mutableShouldMicBeOn.postValue(shouldMicBeOn)
    }

    private fun updateMicMenuAvailable() {
        mutableMicMenuAvailable.postValue(micIsAvailable())
    }

    private fun micIsAvailable() = !micDisabled

    fun setPermissionGranted(granted: Boolean) {
        permissionGranted = granted
        updateState()
    }

    fun setMicDisabled(disabled: Boolean) {
        micDisabled = disabled
        updateState()
    }

    fun getMicDisabled(): Boolean = micDisabled

    fun setVideoStreamServiceConnected(serviceConnected: Boolean) {
        videoStreamServiceConnected = serviceConnected
        updateState()
    }

    /**
     * With forceUpdate false, the value is written only while it is still null, so an existing
     * choice is kept. updateState runs either way.
     */
    fun setMicMenuButtonOn(toggledOn: Boolean, forceUpdate: Boolean = true) {
        if (forceUpdate || micMenuButtonOn == null) {
            micMenuButtonOn = toggledOn
        }
        updateState()
    }

    fun getIsPhoneCallActive(): Boolean = isPhoneCallActive

    fun setIsPhoneCallActive(isActive: Boolean) {
        isPhoneCallActive = isActive
        updateState()
    }
}
