package com.renvevex.lime.hlsdk.models.gss

import com.opentok.android.Publisher
import com.opentok.android.Stream
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.models.renderer.BufferRing
import kotlinx.coroutines.flow.StateFlow

/**
 * publisher may be null, and createPublisher returns null when it builds none. setCaptureBufferRing
 * accepts null, and awaitDisconnection suspends the caller.
 */
interface PublisherService {
    fun getPublisher(): Publisher?
    fun getPublisherStream(): StateFlow<Stream?>
    fun isMuted(): Boolean
    fun createPublisher(): Publisher?
    suspend fun awaitDisconnection()
    fun destroyPublisher()
    fun disableVideo()
    fun enableVideo()
    fun setCaptureBufferRing(bufferRing: BufferRing?)
    fun setCaptureRotation(rotation: Int)
    fun setIsScreenSharing(isScreenSharing: Boolean)
    fun setPublishLiveCaptions(enabled: Boolean)
    fun unmuteAudio()
    fun muteAudio()
    fun nullPublisher()
    fun updatePublisherRenderer(participant: StateParticipant, streamId: String?)
}
