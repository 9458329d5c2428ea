/*
 * Provides shared behavior for the app's activities: it injects dependencies, requests the full
 * client connection on every start, keeps itself registered as the current activity while resumed,
 * and serves a lazily branded theme. Its event-bus subscribers turn connection errors, logouts,
 * enterprise updates, user refreshes and disclaimer requests into theming, dialogs or a full
 * logout. Dialogs tagged authentication_failed send their button clicks back here to doLogout,
 * which clears session state and restarts at WelcomeActivity. Subclasses must implement
 * onUserRefreshed and may override the status, failure and success hooks. The remaining helpers
 * show dialogs and toasts, pick images, check permission rationale and build FileProvider URIs.
 */
package com.renvevex.lime.controllers

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.libballyhooj.exceptions.NoWorkspacesException
import com.renvevex.lime.Constants
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.controllers.welcome.WelcomeActivity
import com.renvevex.lime.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection
import com.renvevex.lime.hlsdk.client.events.LogoutEvent
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.misc.Foreground
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.misc.Util
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.models.galdr.events.DisclaimerRequiredEvent
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.misc.ModulesAuthFlowManager
import com.renvevex.lime.models.CurrentActivity
import com.renvevex.lime.models.HLAuthenticationHelper
import com.renvevex.lime.services.HLInCallService

import java.io.File
import java.io.IOException
import java.net.UnknownHostException

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

/**
 * This class provides common services needed by the app's activities. Most
 * activities should extend this class.
 */
abstract class ClientActivity : EventBusActivity(),
    HLDialogFragment.HLDialogListener {
    /**
     * Filled in by the injection in onCreate. The connection-error handler reads appName from it
     * with a non-null assertion, so it must be set before that handler runs.
     */
    @Inject
    @JvmField
    var appNameRepository: AppNameRepository? = null

    /**
     * Cache for getTheme. It is built once, so a branded style that ThemeManager reports later is
     * not applied to this activity's existing theme.
     */
    private var
            brandedTheme: Resources.Theme? = null

    /**
     * The last toast shown by showToast, kept so the next call can cancel it before showing a new
     * one.
     */
    private var toast: Toast? = null

    /**
     * Exposes the HLClient singleton as a plain Java field for subclasses. It is the same object
     * that this class also uses directly as HLClient.
     */
    @JvmField
    protected val hlClient: HLClient = HLClient

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so injected fields are populated before the
        // superclass and any later callback or event handler reads them.
        LimeApp.appComponent.limeActivityComponent().create().inject(this)
        super.onCreate(savedInstanceState)
        Timber.d(">>>>>>> " + javaClass.simpleName + " onCreate")
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not only on creation, so each time an activity of this type becomes
        // visible the full client is asked to start.
        HLAuthenticationHelper.startHLFullClient()
    }

    override fun getTheme(): Resources.Theme {
        // On the first request it takes the base theme. When ThemeManager reports a non-zero main
        // style id, that style is applied with force=true, so its attributes override the base
        // ones. A zero id leaves the base theme unchanged.
        if (brandedTheme == null) {
            brandedTheme = super.getTheme()
            if (ThemeManager.getInstance().getMainStyleResourceId(this@ClientActivity) != 0)
                brandedTheme!!.applyStyle(
                    ThemeManager.getInstance().getMainStyleResourceId(this@ClientActivity),
                    true
                )
        }
        return brandedTheme!!
    }

    /**
     * Creates and initializes an action bar with an icon on the left that allows back navigation
     */
    protected fun setupBasicActionBar(title: Int) {
        // The layout must contain a Toolbar with id toolbar_actionbar. The title and the home
        // display flag are only set when the support action bar exists after installation.
        val toolbar = findViewById<Toolbar>(R.id.toolbar_actionbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        if (supportActionBar != null)
            supportActionBar!!.setTitle(title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    }

    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        // Each time an action bar is installed, this wires the optional update banner button.
        // Layouts without that button skip it.
        val button = findViewById<Button>(R.id.update_banner_button)
        if (button != null) {
            button.setOnClickListener {
                val packageName = packageName
                // First tries to open the store app through the market scheme. If no activity
                // handles that intent, it falls back to opening the store's web page for the same
                // package.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    Timber.e(e)
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.d(">>>>>>> " + javaClass.simpleName + " onResume")
        // Registers this activity as current only while it is resumed. onPause removes it again,
        // so each resume and pause pair adds and removes it once.
        CurrentActivity.add(this)
    }

    override fun onPause() {
        super.onPause()
        CurrentActivity.remove(this)
    }

    /**
     * Delivered on the main thread, so the hook and the dialog can touch the UI. Subclasses see
     * every status through onHLConnectionStatusChanged before the ERROR dialog is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onHLConnectionChanged(connection: HLFullClientConnection) {
        Timber.d("Connection Status: %s", connection.status)
        onHLConnectionStatusChanged(connection.status)

        if (connection.status === HLConnectionStatus.ERROR) {
            Timber.e("error connecting to Galdr")
            // The "authentication_failed" tag makes a click on the dialog log the user out.
            alertDialogWithLink(
                resources.getString(R.string.ALERT_INVALID_PROTOCOL_HEADING),
                getString(R.string.INVALID_PROTOCOL_MSG, appNameRepository!!.appName),
                R.string.HELP_LIGHTNING_URL, "authentication_failed"
            )
        }
    }


    /**
     * Handle a [LogoutEvent] by invoking the [doLogout] method, unless it is a GCM logout.
     *
     * @see EventBus
     */
    @Subscribe
    fun handleLogout(event: LogoutEvent) {
        // A GCM-triggered logout is only logged here. Every other LogoutEvent runs the full
        // doLogout sequence.
        if (event.isGcmLogout()) {
            Timber.d("doLogout(GCM)")
        } else
            doLogout()
    }

    /**
     * Applies the branding of the updated enterprise.
     *
     * @see EventBus
     */
    @Subscribe
    fun onEnterpriseUpdated(evt: OnEnterpriseUpdatedEvent?) {
        // Reapplies branding from the client's current enterprise color and product name. The
        // event itself is never read, so a null event is accepted.
        ThemeManager.getInstance().setMainColor(this@ClientActivity, HLClient.getEnterpriseColor(), true)
        ThemeManager.getInstance().setAppName(this@ClientActivity, HLClient.getProductName())
    }

    protected fun doLogout() {
        Timber.d("doLogout()")
        ModulesAuthFlowManager.userLogout()
        // The stored registration_id decides whether the device's push id is deleted through the
        // client. This check runs before the shared preferences are cleared below.
        if (SharedPrefsUtil.readSharedSetting(
                this,
                "registration_id",
                null
            ) != null
        )
            hlClient.deleteDevicePushId(Util.getDeviceId(baseContext))

        SharedPrefsUtil.clearSharedPrefs(this)


        //If user is in a call, end it
        if (HLGssVideoManager.isInCall) {
            // Hangs up through the in-call service, so an active call is ended as part of logging
            // out.
            this.startService(HLInCallService.createHangupIntent(this, false))
        }
        LimeApp.showTutorial = true
        // The restart is skipped when WelcomeActivity is already in front. Otherwise NEW_TASK with
        // CLEAR_TASK removes every activity in the task, so Back cannot return to a signed-in
        // screen.
        if (Foreground.get().current !is WelcomeActivity) {
            val welcome = Intent(this, WelcomeActivity::class.java)
            welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(welcome)
        }
    }

    /**
     * The User has been refreshed. On success, save the inEnterprise flag in
     * [SharedPreferences] and apply any custom branding; otherwise handle the error.
     *
     * @param event The RefreshUserEvent
     */
    @Subscribe(sticky = true)
    fun onRefreshed(event: RefreshUserEvent) {
        Timber.d("onRefreshed %s", localClassName)
        // The sticky subscription still delivers an event posted before this activity registered.
        // The Crashlytics user id is set before the success check, so it is also set when the
        // refresh failed.
        val userId = HLClient.hlGaldrClient.getCurrentUser().id.toString()
        FirebaseCrashlytics.getInstance().setUserId(
            userId
        )
        if (event.isSuccess()) {
            // Store the inEnterprise flag
            SharedPrefsUtil.saveSharedSetting(this@ClientActivity, "pref_in_enterprise", HLClient.currentUser.inEnterprise())

            // Apply any custom branding provided by this Enterprise.
            ThemeManager.getInstance().setMainColor(this@ClientActivity, HLClient.getEnterpriseColor(), true)
            ThemeManager.getInstance().setAppName(this@ClientActivity, HLClient.getProductName())
        } else {
            val error = event.error
            handleAuthFailedError(error)
        }
        // onUserRefreshed runs for both outcomes, after branding or error handling. Removing the
        // sticky event afterwards lets the first activity that handles it consume it, so
        // activities that register later do not receive the same refresh again.
        onUserRefreshed(event)
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe
    fun onDisclaimerRequiredEvent(evt: DisclaimerRequiredEvent?) {
        Timber.d("show disclaimer activity")
        val intent = Intent(this@ClientActivity, DisclaimerActivity::class.java)
        startActivity(intent)
    }

    fun handleAuthFailedError(err: Throwable) {
        // The checks run in order and the first match wins. Ballyhoo errors use their own
        // description id. Then come unknown host, no workspaces, and an IOException whose message
        // equals the INVALID_PROTOCOL string ignoring case; that last branch shows the link dialog
        // instead of calling onRefreshFailed. Anything else gets SIGN_IN_ERROR_MESSAGE. For
        // example, a plain UnknownHostException yields UNKNOWN_HOST_ERROR.
        if (BallyhooExceptionDB.isBallyhooException(err)) {
            onRefreshFailed(BallyhooExceptionDB.getDescription(err))
        } else if (err is UnknownHostException) {
            onRefreshFailed(R.string.UNKNOWN_HOST_ERROR)
        } else if (err is NoWorkspacesException) {
            onRefreshFailed(R.string.no_workspaces_message)
        } else if (err is IOException && err.message.equals(
                resources.getString(R.string.INVALID_PROTOCOL),
                true
            )
        ) {
            alertDialogWithLink(
                R.string.ALERT_INVALID_PROTOCOL_HEADING, R.string.INVALID_PROTOCOL_MSG,
                R.string.HELP_LIGHTNING_URL, "authentication_failed"
            )
        } else {
            onRefreshFailed(R.string.SIGN_IN_ERROR_MESSAGE)
        }
    }

    /**
     * Handle the case when authentication fails.
     *
     * @param err The Exception thrown by the authentication process
     */
    open fun onAuthenticationFailed(err: Throwable?) {
        //handle error type
        when {
            // Deactivated accounts and missing workspaces get a dialog that cannot be cancelled,
            // tagged authentication_failed, with this activity as its listener, so either button
            // logs out. An invalid token logs out at once. Any other error is ignored here.
            BallyhooExceptionDB.isAccountDeactivatedException(err) || err is NoWorkspacesException -> {
                alertDialogNoCancel(
                    R.string.ALERT_ERROR_HEADING,
                    R.string.no_workspaces_message,
                    "authentication_failed"
                )
            }
            BallyhooExceptionDB.isInvalidTokenException(err) -> {
                doLogout()
            }
            else -> {
            }
        }
    }

    /**
     * Called when authentication succeeds. Does nothing by default.
     *
     * @param info HLAuthenticatedUser
     */
    open fun onAuthenticationSuccess(info: HLAuthenticatedUser) {}

    override fun onDialogPositiveClick(dialogFragment: HLDialogFragment) {
        // Only a dialog shown with the authentication_failed tag triggers logout. Clicks on
        // dialogs with any other tag do nothing.
        if (dialogFragment.tag == "authentication_failed") {
            doLogout()
        }
    }

    override fun onDialogNegativeClick(dialogFragment: HLDialogFragment) {
        if (dialogFragment.tag == "authentication_failed") {
            doLogout()
        }
    }

    /* Canceling a dialog does not log the user out. */
    override fun onDialogCanceled(dialogFragment: HLDialogFragment) {}

    override fun onDialogDismissed(dialogFragment: HLDialogFragment) {}

    /**
     * Handle changes in the HL API connection state (for the [FullClient]).
     *
     * @param status The current status of the HL API connection
     */
    protected open fun onHLConnectionStatusChanged(status: HLConnectionStatus) {

    }

    /**
     * Called after the user has been refreshed, whether or not the refresh succeeded.
     */
    abstract fun onUserRefreshed(event: RefreshUserEvent)

    /**
     * Called when the user could not be refreshed.
     *
     * @param errorMessage String resource id of the error message
     */
    protected open fun onRefreshFailed(errorMessage: Int) {
        Timber.d("onRefreshFailed")
    }

    /**
     * @return The stored inEnterprise flag, false if none is stored
     */
    protected fun inEnterprise(): Boolean {
        // Reads the flag that onRefreshed stores after a successful refresh. It returns false when
        // nothing was saved.
        return SharedPrefsUtil.readSharedSetting(this, "pref_in_enterprise", false)
    }


    /**
     * The base activity reports no anonymous login support. Subclasses override this to return
     * true.
     */
    open fun supportsAnonymousLogin(): Boolean {
        return false
    }

    fun alertDialog(title: Int, msg: Int, tag: String?) {
        // Nothing is shown once the activity is finishing; the call is then silently dropped. The
        // same guard applies to the other dialog helpers.
        if (!isFinishing) {
            val dialog =
                HLDialogFragment.newAlertInstance(title, msg)
            dialog.show(supportFragmentManager, tag)
        }
    }

    fun alertDialogNoCancel(title: Int, msg: Int, tag: String?) {
        if (!isFinishing) {
            val dialog =
                HLDialogFragment.newAlertInstance(title, msg)
            // Back presses and outside taps cannot dismiss this dialog, and this activity is set
            // as its listener, so its button clicks reach onDialogPositiveClick or
            // onDialogNegativeClick.
            dialog.isCancelable = false
            dialog.setHlDialogListener(this)
            dialog.show(supportFragmentManager, tag)
        }
    }

    fun alertDialog(title: String?, msg: String?) {
        if (!isFinishing) {
            // Uses a plain Material dialog whose OK button only dismisses it, so no
            // HLDialogListener callback or tag-based logout applies.
            val alertDialog = MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .create()

            alertDialog.show()
        }
    }

    fun alertDialogWithLink(title: Int, msg: Int, link: Int, tag: String?) {
        // Resolves the title and message ids to strings and delegates to the String overload.
        alertDialogWithLink(getString(title), getString(msg), link, tag)
    }

    fun alertDialogWithLink(title: String?, msg: String?, link: Int, tag: String?) {
        if (!isFinishing) {
            val dialog =
                HLDialogFragment.newAlertInstanceWithLink(title, msg, link)
            dialog.isCancelable = false
            dialog.show(supportFragmentManager, tag)
        }
    }

    protected fun progressDialog(msg: Int, tag: String?) {
        if (!isFinishing) {
            val dialog =
                HLDialogFragment.newProgressInstance(msg)
            dialog.show(supportFragmentManager, tag)
        }
    }

    fun showToast(msg: Int, vararg subString: Any?) {
        // Formats the resource with the given arguments, then shows the result for the long
        // duration.
        showToast(getString(msg, *subString))
    }

    protected fun showToast(msg: Int) {
        showToast(getString(msg))
    }

    protected fun showToast(msg: String) {
        showToast(msg, Toast.LENGTH_LONG)
    }

    protected fun showToast(msg: String?, length: Int) {
        // The previous toast is cancelled first, so rapid calls replace it rather than queue up.
        // The new toast is built from the application context, and nothing is shown while the
        // activity is finishing.
        if (toast != null) {
            toast!!.cancel()
        }
        if (!isFinishing) {
            toast = Toast.makeText(LimeApp.getContext(), msg, length)
            if (toast != null) {
                toast!!.show()
            }
        }
    }

    fun chooseExistingImage(activity: Activity) {
        // The picked image comes back to the given activity's onActivityResult with
        // CHOOSE_PHOTO_REQUEST_CODE.
        activity.startActivityForResult(createChoosePhotoIntent(), Constants.CHOOSE_PHOTO_REQUEST_CODE)
    }

    fun chooseExistingImage(fragment: Fragment) {
        // Same as the activity overload, but the result is delivered to the fragment's
        // onActivityResult.
        fragment.startActivityForResult(createChoosePhotoIntent(), Constants.CHOOSE_PHOTO_REQUEST_CODE)
    }

    private fun createChoosePhotoIntent(): Intent {
        val intent = Intent(
            Intent.ACTION_GET_CONTENT
        )
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        return intent
    }

    /**
     * && binds tighter than ||, so each request code is paired only with its own permission. For
     * example, CAMERA_PIC_REQUEST with no camera rationale returns true, while the storage code
     * ignores the camera permission. Any other request code returns false.
     */
    fun shouldShowCameraOrStoragePermissionsSnackbar(requestCode: Int): Boolean {

        /*
         * 0 is the storage request and 3 the camera request. The snackbar is
         * needed when the system no longer shows a rationale for the requested
         * permission, so the user has to turn it on in Settings.
         */
        return (requestCode == Constants.REQUEST_CODE_STORAGE_IMAGE
                && !ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
                || requestCode == Constants.CAMERA_PIC_REQUEST
                && !ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.CAMERA
        ))
    }

    /**
     * The authority must match a FileProvider the app declares, and the file must lie under one of
     * its configured paths; otherwise getUriForFile throws IllegalArgumentException.
     */
    fun getUriFromFile(file: File): Uri {
        // Builds a content URI for the file through the app's FileProvider.
        return FileProvider.getUriForFile(this, "net.torvator.aristocrat.fileprovider", file)
    }
}
