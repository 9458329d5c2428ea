package com.renvevex.lime.hlsdk.misc.stub

import androidx.lifecycle.LiveData

import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient

import java.util.Date

import org.jdeferred2.Promise

class StubHlWorkboxClient : HLWorkboxClient, HLWorkboxMessagesClient {

    /**
     * currentWorkspaceId is a getter, not a stored LiveData, so each read throws and an observer
     * can never be attached to it.
     */
    override val currentWorkspaceId: LiveData<Int?> get() {
        TODO("Not yet implemented")
    }

    /**
     * workspaceId has no backing field, so each read runs the getter and throws, and not even a
     * zero reaches the caller.
     */
    override val workspaceId: Int get() {
        TODO("Not yet implemented")
    }

    /**
     * The limit and after arguments are never read, so no range or null check applies. The call
     * throws for any values, including a null cursor.
     */
    override fun getWorkboxListPaginated(
        limit: Int,
        after: Any?
    ): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * An empty participants array or a null title is not inspected, because the throw happens
     * before either is used.
     */
    override fun createWorkbox(
        participants: IntArray,
        title: String?
    ): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxById(workboxId: Int): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxByToken(workboxToken: String): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxByCallId(callId: String): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun closeWorkbox(workboxToken: String): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun workboxCreateSession(workboxToken: String): Promise<GaldrSession, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun reopenWorkbox(workboxToken: String): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun setWorkboxTitle(
        workboxToken: String,
        title: String
    ): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * These three current-user getters throw on every read. Code that takes user identity from
     * this object fails on the read itself and never receives an empty or zero value.
     */
    override val currentUserId: Int get() {
        TODO("Not yet implemented")
    }

    override val currentUserName: String get() {
        TODO("Not yet implemented")
    }

    override val currentUserAsContact: BriefContact get() {
        TODO("Not yet implemented")
    }

    override fun removeWorkboxParticipant(
        workboxToken: String,
        participantId: Int
    ): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun addWorkboxParticipant(
        workboxToken: String,
        participantId: Int
    ): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun updateCustomFields(
        workboxToken: String,
        fields: List<Map<String, Any?>>
    ): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * None of the eight arguments is read, so sentTime, version, uuid and internal have no effect.
     * The declared progress type here is Void? where the other methods use Void, but no Promise is
     * built in either case.
     */
    override fun sendWorkboxMessage(
        workboxToken: String,
        senderName: String,
        metadata: String,
        type: String,
        sentTime: Date,
        version: Int,
        uuid: String?,
        internal: Boolean
    ): Promise<Map<String, Any?>, Throwable, Void?> {
            TODO("Not yet implemented")
    }

    override fun getWorkboxMessageRecentHistory(
        workboxToken: String,
        limit: Int
    ): Promise<Array<Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * direction is not checked against any set of allowed values, and the throw comes before
     * messageId, direction or limit is used.
     */
    override fun getWorkboxMessageHistoryByDirection(
        workboxToken: String,
        messageId: Int,
        direction: String,
        limit: Int
    ): Promise<Array<Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxMessageUpdateSince(
        workboxToken: String,
        timestamp: Date,
        limit: Int
    ): Promise<Array<Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxMessagesPaginated(
        workboxToken: String,
        limit: Int,
        after: Any?
    ): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * The Promise is declared to resolve to Boolean, but because the call throws, no true or false
     * result is ever delivered.
     */
    override fun setWorkboxLastReadMessage(
            workboxToken: String, messageId: Int): Promise<Boolean, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun deleteWorkboxMessage(
        workboxToken: String,
        messageId: Int
    ): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun editWorkboxMessage(
        workboxToken: String,
        messageId: Int,
        metadata: String
    ): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxMessageById(
        workboxToken: String,
        messageId: Int
    ): Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * The request object is not read, so its fields do not need to be filled in for this call to
     * fail in the same way.
     */
    override fun addProcedureToWorkbox(request: AddProcedureToWorkboxRequest)
            : Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun updateProcedureState(request: UpdateProcedureStateRequest)
            : Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun inviteWorkboxGuest(
            workboxToken: String, guestInfo: WorkboxGuestInviteInfo)
                    : Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun removeWorkboxGuest(workboxToken: String, guestToken: String)
            : Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * action is passed as a plain String and is never inspected here.
     */
    override fun resendWorkboxGuestInvite(
            workboxToken: String, guestToken: String, action: String)
        : Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxFromInviteLink(link: String)
            : Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getWorkboxActiveCall(workboxToken: String)
            : Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }

    /**
     * This method takes a userToken instead of a workboxToken, but it throws in the same way
     * before the token is used.
     */
    override fun getWorkboxesInfo(userToken: String)
            : Promise<Map<String, Any?>, Throwable, Void> {
        TODO("Not yet implemented")
    }
}
