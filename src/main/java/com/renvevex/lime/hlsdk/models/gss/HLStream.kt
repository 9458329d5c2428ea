package com.renvevex.lime.hlsdk.models.gss

import android.view.View

/**
 * Both getters are nullable, so callers must handle a stream that has no id or no view.
 */
interface HLStream {
    fun getStreamId(): String?
    fun getStreamView(): View?
}
