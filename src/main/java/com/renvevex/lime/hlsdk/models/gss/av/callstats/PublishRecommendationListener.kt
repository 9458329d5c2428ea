/*
 * Callback that receives a CallProfile recommendation together with its DebugStats.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import com.torvator.camera.CallProfile

interface PublishRecommendationListener {
    fun onPublishRecommendation(callProfile: CallProfile, debugStats: DebugStats)
}
