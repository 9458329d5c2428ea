package com.renvevex.lime.misc.update

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.misc.getInstallingPackageNameCompat
import com.renvevex.lime.misc.getLongVersionCodeCompat
import com.renvevex.lime.misc.getPackageInfoCompat

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber

/**
 * Handles checking for and completing in-app updates for the Google Play store installs and direct downloaded APKs.
 *
 * API for Flexible app updates. Checks if an update is required and launches the Google Play store update flow. On
 * completion of an update call [installUpdate] to install the update and restart the app.
 *
 * Call [checkForDownload] from the activity's onResume callback to check for a downloaded update for the app.
 *
 * Call [dispose] in the onDestroy() call.
 */
class InAppUpdateManager(private val activity: AppCompatActivity, private val listener: InAppUpdateListener) :
        InstallStateUpdatedListener {

    companion object {
        private const val GOOGLE_PLAY_PACKAGE_INSTALLER = "com.android.vending"
        private const val VERSIONS_URL = "https://vendor.example/.well-known/application-versions"

        /**
         * The version file is fetched at most once per day (86,400,000 ms); in between, the copy
         * cached in shared preferences is compared.
         */
        private val TIME_BETWEEN_DOWNLOAD = TimeUnit.DAYS.toMillis(1)
    }

    private val client = OkHttpClient()
    /**
     * Stays GOOGLE_PLAY until checkForUpdate runs; checkForNonGooglePlayUpdate throws while it is
     * still GOOGLE_PLAY.
     */
    private var installMethod = InstallMethod.GOOGLE_PLAY

    private val updateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    private val updateLauncher: ActivityResultLauncher<IntentSenderRequest>

    /**
     * registerForActivityResult must run before the activity reaches STARTED, so construct this
     * manager during onCreate.
     */
    init {
        updateManager.registerListener(this)
        updateLauncher =
                activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
                    Timber.d("On update request result: ${result.resultCode}")

                    // Only a cancel is reported; other result codes are just logged.
                    if (result.resultCode == Activity.RESULT_CANCELED) {
                        listener.onGooglePlayStoreUpdateCanceled()
                    }
                }
    }

    /**
     * Checks if app needs to be updated.
     *
     * Only call when the activity is in a valid state to start another activity.
     */
    fun checkForUpdate() {
        installMethod = getInstallMethod()

        when (installMethod) {
            InstallMethod.GOOGLE_PLAY -> checkForGooglePlayUpdate()
            else -> {
                // The default of 0 makes the first check always download, because now minus 0
                // exceeds a day.
                val lastDownloadTime = SharedPrefsUtil.readSharedSetting(activity, "hl_last_version_download_time",
                        0L)

                if (System.currentTimeMillis() - lastDownloadTime > TIME_BETWEEN_DOWNLOAD) {
                    // The download is cancelled with the activity's lifecycle; the cached
                    // comparison then happens only after a successful fetch.
                    activity.lifecycleScope.launch {
                        try {
                            updateVersionInfo()
                        } catch (e: IOException) {
                            Timber.e(e, "Could not download the version info")
                        }
                    }
                } else {
                    checkForNonGooglePlayUpdate()
                }
            }
        }
    }

    /**
     * Checks if a new update is now available to install.
     *
     * Call this method in the Activity onResume() call.
     */
    fun checkForDownload() {
        Timber.d("checkForDownload")
        val appUpdateInfoTask = updateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { result ->
            Timber.d("checkForDownload success: $result")
            // Shows the install prompt again on every resume while a downloaded update is still
            // waiting to be installed.
            if (result.installStatus() == InstallStatus.DOWNLOADED) {
                onUpdateDownloaded()
            }
        }
    }

    /**
     * Clean-up.
     */
    fun dispose() {
        updateManager.unregisterListener(this)
    }

    /**
     * Starts an app update.
     *
     * @param result Update details needed to trigger the flow.
     */
    private fun startAppUpdate(result: AppUpdateInfo) {
        Timber.d("startAppUpdate")
        // The success callback can arrive after the activity stopped; launching the flow then is
        // skipped and left to a later check.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            updateManager.startUpdateFlowForResult(
                result,
                updateLauncher,
                AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).setAllowAssetPackDeletion(true).build()
            )
        } else {
            Timber.w("Activity not in a valid state to launch update flow.")
        }
    }

    /**
     * Detects when an update has finished downloading.
     */
    override fun onStateUpdate(installState: InstallState) {
        val installStatus = installState.installStatus()
        Timber.d("onStateUpdate: $installStatus")
        if (installStatus == InstallStatus.DOWNLOADED) {
            onUpdateDownloaded()
        }
    }

    /**
     * Handles a finished update download.
     */
    private fun onUpdateDownloaded() {
        Timber.d("onUpdateDownloaded -> prompt user to finish app update")
        listener.onUpdateDownloaded()
    }

    /**
     * Calls [AppUpdateManager.completeUpdate] to install the downloaded update and restart the app.
     */
    fun installUpdate() {
        Timber.d("installUpdate")
        updateManager.completeUpdate()
    }

    /**
     * Identifies the method by which the app was installed.
     *
     * @return Install method.
     */
    private fun getInstallMethod(): InstallMethod {
        // The installer name may be null; that case falls through to APK_DOWNLOAD.
        val packageInstaller = activity.packageManager.getInstallingPackageNameCompat(activity.packageName)
        return when {
            packageInstaller == GOOGLE_PLAY_PACKAGE_INSTALLER -> InstallMethod.GOOGLE_PLAY
            // A substring match, so any installer package containing "vuzix" counts as the Vuzix
            // store.
            packageInstaller?.contains("vuzix") == true -> InstallMethod.VUZIX_STORE
            else -> InstallMethod.APK_DOWNLOAD
        }
    }

    private fun checkForGooglePlayUpdate() {
        Timber.d("checkForUpdate")
        val appUpdateInfoTask = updateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { result ->
            Timber.d("checkForUpdate success: $result")
            // Only flexible updates are started; an update allowed only as immediate is ignored.
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                startAppUpdate(result)
            }
        }
    }

    private suspend fun updateVersionInfo() {
        val request: Request = Request.Builder()
            .url(VERSIONS_URL)
            .build()

        // The blocking execute runs on the IO dispatcher, so the listener is called from that
        // thread, not the main thread.
        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")

                // A failed response throws before this point, so the timestamp is unchanged and
                // the next check fetches again.
                val responseBody = response.body
                if (responseBody != null) {
                    SharedPrefsUtil.saveSharedSetting(activity, "hl_last_version_download_time",
                            System.currentTimeMillis())
                    // string() consumes the body once; use closes the response afterwards.
                    SharedPrefsUtil.saveSharedSetting(activity, "hl_version_file", responseBody.string())

                    checkForNonGooglePlayUpdate()
                }
            }
        }
    }

    private fun checkForNonGooglePlayUpdate() {
        val versionFileJson = SharedPrefsUtil.readSharedSetting(activity, "hl_version_file", "")

        // An empty cached file means no version file has been stored, so no comparison is made.
        if (versionFileJson?.isEmpty() != true) {
            val version: Version? = try {
                Gson().fromJson(versionFileJson, Version::class.java)
            } catch (e: JsonParseException) {
                Timber.e(e, "Could not parse the version info")
                return
            }

            val versionDetail: VersionDetail? = when (installMethod) {
                InstallMethod.GOOGLE_PLAY -> throw IllegalArgumentException("Invalid build property: $installMethod")
                InstallMethod.VUZIX_STORE -> version?.android?.vuzix
                InstallMethod.APK_DOWNLOAD -> version?.android?.apk
            }
            // A missing versionCode never triggers; only a strictly higher one does, e.g. remote
            // 120 against installed 118 notifies, 118 against 118 does not.
            versionDetail?.versionCode?.takeIf { it > getAppVersionCode(activity) }
                ?.let {
                    listener.onNonGooglePlayUpdateDetected()
                }
        }
    }

    /**
     * Gets the app version code.
     *
     * @param context Context.
     * @return App version code.
     */
    private fun getAppVersionCode(context: Context): Long {
        val pInfo: PackageInfo = context.packageManager.getPackageInfoCompat(context.packageName, 0)
        return pInfo.getLongVersionCodeCompat()
    }
}
