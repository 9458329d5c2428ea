/*
 * Picks how the app signs a user in to the HL client and keeps that login state in shared
 * preferences. A saved instant-user link is tried first, then a saved refresh token, then an
 * anonymous sign-in if the caller allows one. Switching to an instant user first tries to drop the
 * old user's push registration. It then logs out, wipes preferences except the data-center label,
 * and authenticates with the link. The check helpers read the same preference keys and client
 * state, startHLFullClient applies an optional host override before starting, and logout wraps the
 * logout promise in a coroutine.
 */
package com.renvevex.lime.models

import com.renvevex.libballyhooj.deferred.Callback
import android.content.Context
import com.renvevex.lime.LimeApp
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.HLSDKConfig
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser
import com.renvevex.lime.hlsdk.misc.Environment
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.models.HLUser
import com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus
import com.renvevex.lime.misc.ModulesAuthFlowManager
import com.renvevex.lime.hlsdk.misc.Util
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object HLAuthenticationHelper {
    @JvmOverloads
    fun authenticate(allowAnonymous: Boolean, displayName: String? = null): Promise<HLAuthenticatedUser, Throwable, Void?> {
        // The instant-user link is checked before the refresh token, so a saved instant user is
        // re-authenticated even when a refresh token also exists.
        val savedInstantUserLink = getSavedInstantUserLink()
        if (!savedInstantUserLink.isNullOrEmpty()) {
            return HLClient.authenticateInstantUser(savedInstantUserLink)
        }
        val refreshToken = getRefreshToken(LimeApp.getContext())
        return when {
            // orEmpty makes a null read count the same as an empty token; with no token and
            // allowAnonymous false, the caller gets an already-rejected promise.
            refreshToken.orEmpty().isNotEmpty() ->
                HLClient.authenticateWithRefreshToken(refreshToken)
            allowAnonymous ->
                HLClient.authenticateAnonymous(displayName)
            else ->
                DeferredObject<HLAuthenticatedUser, Throwable, Void?>()
                    .apply { reject(IllegalArgumentException("No way to authenticate")) }
                    .promise()
        }
    }

    fun authenticateInstantUser(link: String?): Promise<HLAuthenticatedUser, Throwable, Void?> =
        if (!link.isNullOrEmpty()) {
            val refreshTokenSaved = getRefreshToken(LimeApp.getContext())
            if (refreshTokenSaved.isNullOrEmpty().not()) {
                // Drop the previous user's push registration before switching to the instant user
                HLClient.refreshTokenForUser(HLUser("", refreshTokenSaved.orEmpty()))
                    .pipe(
                        {
                            // Every path, whether the token refresh or the push-id deletion
                            // succeeds or fails, ends in performInstantUserLogin, so the returned
                            // promise settles only on the instant-user login.
                            HLClient.deleteDevicePushId(Util.getDeviceId(LimeApp.getContext()), it!!)
                                .pipe(
                                    { performInstantUserLogin(link) },
                                    { performInstantUserLogin(link) }
                                )
                        },
                        { performInstantUserLogin(link) }
                    )
            } else {
                performInstantUserLogin(link)
            }
        } else {
            DeferredObject<HLAuthenticatedUser, Throwable, Void?>()
                .apply { reject(IllegalArgumentException("Instant user link is empty")) }
                .promise()
        }

    internal fun performInstantUserLogin(link: String): Promise<HLAuthenticatedUser, Throwable, Void?> {
        ModulesAuthFlowManager.userLogout()
        // The data center is read before the preferences are cleared and written back afterwards,
        // so the choice survives the wipe; startHLFullClient reads the same "hl_data_center" key.
        val currentDataCenter = DataCenterChanger.getCurrentDataCenter(LimeApp.getContext())
        SharedPrefsUtil.clearSharedPrefs(LimeApp.getContext())
        SharedPrefsUtil.saveSharedSetting(LimeApp.getContext(), "hl_data_center", currentDataCenter)
        return HLClient.authenticateInstantUser(link)
    }

    private fun getRefreshToken(context: Context) =
        SharedPrefsUtil.readSharedSetting(context, "pref_refreshToken", "")

    fun hasSavedCredentials() = getRefreshToken(LimeApp.getContext()).isNullOrEmpty().not()

    // A sign-in already under way (AUTHENTICATING) is not started again: both would spend the same refresh token.
    fun needAuthenticate() = HLClient.connected() && !HLClient.authenticated() &&
        HLClient.hlGaldrClient.authenticationManager.authenticationStatus != AuthenticationStatus.AUTHENTICATING

    /**
     * Needs sign-in when connected and either the link differs from the saved one or the client is
     * not authenticated, so a new link forces a fresh login even for an authenticated client.
     */
    fun instantUserNeedAuthenticate(instantUserLink: String?) =
        HLClient.connected() && (!isSameInstantUser(instantUserLink) || !HLClient.authenticated())

    fun isSameInstantUser(instantUserLink: String?): Boolean = instantUserLink == getSavedInstantUserLink()

    fun getSavedInstantUserLink() =
        SharedPrefsUtil.readSharedSetting(LimeApp.getContext(), "instant_user_link", "")

    fun isCurrentlyInstantUser(): Boolean = getSavedInstantUserLink().isNullOrEmpty().not()

    fun startHLFullClient() {
        val context = LimeApp.getContext()
        val selectedDataCenterLabel =
            SharedPrefsUtil.readSharedSetting(context.applicationContext, "hl_data_center", "proda")
        val fermataHost =
            SharedPrefsUtil.readSharedSetting(context, "hl.ballyhoo_host", "")
        val fermataHostPort =
            SharedPrefsUtil.readSharedSetting(context, "hl.ballyhoo_host_port", 0)
        // The override is applied only when both a host and a non-zero port are saved; otherwise
        // the client starts with whatever configuration it already holds.
        if (fermataHost.isNullOrEmpty().not() && fermataHostPort != 0) {
            // The label defaults to "proda" when none is saved, and error throws
            // IllegalStateException if that data center has no "fermata_host" entry.
            val dataCenter = Environment.DataCenter.getDataCenterFromLabel(selectedDataCenterLabel)
            val fermataUrl =
                Environment.ENVIRONMENT_CONFIG[dataCenter.label]?.get("fermata_host") ?: error("Fermata URL can't be null")
            HLClient.setConfig(
                HLSDKConfig(
                    null,
                    fermataUrl,
                    "<FERMATA_SECRET>",
                    fermataHost,
                    fermataHostPort,
                    true
                )
            )
        }
        HLClient.start(context)
    }

    /**
     * Suspends until the logout promise settles, returning normally on success and rethrowing its
     * failure to the caller; no cancellation handler is registered, so cancelling the coroutine
     * does not stop the logout.
     */
    suspend fun logout() = suspendCancellableCoroutine<Unit> { cont ->
        ModulesAuthFlowManager.userLogout()
            .addBlocks(
                Callback<Any?> {
                    Timber.d("User logged out")
                    cont.resume(Unit)
                },
                { throwable: Throwable ->
                    Timber.e(throwable, "Error during logout")
                    cont.resumeWithException(throwable)
                }
            )
    }
}
