/*
 * Runs the AI chat screen inside the in-call activity, on top of the shared chat fragment and
 * backed by AiChatBoxViewModel. A boolean resource decides whether the chat sits beside the call
 * or covers it. When it covers the call, the fragment shows the activity's system windows for as
 * long as its view exists and shows a back arrow. Share-menu clicks go to a photo flow for images;
 * for other types the view model resolves a URI and publishes it as one-shot UI state, which the
 * fragment hands to the activity before asking the view model to clear it. Injection happens in
 * openScope, using scope data built from the participant id argument.
 */
package com.renvevex.lime.hlsdk.message.ai

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.BackPressListener
import com.renvevex.lime.hlsdk.controllers.DocumentSharingListener
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.di.DaggerHolder
import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.message.AbsChatAdapter
import com.renvevex.lime.hlsdk.message.AbsChatFragment
import com.renvevex.lime.hlsdk.message.AbsChatViewModel
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.di.GssChatScopeData
import com.renvevex.lime.hlsdk.views.chatbox.ChatAdapter
import java.io.Serializable
import javax.inject.Inject

class AiChatBoxFragment : AbsChatFragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Gss
    @Inject
    lateinit var resourceRepository: ResourceRepository

    private val aiViewModel: AiChatBoxViewModel by viewModels { viewModelFactory }

    private var showChatOnSide = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Read before super so the flag is already set when the view is built; setupChatToolbar
        // and the view-lifetime hooks below branch on it.
        showChatOnSide = resources.getBoolean(R.bool.in_call_chat_by_side)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Show here and hide in onDestroyView so the change lasts exactly as long as the view; the
        // cast throws if the host is not an InCallActivity.
        if(!showChatOnSide) {
            (activity as InCallActivity).showSystemWindows()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if(!showChatOnSide) {
            (activity as InCallActivity).hideSystemWindows()
        }
    }

    /**
     * Hands the AI view model to the base class so both work on the same instance.
     */
    override val viewModel: AbsChatViewModel get() = aiViewModel

    override fun isUploadButtonVisible() = false

    /**
     * Back navigation hides the keyboard and then delegates to the activity; in the side-by-side
     * layout the icon is removed, so no back arrow is shown.
     */
    override fun setupChatToolbar() {
        chatToolbar.visibility = View.VISIBLE
        chatToolbar.setNavigationOnClickListener {
            hideKeyboard()
            activity?.onBackPressed()
        }

        if(showChatOnSide) {
            chatToolbar.navigationIcon = null
        } else {
            chatToolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        }
        // Clears any menu items so none from earlier setup remain; the title starts as the default
        // string until chatTitle emits.
        chatToolbar.menu.clear()

        chatToolbar.title = getString(R.string.hl_ai)
    }

    override fun createChatAdapter(): AbsChatAdapter =
        ChatAdapter(requireActivity(), resourceRepository)

    // Attachments must be smaller than 5 MB
    override fun isAttachmentSizeAllowed(fileSize: Int) =
        fileSize < 5 * 1024 * 1024

    /**
     * Each one-shot field is acted on and then cleared through the view model, so a re-delivered
     * state does not share the same document or message twice.
     */
    override fun observeOwnLiveData() {
        aiViewModel.inCallUiState.observe(viewLifecycleOwner) { uiState ->
            uiState.documentSharingUri?.let { documentUri ->
                startDocumentSharing(documentUri)
                aiViewModel.onDocumentShared()
            }
            uiState.shareMessageToChat?.let { messageToShare ->
                (activity as InCallActivity).onSendChatMessageRequested(messageToShare)
                aiViewModel.onChatMessageShared()
            }
        }
        // A null or empty name falls back to the default title.
        aiViewModel.chatTitle.observe(viewLifecycleOwner) {
            if(!it.isNullOrEmpty()) {
                chatToolbar.title = it
            } else {
                chatToolbar.title = getString(R.string.hl_ai)
            }
        }
    }

    override fun getAddPictureLabel() = R.string.label_give_help_camera_menu_option

    /**
     * Images go straight to the photo flow; other types are resolved asynchronously by the view
     * model and come back through inCallUiState.
     */
    override fun onShareItemMenuClick(mimeType: String, resourceId: String) {
        if(ExtensionConstants.isImageMimeType(mimeType)) {
            startGHoP(resourceId)
        } else {
            aiViewModel.onDocumentSharingRequested(resourceId, mimeType)
        }
    }

    private fun startGHoP(resourceId: String) {
        exitFromChat()
        aiViewModel.setPhotoUriForGHoP(resourceId)
    }

    private fun startDocumentSharing(uri: Uri) {
        // The context is prepared for sharing only if it implements DocumentSharingListener, but
        // the chat is exited either way.
        val activity = context
        if (activity is DocumentSharingListener) {
            activity.prepareDocumentForSharing(uri)
        }
        exitFromChat()
    }

    /**
     * Does nothing unless the context implements BackPressListener; any full-screen item is closed
     * before the back press is sent.
     */
    private fun exitFromChat() {
        val activity = context
        if (activity is BackPressListener) {
            if (isFullScreenMode) {
                hideFullScreenItem()
            }
            activity.onBackPressed()
        }
    }

    override fun openScope(scopeData: Serializable) {
        // Throws ClassCastException for any other scope data type. Injection fills
        // viewModelFactory, which must be set before aiViewModel is first read.
        val chatScopeData = (scopeData as GssChatScopeData)
        DaggerHolder.plusAiMessageComponent(chatScopeData).inject(this)
    }

    override fun closeScope() {
        DaggerHolder.clearAiMessageComponent()
    }

    override fun getScopeData(): Serializable {
        // Missing participant argument gives an empty id; requireArguments still throws if there
        // is no arguments bundle.
        val participantId = requireArguments().getString(ARG_PARTICIPANT) ?: ""
        return GssChatScopeData(participantId)
    }

    companion object {

        private const val ARG_PARTICIPANT = "ARG_PARTICIPANT"
        const val TAG = "AiChatBoxFragment"

        /**
         * The participant id is kept in arguments so getScopeData can rebuild the scope after the
         * fragment is recreated.
         */
        fun newInstance(participantId: String): AiChatBoxFragment {
            val bundle = Bundle().apply {
                putString(ARG_PARTICIPANT, participantId)
            }
            return AiChatBoxFragment().apply {
                arguments = bundle
            }
        }
    }

}
