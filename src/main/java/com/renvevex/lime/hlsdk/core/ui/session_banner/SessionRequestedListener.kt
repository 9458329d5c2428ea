/*
 * Callback that the banner invokes with a chosen BannerSession.
 */
package com.renvevex.lime.hlsdk.core.ui.session_banner

interface SessionRequestedListener {
    fun onSessionRequested(session: BannerSession)
}
