/*
 * Supplies a hard-coded pair of StateParticipant entries for the session participant map, but only
 * while USE_FAKE_DATA is true. Otherwise callers get an empty list, so GssSessionStateBase adds
 * nothing to its map.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.os.SystemClock
import com.renvevex.libballyhooj.gss.models.StateParticipant

object FakeParticipantsProvider {
    /**
     * Built once, when the object first initializes, so the timestamp-based string in each entry
     * is fixed from then on and does not change per call.
     */
    private val fakeParticipants: List<StateParticipant> = run {
        val list = mutableListOf<StateParticipant>()
        list.add(getNewStateParticipant(id = "1", streamId = "111", userName = "Alex"))
        list.add(getNewStateParticipant(id = "2", streamId = "222", userName = "Morgan"))
        list
    }

    // Set this to true to use fake participants
    private const val USE_FAKE_DATA = false

    /**
     * When enabled, the same list instance is returned on every call.
     */
    fun getFakeParticipants(): List<StateParticipant> =
        if(USE_FAKE_DATA) {
            fakeParticipants
        } else {
            listOf()
        }

    private fun getNewStateParticipant(id: String, streamId: String,
            userName: String): StateParticipant =
        StateParticipant(
            id,
            "user-" + SystemClock.elapsedRealtimeNanos(),
            userName,
            "",
            2,
            "",
            true,
            streamId,
            true,
            true,
            null,
            null,
            null,
            mutableListOf(),
            true,
            true,
            true,
            12.0,
            "",
            "",
            "",
            "LL",
            "#fff444",
            0,
            0,
            false,
            null,
            false)
}
