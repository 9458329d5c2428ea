/*
 * Queues users waiting in a reception room and announces them one at a time.
 * processReceptionRoomParticipants takes the head of the list and fires ReceptionRequestedEvent,
 * then closes a gate until that request is handled, the list is replaced, or the session ends.
 * Requested and canceled events pass through fireEvent, so they reach videoManager only on the
 * host's device.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.models.ReceptionUser
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRoomClearedEvent
import timber.log.Timber

class ReceptionRoomManager(val videoManager: HLGssVideoManager) : OnGssSessionEndedListener {

    private val receptionParticipants = mutableListOf<ReceptionUser>()
    /**
     * True lets the next queued user be announced; false while a request is outstanding.
     */
    private var shouldSendRequestedEvent = true

    override fun onSessionEnded() {
        receptionParticipants.clear()
        shouldSendRequestedEvent = true
    }

    fun onReceptionRequestHandled(userId: String) {
        removeUserFromList(userId)
        shouldSendRequestedEvent = true
        processReceptionRoomParticipants()
    }

    fun updateReceptionRoomList(list: Array<ReceptionUser>) {
        // Fires the cleared event before the new users are loaded, and then the first user in the
        // new list is announced.
        clearReceptionRoom()
        receptionParticipants.addAll(list)
        shouldSendRequestedEvent = true
        processReceptionRoomParticipants()
    }

    fun addReceptionUser(user: ReceptionUser) {
        // Does not reopen the gate, so while a request is outstanding the new user waits in the
        // queue.
        receptionParticipants.add(user)
        processReceptionRoomParticipants()
    }

    fun removeReceptionUser(userId: String) {
        Timber.d("removeReceptionUser: %s", userId)
        // The sticky cancel event is fired before the list is checked, whether or not the user is
        // still queued.
        fireEvent(ReceptionRequestCanceledEvent(userId), true)
        // A queued user is simply dropped and the outstanding request stays. A user not in the
        // list has already been dequeued or was never queued, so it is treated as handled, which
        // reopens the gate and announces the next user.
        if (receptionParticipants.any { it.userId == userId }) {
            removeUserFromList(userId)
        } else {
            onReceptionRequestHandled(userId)
        }
    }

    private fun processReceptionRoomParticipants() {
        if (receptionParticipants.isEmpty() || !shouldSendRequestedEvent) return

        val participant = receptionParticipants.removeAt(0)
        fireEvent(ReceptionRequestedEvent(participant), false)
        shouldSendRequestedEvent = false
    }

    private fun removeUserFromList(userId: String) {
        receptionParticipants.removeAll { participant ->
            participant.userId == userId
        }
    }

    fun clearReceptionRoom() {
        receptionParticipants.clear()
        shouldSendRequestedEvent = true
        // Calls videoManager directly, so the cleared event skips the host check in fireEvent.
        videoManager.fireEvent(ReceptionRoomClearedEvent(), false)
    }

    // Only the host forwards reception events.
    private fun fireEvent(event: Any, sticky: Boolean) {
        if(videoManager.getHostId() == videoManager.localParticipant.participantId) {
            videoManager.fireEvent(event, sticky)
        }
    }
}
