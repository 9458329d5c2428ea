/*
 * Wraps an OpenTok Subscriber or Publisher as an HLStream, copying its stream id and view once at
 * construction. Any other provider type throws IllegalArgumentException.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.view.View

import com.opentok.android.Publisher
import com.opentok.android.Subscriber
import com.renvevex.lime.hlsdk.models.gss.HLStream

class OpenTokStream(streamProvider: Any) : HLStream {
    override val streamId: String
    override val streamView: View?

    init {
        val stream = when (streamProvider) {
            is Subscriber -> streamProvider.stream
            is Publisher -> streamProvider.stream
            else -> throw IllegalArgumentException("Unsupported stream provider type")
        }
        // Falls back to an empty id when the provider has no stream yet.
        streamId = stream?.streamId ?: ""

        streamView = when (streamProvider) {
            is Subscriber -> streamProvider.view
            is Publisher -> streamProvider.view
            else -> throw IllegalArgumentException("Unsupported stream provider type")
        }
    }
}
