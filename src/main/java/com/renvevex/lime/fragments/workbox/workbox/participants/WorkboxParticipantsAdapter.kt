/*
 * Shows a workbox's members as list rows, each either a Participant or a Guest, with a remove
 * button and, for guests, a resend-invite button. New lists go to the ListAdapter, which diffs
 * them through ParticipantDiffCallback and binds each changed row through the view holder. Button
 * visibility follows canRemoveParticipants. Button taps go to the OnMemberClickListener given at
 * construction, together with the member shown in that row.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.misc.PictureManager
import com.renvevex.lime.workbox.Guest
import com.renvevex.lime.workbox.Participant
import com.renvevex.lime.workbox.WorkboxMember

class WorkboxParticipantsAdapter(private val clickListener: OnMemberClickListener, private val currentUserId: Int): ListAdapter<WorkboxMember, WorkboxParticipantsAdapter.WorkboxParticipantViewHolder>(ParticipantDiffCallback) {

    /**
     * Every row's button visibility depends on this flag, so setting it rebinds all rows rather
     * than only the changed ones.
     */
    var canRemoveParticipants: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    interface OnMemberClickListener {
        fun onRemoveParticipantClicked(participant: Participant)
        fun onRemoveGuestClicked(guest: Guest)
        fun onResendGuestInviteClicked(guest: Guest)
    }

    inner class WorkboxParticipantViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        private val name = view.findViewById<TextView>(R.id.name)
        private val removeButton = view.findViewById<TextView>(R.id.remove_button)
        private val resendInviteButton = view.findViewById<TextView>(R.id.resend_invite_button)
        private val avatarImage = view.findViewById<AppCompatImageView>(R.id.contact_avatarImage)

        fun bind(member: WorkboxMember) {
            removeButton.visibility = if(canRemoveParticipants) VISIBLE else GONE

            if(member is Participant) {
                // Rows are recycled, so the resend button is hidden here in case this holder last
                // showed a guest.
                resendInviteButton.hide()
                name.text = member.name
                // The current user's own row reads "leave" instead of "remove"; either way the tap
                // reports the same participant to onRemoveParticipantClicked.
                removeButton.text = if(member.id == currentUserId) view.context.getString(R.string.leave) else view.context.getString(R.string.remove)
                removeButton.setOnClickListener {
                    clickListener.onRemoveParticipantClicked(member)
                }
                PictureManager.getInstance().loadImageIntoView(member.avatar.url, avatarImage)
            } else if (member is Guest) {
                // Guests get the resend button on the same condition as the remove button.
                resendInviteButton.visibility = if(canRemoveParticipants) VISIBLE else GONE
                name.text = member.name
                removeButton.text = view.context.getString(R.string.remove)
                removeButton.setOnClickListener {
                    clickListener.onRemoveGuestClicked(member)
                }
                resendInviteButton.setOnClickListener {
                    clickListener.onResendGuestInviteClicked(member)
                }
                PictureManager.getInstance().loadImageIntoView(member.avatar.url, avatarImage)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkboxParticipantViewHolder {
        return WorkboxParticipantViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_workbox_participant, parent, false)
        )
    }

    override fun onBindViewHolder(holder: WorkboxParticipantViewHolder, position: Int) = holder.bind(getItem(position))

    object ParticipantDiffCallback: DiffUtil.ItemCallback<WorkboxMember>() {
        override fun areItemsTheSame(
            oldItem: WorkboxMember,
            newItem: WorkboxMember
        ): Boolean {
            // Members of different kinds are never the same item: participants match by id and
            // guests by uuid, so a participant and a guest never share a row.
            return if(oldItem is Participant && newItem is Participant) {
                oldItem.id == newItem.id
            } else if (oldItem is Guest && newItem is Guest) {
                oldItem.uuid == newItem.uuid
            } else false
        }

        override fun areContentsTheSame(
            oldItem: WorkboxMember,
            newItem: WorkboxMember
        ): Boolean {
            return if(oldItem is Participant && newItem is Participant) {
                // Only name and owner are compared, so a participant whose other fields alone
                // change keeps its current row binding.
                oldItem.name == newItem.name && oldItem.owner == newItem.owner
            } else if(oldItem is Guest && newItem is Guest) {
                // For guests, name and joined decide whether the row is rebound.
                oldItem.name == newItem.name && oldItem.joined == newItem.joined
            } else false
        }
    }
}
