/*
 * Runs the chat screen for a session of several users, built on the shared chat fragment base.
 * newInstance packs the session into arguments, getScopeData unpacks them into session data, and
 * openScope passes that data to the app component that injects the repository and view model
 * factory. The view model is built lazily from those arguments, so it must not be touched before
 * injection. The menu starts calls, shows details or asks to delete the chat through a dialog
 * whose positive click calls the view model. Scrolling records the last read message and pages
 * older or newer messages by server id, while observers jump to a focused message and close the
 * screen when the chat is deleted.
 */
package com.renvevex.lime.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.adapters.SessionMessageAdapter
import com.renvevex.lime.fragments.HLDialogFragment
import com.renvevex.lime.fragments.MessageScrollListener
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.HLChatCall
import com.renvevex.lime.hlsdk.di.Galdr
import com.renvevex.lime.hlsdk.message.AbsChatAdapter
import com.renvevex.lime.hlsdk.message.AbsChatFragment
import com.renvevex.lime.hlsdk.message.AbsChatViewModel
import com.renvevex.lime.hlsdk.message.ChatMessageItem
import com.renvevex.lime.hlsdk.message.ChatMessageUi
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.message.di.SessionData
import com.renvevex.lime.misc.DialogUtils
import com.renvevex.lime.misc.IntentUtils
import com.renvevex.lime.misc.NotificationUtil
import com.renvevex.lime.services.HLInCallService
import java.io.Serializable
import javax.inject.Inject
import kotlinx.coroutines.launch

class SessionChatFragment : AbsChatFragment(), HLDialogFragment.HLDialogListener {

    @Inject
    @Galdr
    lateinit var resourceRepository: ResourceRepository

    @Inject
    lateinit var viewModelFactory: SessionChatViewModel.Factory

    /**
     * Reading viewModelFactory here throws if injection has not yet run, because it is lateinit.
     * The fragment arguments become the defaults of the saved-state handle given to the injected
     * factory.
     */
    private val sessionViewModel: SessionChatViewModel by lazy {
        val factory: AbstractSavedStateViewModelFactory = object : AbstractSavedStateViewModelFactory(this, arguments) {
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
                // Key and modelClass are ignored, so this factory always returns the injected
                // factory's view model, cast unchecked to T.
                return viewModelFactory.create(handle) as T
            }
        }
        ViewModelProvider(this, factory)[SessionChatViewModel::class.java]
    }

    override val viewModel: AbsChatViewModel
        get() = sessionViewModel

    companion object {
        fun newInstance(galdrSession: GaldrSession, sessionMessageId: String): SessionChatFragment {
            val fragment = SessionChatFragment()
            // The id is stored as a string. The users are read back by getScopeData with
            // getSerializable and cast to Array<User>.
            fragment.arguments = bundleOf(
                ARG_SESSION_ID to galdrSession.id.toString(),
                ARG_SESSION_TOKEN to galdrSession.token,
                ARG_SESSION_USERS to galdrSession.users,
                ARG_SESSION_MESSAGE_ID to sessionMessageId
            )
            return fragment
        }

        const val ARG_SESSION_ID = "arg_session_id"
        const val ARG_SESSION_TOKEN = "arg_session_token"
        const val ARG_SESSION_USERS = "arg_session_users"
        const val ARG_SESSION_MESSAGE_ID = "arg_session_message_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_chat, menu)
    }

    /**
     * Both call actions take the same path in startCall. The flag only says whether audio plus
     * mode is enabled automatically: true for the audio plus item, false for video.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.action_start_audio_plus_call -> {
                startCall(true)
                true
            }
            R.id.action_start_video_call -> {
                startCall(false)
                true
            }
            R.id.action_chat_details -> {
                showChatDetails()
                true
            }
            R.id.action_chat_delete -> {
                deleteChat()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun startCall(autoEnableAudioPlusMode: Boolean) {
        // When a call is already running, only the leave-call dialog is shown. No new call is
        // started and the screen stays open.
        if (HLClient.isInCall()) {
            context?.let { DialogUtils.showLeaveCallDialog(it) }
        } else {
            // Ids are compared as strings to drop the current user. A session holding only the
            // current user gives an empty callee list.
            val callees = sessionViewModel.users.filter { it.id.toString() != HLClient.currentUser.id.toString() }

            // With no context, neither the intent nor the call is started, yet the activity below
            // is still finished.
            context?.let {
                val callInitiateIntent = IntentUtils.getOutgoingCallContactsIntent(it, callees.toTypedArray())
                startActivity(callInitiateIntent)
                HLClient.startCall(HLChatCall(callees.toTypedArray<User>()), HLInCallService::class.java, autoEnableAudioPlusMode)
            }
            activity?.finish()
        }
    }

    private fun deleteChat() {
        // The tag used here is looked up again in onViewCreated to reconnect this listener.
        val deleteChatDialogFragment = HLDialogFragment.newAlertInstanceWithCancel(R.string.title_delete_chat, R.string.message_delete_chat, R.string.action_delete)
        deleteChatDialogFragment.setHlDialogListener(this)
        deleteChatDialogFragment.show(parentFragmentManager, "tag_session_chat_delete")
    }

    /**
     * Each attachment and send icon is resolved through ThemeManager, so the drawables follow the
     * active theme rather than the raw resource ids.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat_box_layout, container, false)
        view.findViewById<AppCompatImageView>(R.id.btn_upload_file)
            .setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_chat_attachment))
        view.findViewById<AppCompatImageView>(R.id.btn_send_message)
            .setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_chat_send))
        view.findViewById<AppCompatImageView>(R.id.img_add_photo)
            .setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_add_photo))
        view.findViewById<AppCompatImageView>(R.id.img_take_picture)
            .setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_take_picture))
        view.findViewById<AppCompatImageView>(R.id.img_add_document)
            .setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_add_document))
        return view
    }

    override fun setupChatToolbar() {
        // The fragment's own toolbar is hidden and the host's action bar is used instead. The host
        // must be an AppCompatActivity, or the !! casts throw.
        chatToolbar!!.visibility = View.GONE
        (activity as AppCompatActivity?)!!.supportActionBar?.show()
        (activity as AppCompatActivity?)!!.supportActionBar?.title = sessionViewModel.getMessageTitle()
        (activity as AppCompatActivity?)!!.findViewById<Toolbar>(R.id.toolbar_actionbar).setOnClickListener {
            showChatDetails()
        }
    }

    private fun showChatDetails() {
        HLDialogFragment.newSessionChatDetailsInstance(sessionViewModel.users)
            .show(parentFragmentManager, "tag_session_chat_details")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears any pending message notification for this session once the chat is on screen.
        NotificationUtil.removeMessageNotification(context, sessionViewModel.sessionId)

        // A delete dialog that survives recreation still points at the old listener. Reattaching
        // it makes a later positive click reach deleteChat on the view model again.
        val fragment: Fragment? = parentFragmentManager.findFragmentByTag("tag_session_chat_delete")
        if (fragment != null) {
            (fragment as HLDialogFragment).setHlDialogListener(this)
        }
    }

    override fun initChatList(view: View) {
        super.initChatList(view)
        chatList!!.addOnScrollListener(object : MessageScrollListener(chatList!!.layoutManager as LinearLayoutManager) {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Check if the last chat message is visible
                if (layoutManager.itemCount - layoutManager.findLastVisibleItemPosition() == 1) {
                    val lastMessage = chatAdapter.currentList[layoutManager.findLastVisibleItemPosition()] as ChatMessageItem
                    // Other item kinds in the list are not recorded as read.
                    if (lastMessage is ChatMessageUi) {
                        sessionViewModel.setLastReadMessage(lastMessage)
                    }
                }
            }

            override fun loadOlderMessages() {
                // The first visible item's server id is the anchor for the older page.
                val message = chatAdapter.currentList[layoutManager.findFirstVisibleItemPosition()] as ChatMessageItem
                sessionViewModel.loadOlderMessages(message.serverId)
            }

            override fun loadNewerMessages() {
                // The last visible item's server id is the anchor for the newer page.
                val message = chatAdapter.currentList[layoutManager.findLastVisibleItemPosition()] as ChatMessageItem
                sessionViewModel.loadNewerMessages(message.serverId)
            }
        })
    }

    override fun observeOwnLiveData() {
        // A null id means nothing is focused and is ignored. Otherwise the list scrolls to the
        // first item with that server id, then reports back to the view model.
        sessionViewModel.focusedMessageLiveData.observe(viewLifecycleOwner, { serverId: String? ->
            if (serverId != null) {
                val items = chatAdapter.currentList
                val position = items.indexOfFirst { (it as ChatMessageItem).serverId == serverId }
                chatList!!.scrollToPosition(position)
                sessionViewModel.onScrolledToFocusedMessage()
            }
        })

        // Observe and handle UI state changes
        viewLifecycleOwner.lifecycleScope.launch {
            // launchWhenStarted suspends collection while the view lifecycle is below STARTED, so
            // events are handled only while the screen is visible.
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                sessionViewModel.sessionChatUiState.collect { event: ChatDeletedEvent ->
                    if (event.userName != null) {
                        Toast.makeText(context, getString(R.string.message_chat_deleted_by_another_user, event.userName), Toast.LENGTH_LONG).show()
                    }
                    if (event.currentChatDeleted) {
                        activity?.finish()
                    }
                }
            }
        }
    }

    override fun createChatAdapter(): AbsChatAdapter {
        // Uses the injected repository, so it must run after openScope.
        return SessionMessageAdapter(requireContext(), resourceRepository)
    }

    override fun getAddPictureLabel(): Int {
        return R.string.CHAT_ATTACHMENT_OPTION_PHOTO
    }

    /**
     * Only confirming the delete dialog acts; the other dialog callbacks do nothing.
     */
    override fun onDialogPositiveClick(dialogFragment: HLDialogFragment) {
        sessionViewModel.deleteChat()
    }

    override fun onDialogNegativeClick(dialogFragment: HLDialogFragment) {}
    override fun onDialogCanceled(dialogFragment: HLDialogFragment?) {}
    override fun onDialogDismissed(dialogFragment: HLDialogFragment) {}

    override fun openScope(scopeData: Serializable) {
        // The data must be the SessionData built by getScopeData, or the cast throws.
        LimeApp.plusSessionMessageComponent(scopeData as SessionData).inject(this)
    }

    override fun closeScope() {
        // Drops the session component created in openScope.
        LimeApp.clearSessionMessageComponent()
    }

    override fun getScopeData(): Serializable {
        // A missing id or token becomes an empty string, but a missing message id makes the !!
        // below throw.
        val sessionId = requireArguments().getString(ARG_SESSION_ID) ?: ""
        val sessionToken = requireArguments().getString(ARG_SESSION_TOKEN) ?: ""
        val users = requireArguments().getSerializable(ARG_SESSION_USERS) as Array<User>
        val sessionMessageId = requireArguments().getString(ARG_SESSION_MESSAGE_ID)
        return SessionData(sessionId, sessionToken, users, sessionMessageId!!)
    }

    /**
     * No size limit is enforced for attachments in session chats.
     */
    override fun isAttachmentSizeAllowed(fileSize: Int): Boolean {
        return true
    }

    override fun onShareItemMenuClick(mimeType: String, resourceId: String) {
    }
}
