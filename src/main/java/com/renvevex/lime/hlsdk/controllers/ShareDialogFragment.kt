/*
 * Shows a share menu dialog that renders state from a ShareDialogViewModel scoped to the host
 * activity and reports the user's choices to that activity, which must implement
 * ShareOptionClickListener. onCreateDialog inflates the layout and registers LiveData observers
 * that set the state label, highlight the current option and show or hide option rows. It then
 * wires a ParticipantFeedAdapter for the live video list. Option clicks and dismissal both go to
 * the listener, and a click also closes the dialog, which runs onDismiss. The participant list is
 * refreshed when a view model flag is set, and the fragment acknowledges the flag after each
 * refresh.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.ShareDialogViewModel.ShareOption.*
import com.renvevex.lime.hlsdk.databinding.ShareMenuDialogLayoutBinding
import com.renvevex.lime.hlsdk.fragments.ParticipantFeedAdapter

class ShareDialogFragment: DialogFragment(), View.OnClickListener {
    /**
     * Assigned in onCreateDialog from the activity's ViewModelProvider, so the fragment shares one
     * instance with the activity and anything else scoped to it.
     */
    lateinit var viewModel: ShareDialogViewModel
    /**
     * Set only by setListener, which runs inside onCreateDialog; onDismiss and onClick rely on
     * that having happened.
     */
    private lateinit var listener: ShareOptionClickListener
    private lateinit var adapter: ParticipantFeedAdapter

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        viewModel = ViewModelProvider(requireActivity()).get(ShareDialogViewModel::class.java)
        val builder = MaterialAlertDialogBuilder(requireContext())
        val binding = ShareMenuDialogLayoutBinding.inflate(LayoutInflater.from(context))
        builder.setView(binding.root)
        builder.setTitle(getString(R.string.share_menu_title))
        builder.setNegativeButton(R.string.share_button_cancel, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })

        val dialog = builder.create()
        viewModel.onNewDialog()
        // A true value rebuilds the adapter data and then calls participantsUpdated to acknowledge
        // the flag; a false value does nothing.
        viewModel.participantsNeedsUpdate.observe(this) { needsUpdate ->
            if (needsUpdate) {
                updateShareDialog()
                viewModel.participantsUpdated()
            }
        }

        viewModel.shareState.observe(this) { shareState ->
            binding.shareMenuCurrentStateLabel.visibility = if (shareState.taskFieldType != TaskFieldType.NONE) View.VISIBLE else View.GONE
            when (shareState.taskFieldType) {
                TaskFieldType.LIVE -> {
                    // Local sharing gets a fixed string, while remote sharing formats
                    // remoteUserName into the string, for example the live-remote text for LIVE
                    // with isLocalUser false.
                    binding.shareMenuCurrentStateLabel.text = if (shareState.isLocalUser) getString(R.string.share_state_live_local) else getString(R.string.share_state_live_remote, shareState.remoteUserName)
                }
                TaskFieldType.FROZEN -> {
                    binding.shareMenuCurrentStateLabel.text = if (shareState.isLocalUser) getString(R.string.share_state_frozen_local) else getString(R.string.share_state_frozen_remote, shareState.remoteUserName)
                }
                TaskFieldType.GHOP -> {
                    binding.shareMenuCurrentStateLabel.text = if (shareState.isLocalUser) getString(R.string.share_state_ghop_local) else getString(R.string.share_state_ghop_remote, shareState.remoteUserName)
                }
                // Both GHOD types share one pair of strings.
                TaskFieldType.GHOD_MARKUP, TaskFieldType.GHOD_NAVIGATION -> {
                    binding.shareMenuCurrentStateLabel.text = if (shareState.isLocalUser) getString(R.string.share_state_ghod_local) else getString(R.string.share_state_ghod_remote, shareState.remoteUserName)
                }
                TaskFieldType.SCREEN_SHARING -> {
                    binding.shareMenuCurrentStateLabel.text = if (shareState.isLocalUser) getString(R.string.share_state_screen_local) else getString(R.string.share_state_screen_remote, shareState.remoteUserName)
                }
                // When nothing is shared, the label appears only if the no-live-feed notification
                // applies, and its text is blanked otherwise.
                TaskFieldType.NONE -> {
                    binding.shareMenuCurrentStateLabel.visibility = if (viewModel.shouldShowNoLiveFeedNotification()) View.VISIBLE else View.GONE
                    binding.shareMenuCurrentStateLabel.text = if (viewModel.shouldShowNoLiveFeedNotification()) getString(R.string.share_menu_audio_plus_mode_share_content) else ""

                }
                else -> {}
            }

            when (shareState.currentShareOption) {
                // LiveVideo and null both clear every highlight, because live video has no row
                // among the highlighted options.
                LiveVideo, null -> {
                    highlightSelectedOption(binding, null)
                }

                CapturedPhoto -> {
                    highlightSelectedOption(binding, binding.takeAPhotoOption)
                }

                LibraryPhoto -> {
                    highlightSelectedOption(binding, binding.photoFromLibraryOption)
                }

                Document -> {
                    highlightSelectedOption(binding, binding.pdfDocumentOption)
                }

                Whiteboard -> {
                    highlightSelectedOption(binding, binding.whiteboardOption)
                }
                QuickKnowledge -> {
                    highlightSelectedOption(binding, binding.knowledgeOption)
                }
                ScreenShare -> {
                    highlightSelectedOption(binding, binding.screenOption)
                }
                FaceToFace -> {
                    highlightSelectedOption(binding, binding.faceToFaceOption)
                }
            }

            // The feed list and its message appear exactly when the no-live-feed notification does
            // not, and this is re-evaluated on every shareState emission.
            showLiveStreamFeeds(!viewModel.shouldShowNoLiveFeedNotification(), binding)
        }

        // These two rows follow LiveData, whereas take-photo and knowledge visibility are read
        // once when the dialog is created.
        viewModel.showFaceToFaceButton.observe(this) {
            binding.faceToFaceOption.visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.screenShareEnabled.observe(this) {
            binding.screenOption.visibility = if (it) View.VISIBLE else View.GONE
        }
        binding.takeAPhotoOption.visibility = if (viewModel.isTakePhotoAvailable) View.VISIBLE else View.GONE
        // The adapter must exist before setListener, which passes the listener to it; swapping
        // these lines would touch an uninitialized lateinit.
        adapter = ParticipantFeedAdapter(viewModel.localParticipant.participantId, viewModel.hostId)
        setListener()
        binding.videoFeedList.adapter = adapter
        binding.takeAPhotoOption.setOnClickListener(this)
        binding.photoFromLibraryOption.setOnClickListener(this)
        binding.pdfDocumentOption.setOnClickListener(this)
        binding.whiteboardOption.setOnClickListener(this)
        binding.knowledgeOption.setOnClickListener(this)
        binding.knowledgeOption.visibility = if (viewModel.isShareKnowledgeEnabled) View.VISIBLE else View.GONE
        binding.screenOption.setOnClickListener(this)
        binding.faceToFaceOption.setOnClickListener(this)
        return dialog
    }

    /**
     * Marks as selected only the row that is the same view as selectedOption, so passing null
     * deselects all seven rows.
     */
    private fun highlightSelectedOption(binding: ShareMenuDialogLayoutBinding, selectedOption: View?) {
        binding.apply {
            listOf(takeAPhotoOption, photoFromLibraryOption, pdfDocumentOption, whiteboardOption, knowledgeOption, screenOption, faceToFaceOption).forEach { view ->
                view.isSelected = view == selectedOption
            }
        }
    }

    /**
     * Runs on every dismissal, including the cancel button and the dismiss in onClick, so the
     * listener hears about each one.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener.onDismiss()
    }

    /**
     * Maps each row id to its callback; an id not listed still dismisses the dialog without
     * calling any callback.
     */
    override fun onClick(v: View?) {
        v?.apply {
            when (id) {
                R.id.take_a_photo_option -> listener.onTakePhoto()
                R.id.photo_from_library_option -> listener.onGHoPChosen()
                R.id.pdf_document_option -> listener.onGHoDChosen()
                R.id.whiteboard_option -> listener.onWhiteboard()
                R.id.knowledge_option -> listener.onShareKnowledge()
                R.id.screen_option -> listener.onShareScreen()
                R.id.face_to_face_option -> listener.onFaceToFaceChosen()
            }
            // Dismissing after the callback means the listener gets the option callback first and
            // onDismiss second.
            dialog?.dismiss()
        }
    }

    private fun showLiveStreamFeeds(show: Boolean, binding: ShareMenuDialogLayoutBinding) {
        binding.liveVideoMessage.visibility = if (show) View.VISIBLE else View.GONE
        binding.videoFeedList.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun updateShareDialog() {
        // Replaces the whole data set with the participants and the current and previous owner
        // ids, then redraws the entire list.
        adapter.setDataSet(viewModel.getParticipantsForShareLiveVideo(), viewModel.getCurrentLiveVideoOwnerId(), viewModel.getPreviousLiveVideoOwnerId())
        adapter.notifyDataSetChanged()
    }

    private fun setListener() {
        // A host activity that does not implement the interface makes dialog creation fail with
        // IllegalArgumentException.
        if (activity is ShareOptionClickListener) {
            listener = (activity as ShareOptionClickListener)
            adapter.setListener(listener)
        } else {
            throw IllegalArgumentException("Parent Activity must implement ShareOptionClickListener")
        }
    }

    companion object {
        const val TAG = "share"
    }
}
