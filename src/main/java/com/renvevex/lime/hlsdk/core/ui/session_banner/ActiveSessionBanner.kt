/*
 * Renders a banner for active sessions: setSessions picks one of three layouts, and the private
 * handlers fill the label, join button and progress indicator. With no sessions the banner is
 * hidden. A session being joined shows progress instead of the button. One session gets a join
 * button that reports it to sessionRequestedListener. Several sessions get a view button that
 * opens SessionSelectDialog with that same listener. Both click handlers read the listener only
 * when clicked, so it can be set after setSessions.
 */
package com.renvevex.lime.hlsdk.core.ui.session_banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.renvevex.lime.hlsdk.core.ui.R
import com.renvevex.lime.hlsdk.core.ui.session_banner.session_select_dialog.SessionSelectDialog

class ActiveSessionBanner(context: Context, attrs: AttributeSet?) : ConstraintLayout(
    context,
    attrs
) {
    var sessionRequestedListener: SessionRequestedListener? = null

    init {
        // This must run before any view getter below is used, because each getter finds its view
        // in this inflated layout.
        inflate(context, R.layout.session_banner_view, this)
    }

    /**
     * The view is looked up again on every access rather than cached.
     */
    private val label: TextView
        get() = findViewById(R.id.label)

    private val button: TextView
        get() = findViewById(R.id.button_join)

    private val joinSessionProgress: View
        get() = findViewById(R.id.join_session_progress)

    fun setSessions(sessions: List<BannerSession>?) {
        if (sessions.isNullOrEmpty()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        // For example, with three sessions where the second is joining, progress is shown for that
        // one; with none joining, the label gives the count 3 and the view button appears.
        if (sessions.size != 1) {
            // A session that is being joined takes priority over the session list
            sessions.firstOrNull { session: BannerSession -> session.joining }?.let { joiningSession ->
                handleJoiningSession(joiningSession)
            } ?: handleMultipleSessions(sessions)
            return
        }
        // Exactly one session remains here, so single() cannot throw.
        val session = sessions.single()
        if (session.joining) {
            handleJoiningSession(session)
        } else {
            handleSingleSession(session)
        }
    }

    private fun handleSingleSession(session: BannerSession) {
        // A blank name falls back to the guest string.
        val contactName = session.contactName.ifBlank {
            context.getString(R.string.guest)
        }
        label.text = context.getString(R.string.active_session_with, contactName)
        button.visibility = View.VISIBLE
        joinSessionProgress.visibility = View.INVISIBLE
        button.text = context.getString(R.string.join_now)
        button.setOnClickListener {
            sessionRequestedListener?.onSessionRequested(session)
        }
    }

    private fun handleMultipleSessions(sessions: List<BannerSession>) {
        label.text = context.getString(R.string.active_sessions_with_you, sessions.size)
        button.visibility = View.VISIBLE
        joinSessionProgress.visibility = View.INVISIBLE
        button.text = context.getString(R.string.view)
        button.setOnClickListener {
            showSessionSelectDialog(sessions)
        }
    }

    private fun handleJoiningSession(session: BannerSession) {
        val contactName = session.contactName.ifBlank {
            context.getString(R.string.guest)
        }
        label.text = context.getString(R.string.joining_session_with, contactName)
        // INVISIBLE rather than GONE keeps the button's space in the layout while progress is
        // shown.
        button.visibility = View.INVISIBLE
        joinSessionProgress.visibility = View.VISIBLE
    }

    private fun showSessionSelectDialog(sessions: List<BannerSession>) {
        SessionSelectDialog(
            context = context,
            sessions = sessions,
            listener = sessionRequestedListener
        ).show()
    }
}
