/*
 * Extends the publisher contract with connecting to a session, listing streams and bandwidth,
 * per-stream audio and video subscription by stream id, and switching between basic and custom
 * renderers.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo
import com.renvevex.libballyhooj.gss.models.StateParticipant

/**
 * Adds session and subscription control. getHLStreams may hold null entries, and updateRenderer
 * takes a null participant.
 */
interface VideoStreamService : PublisherService {
    fun getHLStreams(): Collection<HLStream?>
    val isConnected: Boolean
    fun getSessionId(): String?
    fun getTotalBandwidth(): Long
    fun connectToService(gssSessionReadyInfo: GssSessionReadyInfo?)
    fun onLocalParticipantSet()
    /**
     * Must be called from a coroutine; together with awaitDisconnection it is one of the two
     * suspend members of the combined interface.
     */
    suspend fun republish()
    fun setPreferredResolutionForStream(streamId: String, width: Int, height: Int)
    fun shutDownService()
    fun subscribeToAudio(streamId: String)
    fun subscribeToVideo(streamId: String)
    fun switchToBasicRenderer()
    fun switchToCustomRenderer()
    fun unsubscribeFromVideo(streamId: String)
    fun updateRenderer(participant: StateParticipant?, streamId: String?)
}
