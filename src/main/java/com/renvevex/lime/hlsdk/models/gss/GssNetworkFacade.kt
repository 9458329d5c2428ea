package com.renvevex.lime.hlsdk.models.gss

import android.graphics.Bitmap
import android.net.Uri
import com.torvator.camera.CallProfile
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats
import kotlinx.coroutines.flow.Flow

/**
 * Calls that return Deferred complete asynchronously, so callers must wait on the result rather
 * than read state right after the call.
 */
interface GssNetworkFacade {
    val chats: Deferred
    /**
     * Nullable, so callers must handle the case where no public chat id is set before calling
     * sendChat with it.
     */
    val publicChatId: String?
    val aiChatId: String?
    val publicChatMessages: Flow<List<ChatMessage>>
    val aiChatMessages: Flow<List<ChatMessage>>
    val aiChatEnabled: Flow<Boolean>
    /**
     * Never null (an empty participant stands in before the local one is known); the two
     * participant lookups below return a nullable result when no participant matches.
     */
    val localParticipant: StateParticipant
    val localUserRoleType: RoleType?
    val micStateMachine: MicStateMachine
    val cameraStateMachine: CameraStateMachine

    fun shouldPublishOpenTokCaptions(): Boolean

    fun updateState(command: GssStateCommand?) : Deferred
    fun createChat(participants: List<String>?, purpose: String): Deferred
    fun sendChat(chatId: String, message: String): Deferred
    fun updateLastSeenMessageTimestamp(chatId: String, timestamp: Double)
    fun downloadAndGetLocalUriForChat(resourceId: String, mimeType: String) : Deferred
    /**
     * The callback is a plain Runnable, so it carries no success or failure result back to the
     * caller.
     */
    fun sendImageToChat(chatId: String, bitmap: Bitmap?, mimetype: String, documentUri: Uri?,
                        size: Int, filename: String, callback: Runnable?)
    fun getParticipantFromId(participantId: String?): StateParticipant?
    fun getParticipantByStreamId(streamId: String): StateParticipant?

    /**
     * Returns the Uri for a resource with a Gss uriKey.
     *
     * @param uriKey A String representing the resource id, used either to find the local photo
     * if it exists in the cache or to generate the Uri that is needed to download the photo from Gss.
     * @return A Uri that will point to the local file or the downloaded file
     */
    fun getUriFromResourceId(uriKey: String): Uri
    val deviceCallProfileLimit: CallProfile
    fun onOpenTokVideoEstablished(time: Int): Deferred
    fun onOpenTokStreamReceived(hlStream: HLStream)
    fun onOpenTokStreamCreated(streamId: String)
    fun updateDebugStats(debugStats: List<DebugStats>)
}
