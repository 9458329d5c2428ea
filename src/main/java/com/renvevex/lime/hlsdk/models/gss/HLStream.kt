package com.renvevex.lime.hlsdk.models.gss

import android.view.View

/**
 * Both are nullable, so callers must handle a stream that has no id or no view.
 */
interface HLStream {
    val streamId: String?
    val streamView: View?
}
