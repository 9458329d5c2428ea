package com.talsatra.baseclient

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.fragment.app.FragmentActivity
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.renvevex.lime.hlsdk.core.android_util.miniview.CallViewHolder
import com.renvevex.lime.hlsdk.core.android_util.miniview.OngoingCallInfo
import com.renvevex.lime.hlsdk.core.ui.session_banner.BannerSession
import com.talsatra.baseclient.application.TalsaTraBaseClientApplication
import com.talsatra.common.help_lightning.TorvaTorActiveSessionsHandler
import com.talsatra.common.help_lightning.TorvaTorConfigurationProvider
import com.talsatra.initTestFirebase
import com.talsatra.testApiProvider

/**
 * The base client's application with its real start-up; no brand theme, no call or session running, an API no one serves.
 * Jobs are queued on a WorkManager whose executors drop every task, so no worker thread outlives its test (a
 * WorkManager thread that fails after its test ends meets Crashlytics' handler, which ends the test process).
 */
class TestClientApp : TalsaTraBaseClientApplication() {

    override fun onCreate() {
        initTestFirebase(this)
        WorkManagerImpl.setDelegate(WorkManagerImpl(this, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build()))
        super.onCreate()
    }

    override fun getHLConfigurationProvider() = object : TorvaTorConfigurationProvider {
        override fun getThemeId(context: Context) = 0
        override fun getMainColor(): Int? = null
    }

    override fun getHLApiProvider() = testApiProvider { "http://localhost:1" }
    override fun getCallViewHolder() = object : CallViewHolder {
        override val minimizedCall: LiveData<OngoingCallInfo?> = MutableLiveData(null)
        override fun isCallMinimized() = false
        override fun returnToActiveCall() {}
        override fun endActiveCall(context: FragmentActivity) {}
    }
    override fun getHLCallManager() = null
    override fun getHLInCallHandler() = null
    override fun getHLNotificationHelper() = null
    override fun getHLActiveSessionHandler() = object : TorvaTorActiveSessionsHandler {
        override fun getSessionsData(): LiveData<List<BannerSession>?> = MutableLiveData(emptyList())
        override fun onSessionJoin(context: Context, session: BannerSession) {}
    }
    override fun getHLWorkboxManager() = null
    override fun isArSceneUploadRunning(uuid: String?) = false
}
