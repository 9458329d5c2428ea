/*
 * Callback that receives caption text per participant and stream, with a finality flag.
 */
package com.renvevex.lime.hlsdk.models.gss.av.captions

interface LiveCaptionsListener {
    fun onCaption(participantId: String, streamId: String, captionText: String, isFinal: Boolean)
}
