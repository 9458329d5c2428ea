/*
 * Exposes the current banner sessions as observable LiveData, which may hold null, and joins a
 * chosen session.
 */
package com.talsatra.common.help_lightning

import android.content.Context
import androidx.lifecycle.LiveData
import com.renvevex.lime.hlsdk.core.ui.session_banner.BannerSession

interface TorvaTorActiveSessionsHandler {
    fun getSessionsData(): LiveData<List<BannerSession>?>
    fun onSessionJoin(context: Context, session: BannerSession)
}
