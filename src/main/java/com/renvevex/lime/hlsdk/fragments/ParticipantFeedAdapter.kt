/*
 * Shows session participants as tappable rows, each row's label and avatar states computed from
 * the participant and the ids held by the adapter. The fixed current-participant and host ids come
 * from the constructor. The participant list and the live and previous video owner ids are
 * replaced together through setDataSet. onBindViewHolder reads the listener, so setListener must
 * run before the first bind, or the lateinit access throws. Every row tap hands its participant to
 * that listener.
 */
package com.renvevex.lime.hlsdk.fragments

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.ShareOptionClickListener
import com.renvevex.lime.hlsdk.databinding.ParticipantOptionItemBinding

class ParticipantFeedAdapter(
    private val currentParticipantId: String, private val currentHostId: String
) :
    RecyclerView.Adapter<ParticipantFeedAdapter.ViewHolder>() {
    private var dataSet: List<StateParticipant> = emptyList()
    private var liveVideoOwnerId: String? = null
    private var previousVideoOwnerId: String? = null
    private lateinit var listener: ShareOptionClickListener

    /**
     * A null list keeps the previous rows, but both owner ids are still overwritten, including
     * with null.
     */
    fun setDataSet(
        dataSet: List<StateParticipant>?, videoOwnerId: String?, previousVideoOwnerId: String?
    ) {
        if (dataSet != null) {
            this.dataSet = dataSet
        }
        this.liveVideoOwnerId = videoOwnerId
        this.previousVideoOwnerId = previousVideoOwnerId
    }

    fun setListener(listener: ShareOptionClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ParticipantOptionItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val participant = dataSet[position]
        holder.bind(participant, listener)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    inner class ViewHolder(private val binding: ParticipantOptionItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(participant: StateParticipant, listener: ShareOptionClickListener) {
            var participantName = participant.name
            // The current participant is matched on participantId, the host on id. A participant
            // matching both gets the plain "me" label, because this branch wins.
            if (participant.participantId == currentParticipantId) {
                participantName = binding.root.context.getString(R.string.stream_me)
            } else if (participant.id == currentHostId) {
                participantName = binding.root.context.getString(R.string.stream_host, participantName)
            }
            binding.participantName.text = participantName

            binding.container.setOnClickListener { listener.onParticipantChosen(participant) }
            // Activated and selected are set independently, so one avatar can show both states
            // when the previous and live owner ids are equal.
            binding.avatar.isActivated = participant.participantId == previousVideoOwnerId
            binding.avatar.isSelected = participant.participantId == liveVideoOwnerId
        }
    }
}
