/*
 * Lets the user invite an outside guest to a workbox, reusing the invite form inherited from
 * SendIndirectInviteFragment while hiding its call, one-time-link and link views. The view model
 * comes from an injected factory and gets a SavedStateHandle seeded with the fragment arguments,
 * so the workbox id passed to newInstance reaches it. sendInvitation passes the form fields and
 * the chosen spinner action to the view model. State comes back as a progress flag, toasts and two
 * one-shot events: one returns the guest info as the activity result and finishes, the other
 * clears the form and confirms with a toast.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add.external

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.talsatra.baseclient.utils.extension.invis
import com.talsatra.baseclient.utils.extension.setVisible
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.fragments.SendIndirectInviteFragment
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.misc.toast.ToastMessage
import com.renvevex.lime.misc.toast.Toaster
import javax.inject.Inject
import kotlinx.coroutines.launch

class InviteWorkboxExternalParticipantFragment : SendIndirectInviteFragment() {

    private data class GuestAction (
        val text: String,
        val action: String
    ) {

        /**
         * ArrayAdapter with simple_spinner_item displays each item's toString(), so this override
         * makes the spinner show the label rather than the data class dump.
         */
        override fun toString(): String {
            return text
        }
    }

    companion object {
        const val RESULT_GUEST_INFO = "guest_info"

        const val ARG_WORKBOX_ID = "arg_workbox_id"

        /**
         * These arguments become the default values of the view model's SavedStateHandle, stored
         * under ARG_WORKBOX_ID.
         */
        fun newInstance(workboxId: Int) = InviteWorkboxExternalParticipantFragment().apply {
            arguments = bundleOf(ARG_WORKBOX_ID to workboxId)
        }
    }

    @Inject lateinit var viewModelFactory: InviteWorkboxExternalParticipantViewModel.Factory
    /**
     * Lazy so the view model is built on first read, after onCreate has injected viewModelFactory.
     * Reading it earlier would throw UninitializedPropertyAccessException.
     */
    internal val viewModel by lazy {
        ViewModelProvider(
            this,
            object : AbstractSavedStateViewModelFactory(this, arguments) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    // The requested modelClass is ignored. The factory builds the one view model
                    // type, and the unchecked cast relies on get() asking for that type.
                    return viewModelFactory.create(handle) as T
                }
            }
        ).get(InviteWorkboxExternalParticipantViewModel::class.java)
    }

    lateinit var progress: View

    private lateinit var inviteAction: Spinner
    private lateinit var inviteLabel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so viewModelFactory is set before anything can read
        // viewModel.
        LimeApp.appComponent.limeFragmentComponent().create().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.invite_to_HL_call).hide()
        view.findViewById<View>(R.id.one_time_use_link_checkbox).hide()
        view.findViewById<View>(R.id.link_layout).invis()

        progress = view.findViewById(R.id.progress_bar)

        inviteAction = view.findViewById(R.id.invite_type)
        inviteLabel = view.findViewById(R.id.invite_type_label)
        setupActionSpinner()
        observeUiState()
    }

    private fun setupActionSpinner() {
        // The spinner and its label are hidden together, but the spinner is still filled below.
        // When hidden, it keeps its default first item, the chat invite with an empty action.
        inviteAction.visibility = if (viewModel.showActionSpinner) View.VISIBLE else View.GONE
        inviteLabel.visibility = if (viewModel.showActionSpinner) View.VISIBLE else View.GONE
        // The chat invite carries an empty action, and the video call invite carries
        // "join_session". That string is what inviteGuest receives.
        val list = arrayOf(
            GuestAction(getString(R.string.chat_invite), ""),
            GuestAction(getString(R.string.video_call_invite), "join_session")
        ).toList()
        val actionSpinnerAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            list
        )
        actionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        inviteAction.adapter = actionSpinnerAdapter
    }

    private fun observeUiState() {
        viewModel.showToastLiveData.observe(viewLifecycleOwner) { toastMessage ->
            toastMessage?.also {
                Toaster.handleToast(requireView(), it)
                // The toast is marked consumed right after it is shown, so a new observer does not
                // show it again.
                viewModel.onToastMessageConsumed()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The flow is collected only while the view is STARTED and re-collected when the view
            // returns to that state. Each event is therefore consumed before it is acted on, so it
            // does not fire twice.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    progress.setVisible(state.showProgress)
                    state.returnGuestInfoEvent?.also { guesInfo ->
                        viewModel.onReturnGuestInfoEvenConsumed()
                        requireActivity().let { activity ->
                            activity.setResult(
                                Activity.RESULT_OK,
                                Intent().putExtra(RESULT_GUEST_INFO, guesInfo)
                            )
                            activity.finish()
                        }
                    }
                    state.onGuestInvitedEvent?.also { guestInfo ->
                        viewModel.onGuestInvitedEvenConsumed()
                        // After a guest is invited, the form is emptied so another guest can be
                        // entered on the same screen.
                        mParticipantNameView.setText("")
                        mEmailView.setText("")
                        phoneNumberLayout.setText("")
                        mCustomInviteMessageView.setText("")
                        Toaster.handleToast(
                            requireView(),
                            ToastMessage.MessageParamResource(
                                R.string.invited_workbox_guest,
                                guestInfo.displayName
                            )
                        )
                    }
                }
            }
        }
    }

    override fun sendInvitation() {
        val participantName = mParticipantNameView.text.toString()
        val email = mEmailView.text.toString()
        val phoneNumber = phoneNumberLayout.formattedNumber
        val customInviteMessage = mCustomInviteMessageView.text.toString()
        // The safe cast plus orEmpty sends "" when nothing is selected, the same value as the chat
        // invite.
        val action = (inviteAction.selectedItem as? GuestAction)?.action.orEmpty()
        viewModel.inviteGuest(
            participantName,
            email,
            phoneNumber,
            customInviteMessage,
            action
        )
    }
}
