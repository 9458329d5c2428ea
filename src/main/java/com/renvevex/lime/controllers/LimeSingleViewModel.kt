package com.renvevex.lime.controllers

import android.content.Context
import androidx.lifecycle.ViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.libballyhooj.exceptions.NoWorkspacesException
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection
import com.renvevex.lime.hlsdk.client.events.LogoutEvent
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.misc.Foreground
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.misc.Util
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.models.galdr.events.DisclaimerRequiredEvent
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.misc.ModulesAuthFlowManager
import java.io.IOException
import java.net.UnknownHostException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Manages dialog states, connection events, authentication, and navigation triggers.
 * 
 * State management follows UDF pattern:
 * - UI observes StateFlow for dialog visibility and navigation events
 * - UI sends user actions via public methods
 * - ViewModel processes actions and updates state
 */
class LimeSingleViewModel @Inject constructor(
    private val appNameRepository: AppNameRepository,
    private val context: Context
) : ViewModel() {
    
    private val hlClient = HLClient
    
    // State for Upgrade Dialog
    private val _showUpgradeDialog = MutableStateFlow<DialogState?>(null)
    val showUpgradeDialog: StateFlow<DialogState?> = _showUpgradeDialog.asStateFlow()
    
    // State for Auth Error Dialog
    private val _showAuthErrorDialog = MutableStateFlow<DialogState?>(null)
    val showAuthErrorDialog: StateFlow<DialogState?> = _showAuthErrorDialog.asStateFlow()
    
    // Navigation events (one-time consumption)
    private val _navigateOutside = MutableStateFlow<NavigateOutside?>(null)
    val navigateOutside: StateFlow<NavigateOutside?> = _navigateOutside.asStateFlow()
    private var pendingNavigation: NavigateOutside? = null
    
    init {
        // The bus holds a reference to this ViewModel until the matching unregister in onCleared
        // runs. Without it, events would keep reaching a cleared instance.
        EventBus.getDefault().register(this)
    }
    
    /**
     * Handles HLClient connection state changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHLConnectionChanged(connection: HLFullClientConnection) {
        Timber.d("Connection Status: %s", connection.status)
        // Only ERROR shows the upgrade dialog. Every other status is just logged.
        if (connection.status == HLConnectionStatus.ERROR) {
            Timber.e("error connecting to Galdr")
            _showUpgradeDialog.value = DialogState(true)
        }
    }
    
    /**
     * Handles logout events from EventBus.
     */
    @Subscribe
    fun handleLogout(event: LogoutEvent) {
        // A GCM logout only logs here. Local cleanup through doLogout runs only for other logouts.
        if (event.isGcmLogout) {
            Timber.d("doLogout(GCM)")
        } else {
            doLogout()
        }
    }
    
    /**
     * Handles enterprise update events from EventBus.
     */
    @Subscribe
    fun onEnterpriseUpdated(event: OnEnterpriseUpdatedEvent?) {
        ThemeManager.getInstance().setMainColor(context, HLClient.getEnterpriseColor(), true)
        ThemeManager.getInstance().setAppName(context, HLClient.getProductName())
    }
    
    /**
     * Handles user refresh success/failure from EventBus.
     */
    @Subscribe(sticky = true)
    fun onRefreshed(event: RefreshUserEvent) {
        // This subscription is sticky, so a RefreshUserEvent posted before register() is still
        // delivered once this registers. The Crashlytics user id is set before the success check,
        // so it is set on failure too.
        Timber.d("onRefreshed LimeSingleViewModel")
        val userId = hlClient.hlGaldrClient.currentUser.id.toString()
        FirebaseCrashlytics.getInstance().setUserId(userId)
        
        if (!event.isSuccess) {
            val err = event.error
            handleAuthFailedError(err)
        } else {
            // The enterprise flag is persisted only after a successful refresh.
            SharedPrefsUtil.saveSharedSetting(context, "pref_in_enterprise", HLClient.currentUser.inEnterprise())
            ThemeManager.getInstance().setMainColor(context, HLClient.getEnterpriseColor(), true)
            ThemeManager.getInstance().setAppName(context, HLClient.getProductName())
        }
        onUserRefreshed(event)
        // The event is removed last so it is not redelivered to later sticky subscribers.
        EventBus.getDefault().removeStickyEvent(event)
    }
    
    /**
     * Handles disclaimer required event from EventBus.
     */
    @Subscribe
    fun onDisclaimerRequiredEvent(event: DisclaimerRequiredEvent?) {
        Timber.d("show disclaimer activity")
        _navigateOutside.value = Disclaimer
    }
    
    /**
     * Handles authentication failure errors.
     */
    private fun handleAuthFailedError(err: Throwable) {
        // Branch order matters. UnknownHostException is an IOException, so its branch must stay
        // ahead of the protocol check to keep its own message.
        when {
            BallyhooExceptionDB.isBallyhooException(err) -> {
                onRefreshFailed(BallyhooExceptionDB.getDescription(err))
            }
            err is UnknownHostException -> {
                onRefreshFailed(R.string.UNKNOWN_HOST_ERROR)
            }
            err is NoWorkspacesException -> {
                onRefreshFailed(R.string.no_workspaces_message)
            }
            // An IOException whose message matches INVALID_PROTOCOL, ignoring case, opens the
            // upgrade dialog instead of reporting a sign-in error.
            err is IOException && err.message.equals(context.getString(R.string.INVALID_PROTOCOL), ignoreCase = true) -> {
                _showUpgradeDialog.value = DialogState(true)
            }
            else -> {
                onRefreshFailed(R.string.SIGN_IN_ERROR_MESSAGE)
            }
        }
    }
    
    /**
     * Called after a user refresh event has been handled.
     */
    fun onUserRefreshed(@Suppress("UNUSED_PARAMETER") event: RefreshUserEvent) {
        Timber.d("onUserRefreshed")
    }
    
    /**
     * Called when refresh fails.
     */
    private fun onRefreshFailed(@Suppress("UNUSED_PARAMETER") errorMessage: Int) {
        Timber.d("onRefreshFailed")
    }
    
    /**
     * Performs logout operations.
     */
    private fun doLogout() {
        Timber.d("doLogout()")

        ModulesAuthFlowManager.userLogout()

        // Remove the device push id from the server if one was registered
        if (SharedPrefsUtil.readSharedSetting(context, "registration_id", null) != null) {
            HLClient.deleteDevicePushId(Util.getDeviceId(context))
        }

        SharedPrefsUtil.clearSharedPrefs(context)

        if (HLGssVideoManager.isInCall) {
            // _navigateOutside holds a single value. The WelcomeActivity navigation below waits
            // until the UI has consumed StopCallService.
            _navigateOutside.value = StopCallService
        }

        // Reset tutorial flag when logging out
        LimeApp.showTutorial = true

        val current = Foreground.get().current
        // Skipped when WelcomeActivity is already current, so logging out from there does not open
        // it again.
        if (current !is com.renvevex.lime.controllers.welcome.WelcomeActivity) {
            if (_navigateOutside.value == StopCallService) {
                pendingNavigation = WelcomeActivity
            } else {
                _navigateOutside.value = WelcomeActivity
            }
        }
    }
    
    /**
     * Gets the app name, falling back to "HL".
     */
    fun getAppName(): String = appNameRepository.getAppName() ?: "HL"
    
    // -------------------------------------------------------------------------
    // UI Event Handlers
    // -------------------------------------------------------------------------
    
    /**
     * Called when user confirms upgrade dialog (navigates to Google Play).
     */
    fun onUpgradeConfirmed() {
        // Confirming leaves DialogState(false), while dismissing resets to null, so observers can
        // tell the two outcomes apart.
        _showUpgradeDialog.value = DialogState(false)
        _navigateOutside.value = GooglePlayMarket
    }
    
    /**
     * Called when upgrade dialog is dismissed (cancelled).
     */
    fun onUpgradeDialogDismissed() {
        _showUpgradeDialog.value = null
    }
    
    /**
     * Called when user confirms auth error dialog (sign out).
     */
    fun onAuthErrorDialogConfirmed() {
        _showAuthErrorDialog.value = DialogState(false)
        doLogout()
    }
    
    /**
     * Called when auth error dialog is dismissed (cancelled).
     */
    fun onAuthErrorDialogDismissed() {
        _showAuthErrorDialog.value = null
    }
    
    /**
     * Called when authentication fails.
     */
    fun onAuthenticationFailed(e: Throwable?) {
        // A deactivated account or no workspaces asks the user first. An invalid token logs out at
        // once. Any other error changes nothing.
        if (BallyhooExceptionDB.isAccountDeactivatedException(e) || e is NoWorkspacesException) {
            _showAuthErrorDialog.value = DialogState(true)
        } else if (BallyhooExceptionDB.isInvalidTokenException(e)) {
            doLogout()
        }
    }
    
    /**
     * Called after navigation event is consumed by UI.
     */
    fun onNavigateOutsideConsumed() {
        // A StateFlow replays its current value to new collectors, so the destination is replaced
        // after use by any waiting one, or reset, to keep it from firing again.
        _navigateOutside.value = pendingNavigation
        pendingNavigation = null
    }
    
    override fun onCleared() {
        EventBus.getDefault().unregister(this)
    }
}
