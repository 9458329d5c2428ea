/*
 * A RecyclerView adapter for a menu of call participants. The caller pushes the whole roster
 * through updateParticipants, which replaces the adapter's own copy and redraws every row. Each
 * row is bound by the view holder with the participant's name, an avatar loaded through
 * PictureManager, and a mic icon and host marker. Both icons are hidden for the participant whose
 * id equals aiBotParticipantId. A tap on a row passes that participant to the listener.
 */
package com.renvevex.lime.hlsdk.views.actionbar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.databinding.ParticipantMenuRowLayoutBinding
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.models.gss.ParticipantStream

class ParticipantMenuAdapter(
        private val aiBotParticipantId: String?,
        private val listener: ParticipantMenuClickListener) : RecyclerView.Adapter<ParticipantMenuAdapter.ParticipantViewHolder>() {
    /**
     * The adapter's own copy of the roster: later changes to the caller's list do not reach the
     * rows until the next updateParticipants call.
     */
    private val participantList = ArrayList<StateParticipant>()

    fun updateParticipants(list: List<StateParticipant>) {
        participantList.clear()
        if (list.isNotEmpty()) {
            participantList.addAll(list)
        }
        // Rebinds all rows without item animations, since no per-item diff is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        return ParticipantViewHolder(
                ParticipantMenuRowLayoutBinding.inflate(
                        LayoutInflater.from(parent.context), parent, false), listener)
    }

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        holder.bind(aiBotParticipantId, participantList[position])
    }

    override fun getItemCount(): Int {
        return participantList.size
    }

    class ParticipantViewHolder(
            val binding: ParticipantMenuRowLayoutBinding,
            val listener: ParticipantMenuClickListener
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(aiBotParticipantId: String?, item: StateParticipant) {
            val micOnDrawable = ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.hltheme_ic_mic_on
            )
            val micOffDrawable = ContextCompat.getDrawable(
                    itemView.context,
                    R.drawable.hltheme_ic_mic_off
            )
            // A null aiBotParticipantId matches no participant with a non-null id, so those rows
            // show both icons.
            if (item.participantId == aiBotParticipantId) {
                binding.participantMute.setVisibility(View.GONE)
                // GONE removes the icons' space in the row. The non-host case below uses
                // INVISIBLE, which keeps the space.
                binding.participantIsHost.setVisibility(View.GONE)
            } else {
                binding.participantMute.setVisibility(View.VISIBLE)
                // The mic-off icon is shown whenever isMicOn is false.
                binding.participantMute.setImageDrawable(if (!item.isMicOn) micOffDrawable else micOnDrawable)
                // For a participant who is not co-host, INVISIBLE keeps the marker's slot, so
                // names line up with those of co-hosts.
                binding.participantIsHost.setVisibility(if (item.isCoHost) View.VISIBLE else View.INVISIBLE)
            }

            binding.participantName.text = item.name
            PictureManager.getInstance().loadAvatarIntoInCallView(
                    binding.root.context,
                    binding.participantAvatar,
                    ParticipantStream(item)
            )
            // The listener is set again on every bind, so a recycled row reports the participant
            // it was bound to last.
            binding.root.setOnClickListener { listener.onShowParticipantDetails(item) }
        }
    }
}
