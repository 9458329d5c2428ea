package com.talsatra.baseclient

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import androidx.fragment.app.FragmentActivity
import com.renvevex.lime.hlsdk.core.android_util.miniview.CallViewHolder
import com.renvevex.lime.hlsdk.core.android_util.miniview.OngoingCallInfo
import com.renvevex.lime.hlsdk.core.ui.session_banner.BannerSession
import com.talsatra.baseclient.application.TalsaTraBaseClientApplication
import com.talsatra.common.help_lightning.TorvaTorActiveSessionsHandler
import com.talsatra.common.help_lightning.TorvaTorApiProvider
import com.talsatra.common.help_lightning.TorvaTorConfigurationProvider

/** The base client's application with its real start-up; no brand theme, no call or session running, an API no one serves. */
class TestClientApp : TalsaTraBaseClientApplication() {

    override fun onCreate() {
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
            .setApplicationId("1:1:android:1").setProjectId("test").setApiKey("test").build())
        super.onCreate()
    }

    override fun getHLConfigurationProvider() = object : TorvaTorConfigurationProvider {
        override fun getThemeId(context: Context) = 0
        override fun getMainColor(): Int? = null
    }

    override fun getHLApiProvider(): TorvaTorApiProvider = object : TorvaTorApiProvider {
        override val baseUrl = "http://localhost:1"
        override val apiKey = "api-key"
        override val userId = "7"
        override val authToken = "auth-token"
        override fun authenticate() {}
        override fun isTokenRefreshRequired(responseStatus: Int) = false
        override fun refreshAuthToken() = authToken
        override fun getTranslationFieldUrl(): String? = null
    }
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
