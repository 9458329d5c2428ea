/*
 * Shows the detail screen for one call participant, with avatar, co-host switch, mute button and
 * remove button. The participant comes from the fragment arguments and is drawn by
 * bindParticipant. An observer on the view model's remote participant list then replaces that
 * snapshot and redraws on every update. When the participant is no longer in the list, the
 * observer sends the activity back. The click listeners read the participant field when they fire,
 * so they act on the latest snapshot.
 */
package com.renvevex.lime.hlsdk.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.transition.TransitionInflater
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.controllers.ParticipantsDialogViewModel
import com.renvevex.lime.hlsdk.controllers.base.ConfigurationAwareFragment
import com.renvevex.lime.hlsdk.databinding.ParticipantMenuParticipantDetailBinding
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.models.gss.ParticipantStream

class ParticipantDetailViewFragment: ConfigurationAwareFragment() {
    private lateinit var binding: ParticipantMenuParticipantDetailBinding
    /**
     * Latest copy of the participant being shown; the list observer replaces it, and the remove,
     * mute and co-host actions read it.
     */
    private lateinit var participant: StateParticipant
    private val viewModel: ParticipantsDialogViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        enterTransition = inflater.inflateTransition(R.transition.slide_in)
        exitTransition = inflater.inflateTransition(R.transition.slide_out)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ParticipantMenuParticipantDetailBinding.inflate(LayoutInflater.from(context))
        // The arguments must hold a StateParticipant under "participant"; if they don't, this cast
        // throws.
        participant = arguments?.getSerializable("participant") as StateParticipant
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.topAppBar.title = participant.name
        binding.topAppBar.setNavigationOnClickListener {
            (requireActivity() as InCallActivity).onBackPressed()
        }

        bindParticipant()
        binding.buttonRemove.setOnClickListener {
            showRemoveWarningDialog()
        }

        viewModel.remoteParticipantList.observe(viewLifecycleOwner) {
            it ?: return@observe

            // Picks the updated entry by participantId and falls back to the current snapshot, but
            // the check below leaves before that fallback can be stored.
            val currentUpdatingParticipant = it.firstOrNull { remoteParticipant ->
                remoteParticipant.participantId == participant.participantId
            } ?: participant

            // If the list holds ids a and b and this participant is c, the screen navigates back
            // and the snapshot is not rebound.
            if(!it.any { remoteParticipant -> remoteParticipant.participantId == participant.participantId }) {
                // this participant has left, go back
                (requireActivity() as InCallActivity).onBackPressed()
                return@observe
            }

            participant = currentUpdatingParticipant
            bindParticipant()
        }
    }

    private fun showRemoveWarningDialog() {
        val dialogBuilder = MaterialAlertDialogBuilder(requireActivity())
        // The pair's first value is the dialog message and its second is the confirm button label.
        val strings = viewModel.getRemoveParticipantDialogStrings(requireContext(), participant)
        dialogBuilder
            .setMessage(strings.first)
            .setPositiveButton(strings.second) { _, _ ->
                viewModel.removeParticipant(participant.participantId)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun bindParticipant() {
        PictureManager.getInstance().loadAvatarIntoInCallView(
            context,
            binding.participantAvatar,
            ParticipantStream(participant)
        )
        // Detaching the listener first stops the programmatic isChecked change from calling
        // coHostToggle; the listener is attached again at the end of this method.
        binding.participantCohostStatus.setOnCheckedChangeListener(null)
        binding.participantCohostStatus.isChecked = participant.isCoHost
        val icMicOn = ContextCompat.getDrawable(requireContext(), R.drawable.hltheme_ic_mic_on)
        val icMicOff = ContextCompat.getDrawable(requireContext(), R.drawable.hltheme_ic_mic_off)

        // The participant whose id matches the AI bot gets no co-host or mute controls; everyone
        // else has them made visible again, since this method runs on every update.
        if (participant.participantId == viewModel.getAiBotParticipantId()) {
            binding.cohostStatusContainer.visibility = View.GONE
            binding.muteContainer.visibility = View.GONE
        } else {
            binding.cohostStatusContainer.visibility = View.VISIBLE
            binding.muteContainer.visibility = View.VISIBLE
        }

        (binding.buttonMute as MaterialButton).icon = if (!participant.isMicOn) icMicOff else icMicOn
        // Mic on shows the mic-on icon and the "mute" label; mic off shows the mic-off icon and
        // "unmute".
        binding.buttonMute.text = getString(if (participant.isMicOn) R.string.mute else R.string.unmute)
        binding.buttonMute.setOnClickListener {
            // Only muting goes to the view model; for a muted participant the button just shows a
            // snackbar with the unmute request text.
            if (participant.isMicOn) {
                viewModel.muteParticipant(participant.participantId)
            } else {
                Snackbar.make(
                    it,
                    getString(R.string.participant_menu_unmute_request, participant.name),
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
        // For the host, the co-host switch is always disabled and the remove button hidden.
        if (viewModel.isSelectedParticipantHost(participant)) {
            binding.participantCohostStatus.isEnabled = false
            binding.buttonRemove.visibility = View.GONE
        } else {
            binding.participantCohostStatus.isEnabled = shouldEnabledCoHostSwitch()
            binding.buttonRemove.visibility = View.VISIBLE
        }
        binding.participantCohostStatus.setOnCheckedChangeListener { _, _ ->
            viewModel.coHostToggle(participant)
        }
    }

    private fun shouldEnabledCoHostSwitch(): Boolean {
        // The switch is enabled only when more than one remote participant exists and this
        // participant is not anonymous; with one participant in the list it stays disabled.
        return if (viewModel.getRemoteParticipantsList().size > 1) {
            !participant.isAnonymous
        } else {
            false
        }
    }
}
