/*
 * Supplies the base URL, credentials and token refresh that the TorvaTor API layer needs, all read
 * from HLClient and shared settings at the time of each access. The base URL comes from the
 * data-center label saved in shared preferences, defaulting to "proda", whose environment config
 * must hold a "fermata_host" entry. refreshAuthToken waits on HLClient's refresh promise and then
 * returns the updated token from currentUser. authenticate subscribes this object to EventBus
 * before starting the full client, so the first CONNECTED or ERROR event ends the subscription,
 * and CONNECTED may run authentication.
 */
package com.renvevex.lime.services

import com.talsatra.baseclient.managers.TalsatraModuleManager
import com.talsatra.common.help_lightning.TorvaTorApiProvider
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.lime.LimeApp
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.misc.Environment
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.misc.ModulesAuthFlowManager
import com.renvevex.lime.models.HLAuthenticationHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

object HLApiProvider : TorvaTorApiProvider {

  override val baseUrl: String
    get() {
      val context = LimeApp.getContext()
      val dataCenter = Environment.DataCenter.getDataCenterFromLabel(
        SharedPrefsUtil.readSharedSetting(context, "hl_data_center", "proda")
      )
      // The cast throws if the label has no config entry or the entry is not a map, so a bad saved
      // label fails here rather than returning a URL.
      val environmentConfig = Environment.ENVIRONMENT_CONFIG[dataCenter.label] as Map<*, *>
      return (environmentConfig["fermata_host"] as String?)
        ?: throw RuntimeException("Incorrect environments setup. FERMATA_HOST is null")
    }

  override val authToken: String
    get() = HLClient.currentUser.authToken

  override val apiKey: String
    get() = HLClient.hlsdkConfig?.torvaTorApiKey ?: ""

  override val userId: String
    get() = "${HLClient.hlGaldrClient.authenticationManager.currentWorkspaceId}"

  override fun isTokenRefreshRequired(responseStatus: Int): Boolean {
    // Only the expired-token status asks the caller to refresh; every other status, including
    // other auth errors, returns false.
    return responseStatus == BallyhooExceptionDB.EXPIRED_TOKEN.code
  }

  @Throws(Exception::class)
  override fun refreshAuthToken(): String {
    // The success and failure callbacks only log; the outcome is judged afterwards by isResolved.
    val promise = HLClient.refreshTokenForUser(HLClient.currentUser)
      .then(
        {
          Timber.d("HLApiProvider: refreshAuthToken success")
        },
        { fail ->
          Timber.e(fail, "HLApiProvider: refreshAuthToken failed")
        })
    promise.waitSafely()
    // A rejected or unsettled refresh becomes an exception, so callers never receive the stale
    // token as if it were fresh.
    if (!promise.isResolved) {
      throw RuntimeException("HLApiProvider: auth token refresh failed")
    }
    return authToken
  }

  override fun authenticate() {
    // Guards against registering twice, which EventBus rejects, when authenticate is called again
    // before a connection event arrives.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this)
    }
    HLAuthenticationHelper.startHLFullClient()
  }

  @Subscribe
  fun onHLConnectionEventChanged(connection: HLFullClientConnection) {
    if (connection.status === HLConnectionStatus.CONNECTED) {
      // Unregistering on the first CONNECTED stops later reconnections from re-running
      // authentication; other statuses keep the subscription.
      EventBus.getDefault().unregister(this)
      if (HLAuthenticationHelper.needAuthenticate()) {
        HLAuthenticationHelper.authenticate(false)
          .done {
            // The refresh token is persisted before either manager is told the user is
            // authenticated.
            SharedPrefsUtil.saveSharedSetting(LimeApp.getContext(), "pref_refreshToken", it.refreshToken)
            TalsatraModuleManager.onHLUserAuthenticated()
            ModulesAuthFlowManager.onUserAuthenticated()
          }
      }
    } else if (connection.status == HLConnectionStatus.ERROR) {
      EventBus.getDefault().unregister(this)
    }
  }

  override fun getTranslationFieldUrl(): String? {
    // Null when the current user has no default enterprise.
    return HLClient.hlGaldrClient.currentUser
      .defaultEnterprise?.translationFileUrl
  }
}
