/*
 * Binds a list of BannerSession items to rows of item_select_session, each showing a contact label
 * and a relative time, and passes a row tap to a shared SessionRequestedListener. The adapter
 * gives the same listener, which may be null, to every holder it creates, and onBindViewHolder
 * reads items only by position.
 */
package com.renvevex.lime.hlsdk.core.ui.session_banner.session_select_dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.lime.hlsdk.core.ui.R
import com.renvevex.lime.hlsdk.core.ui.session_banner.BannerSession
import com.renvevex.lime.hlsdk.core.ui.session_banner.SessionRequestedListener
import com.renvevex.lime.hlsdk.core.ui.util.toFormattedString

class SessionSelectAdapter(
    val listener: SessionRequestedListener?,
    val items: List<BannerSession>
) :
    RecyclerView.Adapter<SessionSelectAdapter.SessionViewHolder>() {

    class SessionViewHolder(
        val itemView: View,
        val listener: SessionRequestedListener?
    ) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.label)
        private val time: TextView = itemView.findViewById(R.id.time)

        fun bind(session: BannerSession) {
            // A blank contactName, including one made only of whitespace, falls back to the guest
            // string resource.
            title.text = session.contactName.ifBlank { itemView.context.getString(R.string.guest) }
            time.text = session.date.toFormattedString()
            // The click listener is replaced on each bind, so a recycled row reports only the
            // session it was last bound to.
            itemView.setOnClickListener {
                listener?.onSessionRequested(session)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder =
        SessionViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_select_session, parent, false),
            listener
        )

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size
}
