package com.renvevex.lime.hlsdk.models.gss.locks

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.OnGssSessionEndedListener

/**
 * Keeps one QKO lock session per uid and recreates sessions that are dead or dying.
 */
class LockManagerQKO : OnGssSessionEndedListener {
    private val sessions: MutableMap<String, QKOLockSession> = mutableMapOf()

    override fun onSessionEnded() {
        // Drop every session at once, then invalidate them outside the map's lock: a final timer
        // tick holds its session's lock while it waits for the map's lock to remove itself.
        val ended = synchronized(sessions) { sessions.values.toList().also { sessions.clear() } }
        for (session in ended) { session.invalidate() }
    }

    fun getLockSession(uid: String): LockSession {
        return synchronized(sessions) {
            var session = sessions[uid]
            if (session == null) {
                session = createSessionAndStart(uid)
            }
            else if (session.isDead || session.isDying) {
                sessions.remove(uid)
                session = createSessionAndStart(uid)
            }
            session
        }
    }

    fun stopSession(uid: String) {
        // Only completes the session; its end listener removes it from the map.
        synchronized(sessions) { sessions[uid] }?.complete()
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
        synchronized(sessions) {
            val possibleKeys =
                sessions.mapNotNull { if (it.value === session) it.key else null }
            possibleKeys.firstOrNull()?.let { sessions.remove(it) }
        }
    }
}
