/*
 * Moves the app to another data center by tearing down the current session and rebuilding the SDK
 * client. changeDataCenter runs the steps in a fixed order. It first drops the device push id and,
 * for non-instant users, records the login tokens and the old data center. It then wipes shared
 * preferences, stores the new data center, and logs out before reconfiguring the client. Helper
 * methods also read the stored data center and turn the promise-based link lookup into a suspend
 * call.
 */
package com.renvevex.lime.models

import android.content.Context

import com.renvevex.libballyhooj.client.models.LinkDataCenter
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.HLSDKConfig
import com.renvevex.lime.hlsdk.misc.Environment
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.misc.Util

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import org.jdeferred2.Promise

import timber.log.Timber

object DataCenterChanger {
    suspend fun changeDataCenter(context: Context, dataCenterName: String) {
        // This must run before the wipe below, because it reads registration_id from shared
        // preferences, and after clearing that check would always see null.
        deleteDevicePushIdIfNeeded(context)
        // Instant users skip token and data-center caching entirely.
        if (!HLAuthenticationHelper.isCurrentlyInstantUser()) {
            saveCurrentTokens(context)
            saveCurrentDataCenter(context)
        }
        clearSharedPrefsAndSaveNewDataCenter(context, dataCenterName)
        logoutAndReconfigureClient(dataCenterName)
    }

    private fun deleteDevicePushIdIfNeeded(context: Context) {
        if (SharedPrefsUtil.readSharedSetting(context, "registration_id", null) != null) {
            HLClient.deleteDevicePushId(Util.getDeviceId(context))
        }
    }

    private fun saveCurrentTokens(context: Context) {
        // Anonymous users have no login to keep, so nothing is cached for them.
        if (!HLClient.hlGaldrClient.currentUser.isAnonymous) {
            val refreshToken = HLClient.hlGaldrClient.loginUser.refreshToken
            SharedPrefsUtil.saveSharedSetting(context, "hl_cached_refresh_token", refreshToken)
            SharedPrefsUtil.saveSharedSetting(context, "hl_cached_instant_user_link", HLAuthenticationHelper.getSavedInstantUserLink())
        }
    }

    private fun saveCurrentDataCenter(context: Context) {
        // If no data center was ever stored, the default data center's label is recorded instead.
        val dataCenter = SharedPrefsUtil.readSharedSetting(context, "hl_data_center", Environment.DEFAULT_DATACENTER.label)
        SharedPrefsUtil.saveSharedSetting(context, "hl_switch_datacenter", dataCenter)
    }

    private fun clearSharedPrefsAndSaveNewDataCenter(context: Context, dataCenterName: String) {
        // The wipe comes first so the new hl_data_center value is the one left in preferences.
        SharedPrefsUtil.clearSharedPrefs(context)
        SharedPrefsUtil.saveSharedSetting(context, "hl_data_center", dataCenterName)
    }

    private suspend fun logoutAndReconfigureClient(dataCenterName: String) {
        try {
            // If logout throws, the error is logged and rethrown, so shutdown and reconfiguration
            // never run.
            HLAuthenticationHelper.logout()
        } catch (e: Exception) {
            Timber.e(e, "Error during logout and reconfiguration")
            throw e
        }
        try {
            HLClient.shutdown()
            val dataCenter = Environment.DataCenter.getDataCenterFromLabel(dataCenterName)
            // An unknown label gives a null config, so both hosts below become null and are passed
            // to HLSDKConfig unchanged.
            val config = Environment.ENVIRONMENT_CONFIG[dataCenter.label]
            val fermataHost = config?.get("fermata_host")
            val isPrivate = dataCenter.label == "eu1"
            val ballyhooHost = Environment.ENVIRONMENT_CONFIG[dataCenter.label]?.get("ballyhoo_host")
            // Builds the client from the looked-up hosts with port 443 before restarting the full
            // client.
            HLClient.setConfig(HLSDKConfig(null, fermataHost, "YOUR_BALLYHOO_API_KEY", ballyhooHost, 443, true))
            HLAuthenticationHelper.startHLFullClient()
        } catch (e: Exception) {
            Timber.e(e, "Error during logout and reconfiguration")
            throw e
        }
    }

    fun getCurrentDataCenter(context: Context): String {
        val currentDataCenter = SharedPrefsUtil.readSharedSetting(context, "hl_data_center", Environment.DEFAULT_DATACENTER.label)
        // The elvis operator covers a null result from readSharedSetting, so callers always
        // receive a non-null label.
        return currentDataCenter ?: Environment.DEFAULT_DATACENTER.label
    }

    suspend fun getLinkDataCenterSuspend(url: String?): LinkDataCenter {
        // Turns the promise into a suspension: done resumes with the data center, and fail
        // rethrows the error to the caller.
        return suspendCancellableCoroutine { continuation ->
            val promise: Promise<LinkDataCenter, Throwable, Void?> = HLClient.getLinkDataCenter(url)

            promise.done { dataCenter ->
                continuation.resume(dataCenter)
            }.fail { error ->
                continuation.resumeWithException(error)
            }
        }
    }
}
