/*
 * Shows sessions in a bottom sheet list, newest date first, and closes itself once a session is
 * picked. A wrapping listener calls the caller's listener, which may be null, and then dismisses
 * the dialog, so the choice is reported before the sheet goes away.
 */
package com.renvevex.lime.hlsdk.core.ui.session_banner.session_select_dialog

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvevex.lime.hlsdk.core.ui.R
import com.renvevex.lime.hlsdk.core.ui.session_banner.BannerSession
import com.renvevex.lime.hlsdk.core.ui.session_banner.SessionRequestedListener

class SessionSelectDialog(
    context: Context,
    sessions: List<BannerSession>,
    listener: SessionRequestedListener?
) : BottomSheetDialog(context) {
    init {
        setContentView(R.layout.dialog_select_session)
        // The adapter is attached only if the layout contains a sessions_list view.
        findViewById<RecyclerView>(R.id.sessions_list)?.adapter = SessionSelectAdapter(
            object : SessionRequestedListener {
                override fun onSessionRequested(session: BannerSession) {
                    listener?.onSessionRequested(session)
                    dismiss()
                }

            },
            sessions.sortedByDescending { session -> session.date }
        )
        behavior.setPeekHeight(context.resources.getDimensionPixelSize(R.dimen.active_sessions_dialog_peek_height), true)
    }
}
