/*
 * Hosts the chat panel of an in-call screen for one participant, whose id (and an optional first
 * message) come from the fragment arguments built by newInstance. Dependencies are injected from a
 * scope opened with GssChatScopeData made from that participant id. Share-menu clicks send image
 * attachments to the view model's photo handling and other files to document sharing, which
 * returns through the view model's inCallUiState; the observer forwards the Uri to the host and
 * clears it. When the chat is not shown beside the call, system windows are shown while the view
 * exists and hidden again when it is destroyed.
 */
package com.renvevex.lime.hlsdk.message.gss

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.BackPressListener
import com.renvevex.lime.hlsdk.controllers.DocumentSharingListener
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.di.DaggerHolder
import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.message.AbsChatFragment
import com.renvevex.lime.hlsdk.message.AbsChatViewModel
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.di.GssChatScopeData
import com.renvevex.lime.hlsdk.views.chatbox.ChatAdapter
import java.io.Serializable
import javax.inject.Inject

class ChatBoxFragment : AbsChatFragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject
    @Gss
    lateinit var resourceRepository: ResourceRepository

    private val boxViewModel by viewModels<ChatBoxViewModel> { viewModelFactory }

    private var showChatOnSide = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The message is sent once and then removed, because fragment arguments survive recreation
        // and would otherwise be sent again.
        arguments?.getString(ARG_MESSAGE)?.let {
            boxViewModel.sendMessage(it)
            arguments?.remove(ARG_MESSAGE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Read from resources before the view is built, so the layout flag is set before
        // onViewCreated, onDestroyView and setupChatToolbar branch on it.
        showChatOnSide = resources.getBoolean(R.bool.in_call_chat_by_side)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires the host activity to be an InCallActivity; the cast fails otherwise.
        if (!showChatOnSide) {
            (activity as InCallActivity).showSystemWindows()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (!showChatOnSide) {
            (activity as InCallActivity).hideSystemWindows()
        }
    }

    override fun setupChatToolbar() {
        chatToolbar.visibility = View.VISIBLE
        chatToolbar.setNavigationOnClickListener {
            hideKeyboard()
            activity?.onBackPressed()
        }
        // In side-by-side mode the back arrow is removed, though the navigation listener stays
        // set.
        if (showChatOnSide){
            chatToolbar.navigationIcon = null
        } else {
            chatToolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        }
        chatToolbar.menu.clear()
    }

    override fun createChatAdapter() = ChatAdapter(requireActivity(), resourceRepository)

    override fun observeOwnLiveData() {
        boxViewModel.inCallUiState
            .observe(viewLifecycleOwner) {
                // A non-null Uri is handled once, then cleared, so LiveData redelivering the last
                // state to a new observer does not share the same document twice.
                it.documentSharingUri?.let { uri ->
                    startDocumentSharing(uri)
                    boxViewModel.onDocumentShared()
                }
            }
    }

    override val viewModel: AbsChatViewModel get() = boxViewModel

    /**
     * Expects the GssChatScopeData that getScopeData builds; any other Serializable fails the
     * cast.
     */
    override fun openScope(scopeData: Serializable) {
        DaggerHolder.plusGssMessageComponent(scopeData as GssChatScopeData)
            .inject(this)
    }

    override fun closeScope() {
        DaggerHolder.clearGssMessageComponent()
    }

    /**
     * A missing participant argument falls back to an empty id rather than failing.
     */
    override fun getScopeData(): Serializable =
        GssChatScopeData(requireArguments().getString(ARG_PARTICIPANT) ?: "")

    @StringRes
    override fun getAddPictureLabel() = R.string.label_give_help_camera_menu_option

    override fun onShareItemMenuClick(mimeType: String, resourceId: String) {
        // Image types leave the chat at once; other types wait for the view model to resolve a
        // Uri, which then arrives through observeOwnLiveData.
        if (ExtensionConstants.isImageMimeType(mimeType)) {
            startGHoP(resourceId)
        } else {
            boxViewModel.onDocumentSharingRequested(resourceId, mimeType)
        }
    }

    private fun startGHoP(mime_resId: String) {
        exitFromChat()
        boxViewModel.setPhotoUriForGHoP(mime_resId)
    }

    private fun startDocumentSharing(documentUri: Uri) {
        (context as? DocumentSharingListener)?.prepareDocumentForSharing(documentUri)
        exitFromChat()
    }

    /**
     * Does nothing unless the context implements BackPressListener; a full-screen item is closed
     * before the back press is sent.
     */
    private fun exitFromChat() {
        (context as? BackPressListener)?.let { listener ->
            if (isFullScreenMode)
                hideFullScreenItem()
            listener.onBackPressed()
        }
    }

    /**
     * The test is strict, so a file of exactly 5242880 bytes is refused and one of 5242879 bytes
     * is allowed.
     */
    override fun isAttachmentSizeAllowed(fileSize: Int): Boolean {
        //attachment size should be below 5 MiB
        return fileSize < 5242880
    }

    companion object {
        private const val ARG_PARTICIPANT = "ARG_PARTICIPANT"
        private const val ARG_MESSAGE = "ARG_MESSAGE"
        const val TAG = "ChatBoxFragment"
        /**
         * With the default null message, ARG_MESSAGE is stored as null and onCreate sends nothing.
         */
        fun newInstance(participantId: String, message: String? = null) =
            ChatBoxFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARTICIPANT, participantId)
                    putString(ARG_MESSAGE, message)
                }
            }
    }
}
