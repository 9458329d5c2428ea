/*
 * Runs the register-device-by-PIN screen and publishes its data through one immutable state flow.
 * Picking a data center shuts down and reconfigures the HL client on the IO dispatcher, then
 * publishes the app-link host. Fetching a PIN stores it and publishes it. If the PIN has not
 * expired, a poll of registration status is posted to the main-thread Handler. Polling repeats
 * only while shouldPoll is set and the failure is a registration-incomplete exception. On success
 * it saves the data center, resets the stored PIN, stops polling and publishes the authenticated
 * user.
 */
package com.renvevex.lime.controllers.welcome

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvevex.libballyhooj.client.models.PinResponse
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.HLSDKConfig
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser
import com.renvevex.lime.hlsdk.misc.Environment
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.models.HLAuthenticationHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class RegisterDeviceByPinViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Delay in milliseconds before the first poll after a live PIN and between each later
         * poll.
         */
        private const val REGISTRATION_STATUS_POLL_DELAY: Long = 5000 // 5 seconds
        /**
         * Passed as the port argument of HLSDKConfig for every data center.
         */
        const val PORT: Int = 443
    }

    /**
     * Every change goes through _uiState.update with copy, so collectors always receive a new
     * snapshot.
     */
    data class RegisterDeviceByPinUiState(
        val isLoading: Boolean = false,
        val host: String = "",
        val isDataCenterChanged: Boolean = false,
        val pin: PinResponse? = null,
        val chronometerStatus: ChronometerStatus = ChronometerStatus.NORMAL,
        val hlAuthenticatedUser: HLAuthenticatedUser? = null
    )

    enum class ChronometerStatus {
        NORMAL,
        WARNING,
        EXPIRED
    }

    val shouldShowDataCenterPicker: Boolean = true

    /**
     * Becomes true only after a successful fetchPinData and is never reset here.
     */
    var hasFirstPin: Boolean = false
        private set

    private val _uiState = MutableStateFlow(RegisterDeviceByPinUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * pollingRunnable is posted to the main looper, so each poll is started on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var selectedDataCenter: Environment.DataCenter? = null
    /**
     * Only the failure path reads this flag. Clearing it does not remove a poll that is already
     * posted; that poll still runs.
     */
    private var shouldPoll: Boolean = true

    /**
     * Nothing on this path clears isLoading; it stays true until setPin or a failed fetchPinData
     * resets it.
     */
    fun setDataCenter(dataCenterName: String) {
        setIsLoading(true)
        viewModelScope.launch {
            obtainDataCenter(dataCenterName)
        }

    }

    private suspend fun obtainDataCenter(dataCenterName: String) {
        withContext(Dispatchers.IO) {
            val dataCenter = getDataCenterFromString(dataCenterName)
            selectedDataCenter = dataCenter
            // The old client is shut down before the new config is set and the full client is
            // restarted.
            HLClient.shutdown()

            val environmentConfig = Environment.ENVIRONMENT_CONFIG[dataCenter.label]
            // Fixed fallback hosts are used only when the label has no config entry at all.
            val apiHost = if (environmentConfig != null) {
                environmentConfig["fermata_host"]
            } else {
                "https://api.service.example"
            }
            val ballyhooHost = if (environmentConfig != null) {
                environmentConfig["ballyhoo_host"]
            } else {
                "push.service.example"
            }

            val config = HLSDKConfig(null,
                apiHost,
                "YOUR_API_KEY",
                ballyhooHost,
                PORT,
                true)
            HLClient.setConfig(config)

            HLAuthenticationHelper.startHLFullClient()

            val configuredHost = Environment.ENVIRONMENT_CONFIG[dataCenter.label]
            val host = configuredHost?.get("app_link_host") ?: "links.service.example"

            // Selecting the same data center again keeps the same host, so isDataCenterChanged is
            // not raised again.
            if (host != _uiState.value.host) {
                _uiState.update {
                    it.copy(host = host, isDataCenterChanged = true)
                }
            }
        }
    }

    /**
     * The UI calls this after reacting to a host change; otherwise the flag stays true in every
     * later snapshot.
     */
    fun onDataCenterChangeHandled() {
        _uiState.update {
            it.copy(isDataCenterChanged = false)
        }
    }

    /**
     * The label match is case-sensitive, but "eu" matches in any case. Example: "EU" resolves to
     * the "eu1" data center, and an unknown name such as "xyz" returns the default.
     */
    private fun getDataCenterFromString(dataCenterName: String): Environment.DataCenter {
        val dataCenters = Environment.DataCenter.values()
        for (dataCenter in dataCenters) {
            if (dataCenter.label.equals(dataCenterName)) {
                return Environment.DataCenter.getDataCenterFromLabel(dataCenterName)
            }
        }
        if (dataCenterName.equals("eu", true)) {
            return Environment.DataCenter.getDataCenterFromLabel("eu1")
        }
        return Environment.DEFAULT_DATACENTER
    }

    fun setChronometerStatus(chronometerStatus: ChronometerStatus) {
        _uiState.update {
            it.copy(chronometerStatus = chronometerStatus)
        }
    }

    /**
     * The remaining time is startTime plus lifeTime converted to milliseconds, minus
     * elapsedRealtime. Example: startTime 100000 and lifeTime 300 give expiry at 400000. At 250000
     * the result is 150000, so the PIN is NORMAL and polling starts. At 410000 the result is
     * -10000, so it is EXPIRED and no poll is posted. Exactly 0 still counts as live.
     */
    fun setPin(pin: PinResponse) {
        var chronometerStatus = ChronometerStatus.NORMAL
        val duration =
            pin.startTime + TimeUnit.SECONDS.toMillis(pin.lifeTime.toLong()) - SystemClock.elapsedRealtime()

        if (duration < 0) {
            chronometerStatus = ChronometerStatus.EXPIRED
        } else {
            shouldPoll = true
            runStatusPolling()
        }

        _uiState.update {
            it.copy(
                isLoading = false,
                pin = pin,
                chronometerStatus = chronometerStatus
            )
        }
    }

    /**
     * Removing any pending poll first leaves at most one queued, so repeated setPin calls do not
     * stack polls.
     */
    private fun runStatusPolling() {
        handler.removeCallbacks(pollingRunnable)
        handler.postDelayed(pollingRunnable, REGISTRATION_STATUS_POLL_DELAY)
    }

    fun getPinValue(): PinResponse? {
        return _uiState.value.pin
    }

    fun setShouldPoll(shouldPoll: Boolean) {
        this.shouldPoll = shouldPoll
    }

    @Suppress("LongMethod")
    fun fetchPinData(deviceId: String) {
        setIsLoading(true)
        // On success the PIN's toString form is saved under "sp_pin_value" before it is published.
        // On failure only the loading flag is cleared.
        HLClient.generateAppliancePin(deviceId)
            .done { pinResponse ->
                Timber.d("ANDR-2514 we got a PIN: %s", pinResponse.pin)
                SharedPrefsUtil.saveSharedSetting(
                    getApplication(),
                    "sp_pin_value",
                    pinResponse.toString()
                )

                setPin(pinResponse)
                hasFirstPin = true
            }
            .fail { throwable ->
                Timber.e(throwable, "ANDR-2504 error getting pin")
                setIsLoading(false)
            }
    }

    private fun setIsLoading(isLoading: Boolean) {
        _uiState.update {
            it.copy(isLoading = isLoading)
        }
    }

    private val pollingRunnable = Runnable { pollApplianceRegistrationStatus() }

    /**
     * Both conditions must hold. Any other exception type ends polling even while shouldPoll is
     * true.
     */
    private fun shouldContinuePolling(throwable: Throwable): Boolean {
        return shouldPoll && BallyhooExceptionDB.isRegistrationIncompleteException(throwable)
    }

    private fun pollApplianceRegistrationStatus() {
        // Uses the uuid of the currently published PIN, which is null if no PIN has been set.
        HLClient.pollApplianceRegistrationStatus(getApplication(), _uiState.value.pin?.uuid)
            .done { hlAuthenticatedUser ->
                Timber.d("ANDR-2507 got auth")
                // Falls back to the default label when setDataCenter was never called.
                val selectedDataLabel = selectedDataCenter?.label ?: Environment.DEFAULT_DATACENTER.label
                SharedPrefsUtil.saveSharedSetting(getApplication(), "hl_data_center", selectedDataLabel)
                RegisterDeviceByPinFragment.resetSharedPrefsPin(getApplication())
                shouldPoll = false
                _uiState.update {
                    it.copy(hlAuthenticatedUser = hlAuthenticatedUser)
                }
            }
            .fail { throwable: Throwable ->
                Timber.e(throwable, "ANDR-2507 error getting registration status")
                if (shouldContinuePolling(throwable)) {
                    runStatusPolling()
                } else {
                    // Polling stays off until a later setPin with an unexpired PIN sets the flag
                    // again.
                    shouldPoll = false
                }
            }
    }
}
