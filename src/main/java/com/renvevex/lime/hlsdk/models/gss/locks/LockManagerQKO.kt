package com.renvevex.lime.hlsdk.models.gss.locks

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.OnGssSessionEndedListener

/**
 * Keeps one QKO lock session per uid and recreates sessions that are dead or dying.
 */
class LockManagerQKO : OnGssSessionEndedListener {
    private val sessions: MutableMap<String, QKOLockSession> = mutableMapOf()

    override fun onSessionEnded() {
        // Invalidate every session, then drop them all at once.
        for (session in sessions.values) { session.invalidate() }
        sessions.clear()
    }

    fun getLockSession(uid: String): LockSession {
        var session = sessions[uid]
        if (session == null) {
            session = createSessionAndStart(uid)
        }
        else if (session.isDead || session.isDying) {
            sessions.remove(uid)
            session = createSessionAndStart(uid)
        }
        return session
    }

    fun stopSession(uid: String) {
        // Only completes the session; its end listener removes it from the map.
        sessions[uid]?.complete()
    }

    private fun createSessionAndStart(uid: String): QKOLockSession {
        val newSession = QKOLockSession(
            HLGssVideoManager,
            { session, _ -> removeSessionFromList(session) }
        )
        // Stored before starting, so the end callback can find and remove it.
        sessions[uid] = newSession
        newSession.startUpdating()
        return newSession
    }

    private fun removeSessionFromList(session: LockSession) {
        val possibleKeys =
            sessions.mapNotNull { if (it.value === session) it.key else null }
        possibleKeys.firstOrNull()?.let { sessions.remove(it) }
    }
}
