package com.renvevex.lime.misc

import com.renvevex.libballyhooj.deferred.Callback
import com.talsatra.baseclient.managers.TalsatraModuleManager
import com.talsatra.common.entities.configuration.S3CredentialsConfig
import com.talsatra.common.entities.configuration.S3CredentialsResponse
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.lime.LimeApp
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.misc.field_bit.TalsatraInitializedEvent
import com.renvevex.lime.workboxmessages.worker.S3Config
import com.renvevex.lime.workboxmessages.worker.S3Credentials
import com.renvevex.lime.workboxmessages.worker.S3CredentialsProvider
import com.renvevex.lime.workboxmessages.worker.S3Data
import org.greenrobot.eventbus.EventBus

/**
 * Drives the Talsatra module from app login, user switch and logout. It also supplies S3 data as
 * an S3CredentialsProvider.
 */
object ModulesAuthFlowManager : S3CredentialsProvider {

    fun onUserAuthenticated() {
        // Talsatra starts only when the enterprise enables it. Completion is announced as
        // TalsatraInitializedEvent on the default EventBus.
        if(isTalsatraEnabled()) {
            TalsatraModuleManager.onLogin { onTalsatraInitialized() }
        }
    }

    fun onUserSwitched() {
        if(isTalsatraEnabled()) {
            TalsatraModuleManager.onUserSwitched { onTalsatraInitialized() }
        }
    }

    fun userLogout(): Deferred {
        val deferred = HLClient.logout()
        // Talsatra logout and clearing of workbox local data run as a callback on the logout
        // Deferred, not before it.
        deferred.addCallback(Callback<Any?> {
            TalsatraModuleManager.onLogout()
            LimeApp.appComponent.workboxRepository.clearLocalData()
        })
        return deferred
    }

    private fun onTalsatraInitialized() {
        EventBus.getDefault().post(TalsatraInitializedEvent())
    }

    private fun isTalsatraEnabled(): Boolean {
        // Comparing with true makes a null flag count as disabled.
        return HLClient.hlGaldrClient.isEnterpriseTalsatraEnabled == true
    }

    /**
     * Returns null unless Talsatra is enabled and the organization configuration carries both S3
     * credentials and S3 config. The workspace id is read at call time.
     */
    override fun s3Data(): S3Data? {
        if (isTalsatraEnabled()) {
            val organizationConfigurationResponse =
                TalsatraModuleManager.getOrganizationConfiguration()
            if (organizationConfigurationResponse != null) {
                val credentials: S3CredentialsResponse? =
                    organizationConfigurationResponse.s3Credentials
                val configs: S3CredentialsConfig? =
                    organizationConfigurationResponse.s3CredentialsConfig
                if (credentials != null && configs != null) {
                    // Arguments are positional, so their order must match the S3Config and
                    // S3Credentials constructors.
                    val s3Config = S3Config(
                        configs.bucketRegion,
                        configs.bucketName,
                        configs.oldBucketName,
                        configs.cloudFront,
                        configs.organizationBasePath,
                        configs.s3Url
                    )
                    val s3Credentials = S3Credentials(
                        credentials.cookieSignature,
                        credentials.cookiePolicy,
                        credentials.cookieKeyId,
                        credentials.cookieExpirationDelay,
                        credentials.accessKeyId,
                        credentials.secretAccessKey,
                        credentials.sessionToken,
                        credentials.userId
                    )
                    return S3Data(
                        HLClient.hlGaldrClient.authenticationManager.currentWorkspaceId,
                        s3Credentials,
                        s3Config
                    )
                }
            }
        }
        return null
    }
}
