package com.talsatra.baseclient

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.talsatra.baseclient.application.TalsaTraBaseClientApplication
import com.talsatra.common.help_lightning.TorvaTorApiProvider
import com.talsatra.common.help_lightning.TorvaTorConfigurationProvider

/** The base client's application with its real start-up; no brand theme, no call or API services. */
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

    override fun getHLApiProvider(): TorvaTorApiProvider? = null
    override fun getCallViewHolder() = null
    override fun getHLCallManager() = null
    override fun getHLInCallHandler() = null
    override fun getHLNotificationHelper() = null
    override fun getHLActiveSessionHandler() = null
    override fun getHLWorkboxManager() = null
    override fun isArSceneUploadRunning(uuid: String?) = false
}
