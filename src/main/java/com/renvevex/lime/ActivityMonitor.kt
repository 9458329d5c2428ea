/*
 * Drives automatic sign-in from the activity lifecycle, registered as an Application callback and
 * an EventBus subscriber. Each activity start requests the full client. Each resume either sends
 * the user back to WelcomeActivity or calls tryLogin, and a CONNECTED event also calls tryLogin.
 * tryLogin may first switch the data center from a deep link, then chooses instant-user
 * authentication, a direct success, or credential or anonymous authentication. Every result
 * reaches onAuthenticationSuccess or onAuthenticationFailed; some failures show a dialog whose
 * buttons lead to doLogout. The shared state is currentActivity, which is set on resume and
 * cleared on pause, and the autoAuthInProcess flag.
 */
package com.renvevex.lime

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.webkit.URLUtil
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renvevex.libballyhooj.client.models.LinkDataCenter
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.libballyhooj.exceptions.NoWorkspacesException
import com.renvevex.lime.controllers.ClientActivity
import com.renvevex.lime.controllers.LimeSingleActivity
import com.renvevex.lime.controllers.contracts.AnonymousNameProvider
import com.renvevex.lime.controllers.contracts.DeepLinkActivity
import com.renvevex.lime.controllers.contracts.InstantUserHandler
import com.renvevex.lime.controllers.contracts.LoginNextIntentProvider
import com.renvevex.lime.controllers.welcome.WelcomeActivity
import com.renvevex.lime.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory
import com.renvevex.lime.hlsdk.misc.Foreground
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.misc.Util
import com.renvevex.lime.misc.ModulesAuthFlowManager
import com.renvevex.lime.models.DataCenterChanger
import com.renvevex.lime.models.HLAuthenticationHelper
import com.renvevex.lime.services.BallyhooService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class ActivityMonitor : Application.ActivityLifecycleCallbacks, HLDialogFragment.HLDialogListener {
    /**
     * Stops tryLogin from starting a second automatic login while one is running. tryLogin and
     * performLogin set it, and it is cleared on every success or failure, or when an instant user
     * needs no authentication.
     */
    private var autoAuthInProcess = false
    /**
     * Holds the activity that is resumed at the moment, or null between a pause and the next
     * resume. tryLogin, the failure dialog and doLogout act only on this activity.
     */
    private var currentActivity: Activity? = null

    /**
     * The check is needed because EventBus throws if the same subscriber is registered twice.
     * Until this runs, onHLConnectionChanged receives no events.
     */
    fun registerToEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Runs on the main thread, so it touches currentActivity and autoAuthInProcess on the same
     * thread as the lifecycle callbacks. Only the CONNECTED status leads to a login attempt; every
     * other status is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHLConnectionChanged(connection: HLFullClientConnection) {
        if (connection.status == HLConnectionStatus.CONNECTED) {
            tryLogin()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    /**
     * Runs for every activity start, with no check here, so the full client start is requested
     * again each time.
     */
    override fun onActivityStarted(activity: Activity) {
        Timber.d("ANDR-2929 onActivityStarted: %s", activity.javaClass.simpleName)
        HLAuthenticationHelper.startHLFullClient()
    }

    override fun onActivityResumed(activity: Activity) {
        // Set before the WelcomeActivity return so a welcome screen is still recorded. tryLogin
        // then skips it, and doLogout can still start activities from it.
        currentActivity = activity

        if (activity is WelcomeActivity) {
            return
        }

        // CLEAR_TASK with NEW_TASK empties the back stack, so the resumed activity is removed. Its
        // login intent is passed along as EXTRA_INTENT, and overridePendingTransition(0, 0) hides
        // the switch. The return skips tryLogin.
        if (shouldKickBackToWelcomeActivity(activity)) {
            val welcomeActivity = Intent(activity, WelcomeActivity::class.java)
            welcomeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            if (activity is LoginNextIntentProvider) {
                val nextIntent: Intent? = activity.getLoginIntent()
                welcomeActivity.putExtra(Intent.EXTRA_INTENT, nextIntent)
            }
            ContextCompat.startActivity(activity, welcomeActivity, null)
            activity.overridePendingTransition(0, 0)
            return
        }

        tryLogin()
    }

    override fun onActivityPaused(activity: Activity) {
        currentActivity = null
    }

    private fun tryLogin() {
        val activity = currentActivity
        if (activity != null && activity !is WelcomeActivity && !autoAuthInProcess) {
            // The flag is set before the coroutine starts, so a CONNECTED event that arrives
            // during the resume is ignored. checkDataCenter is awaited before a path is chosen, so
            // authentication runs against the data center named by the link.
            autoAuthInProcess = true
            MainScope().launch {
                checkDataCenter(activity)

                // A pending deep link forces the authentication branch, even when the helper
                // reports that no authentication is needed.
                val needsToBeHandled = (activity is DeepLinkActivity && activity.isLinkNeedsToBeHandled)

                if (activity is InstantUserHandler && activity.isInstantUser) {
                    handleInstantUserLogin(activity, activity)
                } else if (!HLAuthenticationHelper.needAuthenticate() && !needsToBeHandled) {
                    // A null user means the session is already valid. onAuthenticationSuccess then
                    // skips the activity callbacks and the saved preferences, but it still starts
                    // the service.
                    onAuthenticationSuccess(activity, null)
                } else {
                    handleNonInstantUserLogin(activity)
                }
            }
        }
    }

    private suspend fun handleNonInstantUserLogin(activity: Activity) {
        if (!HLAuthenticationHelper.needAuthenticate() && HLClient.currentUser.isAnonymous) {
            // An anonymous user who does not need to authenticate is logged out before logging in again.
            HLAuthenticationHelper.logout()
        }
        // Computed once and passed to performLogin, which asks for anonymous access only when the
        // activity allows it.
        val anonymousSupported = supportsAnonymousLogin(activity)
        // Without saved credentials, an anonymous login first asks the user for a display name.
        if (anonymousSupported && !HLAuthenticationHelper.hasSavedCredentials() && activity is AnonymousNameProvider) {
            activity.requestAnonymousDisplayName { displayName: String? -> performLogin(activity, true, displayName) }
        } else {
            performLogin(activity, anonymousSupported, null)
        }

        if (activity is DeepLinkActivity) {
            // performLogin only starts the request, so this runs before authentication finishes.
            // In the display-name branch it also runs before a name has been given.
            activity.onLinkHandled()
        }
    }

    /**
     * Acts only on a DeepLinkActivity whose link is a valid URL. The data center of the link is
     * looked up by suspending, and a switch is made only if it differs from the current one. Any
     * exception is logged and swallowed, so login goes on with the current data center.
     */
    private suspend fun checkDataCenter(activity: Activity) {
        if (activity !is DeepLinkActivity) {
            return
        }

        try {
            val deepLink = activity.getDeepLink()
            if (!URLUtil.isValidUrl(deepLink)) {
                return
            }

            val currentEnvironment = DataCenterChanger.getCurrentDataCenter(activity)
            val linkDataCenter: LinkDataCenter = DataCenterChanger.getLinkDataCenterSuspend(deepLink)
            if (linkDataCenter.environment != currentEnvironment) {
                DataCenterChanger.changeDataCenter(activity, linkDataCenter.environment)
            }
        } catch (e: Exception) {
            Timber.e(e, "Error getting data center")
        }
    }

    /**
     * Its one caller passes the same object as both arguments. After a successful authentication,
     * the link is saved under "instant_user_link" before the success handling runs.
     */
    private fun handleInstantUserLogin(instantUserHandler: InstantUserHandler, activity: Activity) {
        val link = instantUserHandler.loginLink
        if (HLAuthenticationHelper.instantUserNeedAuthenticate(link)) {
            val authenticatePromise = HLAuthenticationHelper.authenticateInstantUser(link)
            authenticatePromise.then({ authenticatedUser: HLAuthenticatedUser ->
                SharedPrefsUtil.saveSharedSetting(
                    activity, "instant_user_link", link
                )
                onAuthenticationSuccess(activity, authenticatedUser)
            }, { throwable -> this.onAuthenticationFailed(activity, throwable) })
        } else {
            // No authentication is needed, so the flag is cleared without calling
            // onAuthenticationSuccess, and the service is not started on this path.
            autoAuthInProcess = false
        }
    }

    private fun performLogin(
        activity: Activity, anonymousSupported: Boolean,
        anonymousDisplayName: String?
    ) {
        // The flag is set again because this can run later, from the display-name callback. The
        // success and failure handlers clear it.
        autoAuthInProcess = true
        val authenticatePromise =
            HLAuthenticationHelper.authenticate(anonymousSupported, anonymousDisplayName)
        authenticatePromise.then({ authenticatedUser: HLAuthenticatedUser ->
            onAuthenticationSuccess(
                activity,
                authenticatedUser
            )
        }, { throwable: Throwable ->
            onAuthenticationFailed(
                activity,
                throwable
            )
        })
    }

    /**
     * Entry point for an explicit username and password from a ClientActivity. It does not set
     * autoAuthInProcess, but both outcomes clear it.
     */
    fun authenticateUsernamePassword(activity: ClientActivity, username: String, password: String) {
        val authenticatePromise = HLClient.authenticate(username, password)
        authenticatePromise.then({ authenticatedUser: HLAuthenticatedUser ->
            onAuthenticationSuccess(
                activity,
                authenticatedUser
            )
        }, { throwable: Throwable ->
            onAuthenticationFailed(
                activity,
                throwable
            )
        })
    }

    /**
     * Same flow as authenticateUsernamePassword, but with an OAuth access token and a refresh
     * token.
     */
    fun authenticateOauthToken(activity: ClientActivity, authToken: String, refreshToken: String) {
        val authenticatePromise = HLClient.authenticateOauthToken(authToken, refreshToken)
        authenticatePromise.then({ authenticatedUser: HLAuthenticatedUser ->
            onAuthenticationSuccess(
                activity,
                authenticatedUser
            )
        }, { throwable: Throwable ->
            onAuthenticationFailed(
                activity,
                throwable
            )
        })
    }

    fun onAuthenticationSuccess(activity: Activity, authenticatedUser: HLAuthenticatedUser?) {
        autoAuthInProcess = false
        if (authenticatedUser != null) {
            // These two checks are separate ifs, so an activity of both types is notified twice.
            if (activity is ClientActivity) {
                activity.onAuthenticationSuccess(authenticatedUser)
            }
            if (activity is LimeSingleActivity) {
                activity.onAuthenticationSuccess(authenticatedUser)
            }
            // hasRefreshToken reads this key, so a later resume with a saved token is not sent
            // back to WelcomeActivity.
            SharedPrefsUtil.saveSharedSetting(
                activity,
                "pref_refreshToken",
                authenticatedUser.refreshToken
            )
            SharedPrefsUtil.saveSharedSetting(
                activity,
                "pref_current_user_id",
                authenticatedUser.userId
            )
        }
        activity.startService(Intent(LimeApp.getContext(), BallyhooService::class.java))
        ModulesAuthFlowManager.onUserAuthenticated()
    }

    /**
     * The first matching type wins. ClientActivity and LimeSingleActivity handle the error
     * themselves, any other AppCompatActivity goes through handleHLLogout, and a plain Activity is
     * always logged out.
     */
    private fun onAuthenticationFailed(activity: Activity, throwable: Throwable) {
        autoAuthInProcess = false
        if (activity is ClientActivity) {
            activity.onAuthenticationFailed(throwable)
        } else if (activity is LimeSingleActivity) {
            activity.onAuthenticationFailed(throwable)
        } else if (activity is AppCompatActivity) {
            handleHLLogout(activity, throwable)
        } else {
            doLogout()
        }
    }

    /**
     * The dialog is shown on currentActivity, which may differ from the activity that failed. Its
     * tag "authentication_failed" is matched by the dialog callbacks. Errors that are neither of
     * these kinds nor an invalid token lead to no action.
     */
    private fun handleHLLogout(activity: AppCompatActivity, throwable: Throwable) {
        if (BallyhooExceptionDB.isAccountDeactivatedException(throwable)
            || (throwable is NoWorkspacesException)
        ) {
            val topActivity = currentActivity
            if (topActivity is AppCompatActivity && !topActivity.isFinishing) {
                val hlDialogFragment = HLDialogFragment.newAlertInstance(
                    R.string.ALERT_ERROR_HEADING,
                    R.string.no_workspaces_message
                )
                // Not cancelable, so the user must press a button, and both buttons lead to
                // doLogout.
                hlDialogFragment.setCancelable(false)
                hlDialogFragment.setHlDialogListener(this)
                hlDialogFragment.show(topActivity.supportFragmentManager, "authentication_failed")
            }
        } else if (BallyhooExceptionDB.isInvalidTokenException(throwable)) {
            doLogout()
        }
    }

    private fun doLogout() {
        Timber.d("doLogout()")
        ModulesAuthFlowManager.userLogout()
        // If no activity is resumed, only the module logout runs. Preferences, the push ID and
        // navigation are left untouched.
        val topActivity = currentActivity
        if (topActivity != null) {
            val context = topActivity
            // The ID is read before clearSharedPrefs runs, because clearing would remove it. The
            // device push ID is deleted only when a registration ID was stored.
            val registrationId =
                SharedPrefsUtil.readSharedSetting(context, "registration_id", null)
            if (registrationId != null) {
                HLClient.deleteDevicePushId(Util.getDeviceId(context))
            }

            SharedPrefsUtil.clearSharedPrefs(context)

            LimeApp.showTutorial = true

            // Skipped when the foreground activity is already WelcomeActivity, so no second
            // welcome screen is stacked.
            if (Foreground.get().current !is WelcomeActivity) {
                val welcomePage = Intent(context, WelcomeActivity::class.java)
                welcomePage.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                )
                topActivity.startActivity(welcomePage)
            }
        }
    }

    private fun shouldKickBackToWelcomeActivity(activity: Activity): Boolean {
        val deviceProfile = DeviceProfileFactory.getInstance().deviceProfile
        val keepUserSignedIn = deviceProfile.isAutoLogin
        // Returns true only when auto-login is off (the default comes from the device profile), no
        // refresh token is saved, and the last term holds. For example, with the disclaimer
        // accepted and a non-anonymous user, the last term is false, so the user stays. With the
        // disclaimer not accepted and an activity that supports neither anonymous nor instant
        // login, the result is true.
        return !SharedPrefsUtil.readSharedSetting(activity, "pref_autologin", keepUserSignedIn)
                && !hasRefreshToken(activity)
                && (if (HLClient.isDisclaimerAccepted()) (HLClient.currentUser.isAnonymous && !supportsAnonymousLogin(activity) && !supportsInstantUserLogin(activity)) else (!supportsAnonymousLogin(
            activity
        )
                && !supportsInstantUserLogin(activity)))
    }

    private fun hasRefreshToken(activity: Activity): Boolean {
        // The empty default makes a missing key count as having no token.
        val refreshToken = SharedPrefsUtil.readSharedSetting(
            activity, "pref_refreshToken",
            ""
        )
        return !TextUtils.isEmpty(refreshToken)
    }

    private fun supportsAnonymousLogin(activity: Activity): Boolean {
        // A ClientActivity decides for itself. Among all other activities, only InCallActivity
        // allows anonymous login.
        if (activity is ClientActivity) {
            return activity.supportsAnonymousLogin()
        } else return activity is InCallActivity
    }

    private fun supportsInstantUserLogin(activity: Activity): Boolean {
        return activity is InstantUserHandler && activity.isInstantUser
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onDialogPositiveClick(dialogFragment: HLDialogFragment) {
        // Both buttons lead to logout for the failure dialog; dismiss and cancel do nothing.
        if (dialogFragment.tag == "authentication_failed") {
            doLogout()
        }
    }

    override fun onDialogNegativeClick(dialogFragment: HLDialogFragment) {
        if (dialogFragment.tag == "authentication_failed") {
            doLogout()
        }
    }

    override fun onDialogDismissed(dialogFragment: HLDialogFragment) {
    }

    override fun onDialogCanceled(dialogFragment: HLDialogFragment) {
    }

    companion object {
        private const val PARAM_REQUIRE_NAME = "require_name"
        private const val ASK_NAME: String = "ask"

        private const val PARAM_DISPLAY_NAME = "display_name"

        /**
         * Returns null when the link has no display_name parameter.
         */
        fun getDisplayNameFromMeetUri(meetUri: Uri): String? {
            return meetUri.getQueryParameter(PARAM_DISPLAY_NAME)
        }

        /**
         * True only for an exact "ask". For example, ?require_name=ask gives true, while
         * require_name=yes or a missing parameter gives false, since comparing with null is false.
         */
        fun shouldAskForNameFromMeetUri(meetUri: Uri): Boolean {
            return (ASK_NAME == meetUri.getQueryParameter(PARAM_REQUIRE_NAME))
        }
    }
}
