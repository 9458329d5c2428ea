/*
 * Shows a workbox's chat and passes each user action to WorkboxChatViewModel, which it creates
 * lazily with the fragment arguments as saved state. The view model answers through LiveData
 * events (dialogs, toasts, clipboard text, navigation); each observer acts and then reports the
 * event through the matching Consumed call. Attachments come from activity-result launchers for
 * gallery, document, photo, video and knowledge picker, plus a QR scanner. Photo and video
 * captures go to new cache files, and their locations are kept on the view model, which outlives a
 * recreated fragment.
 */
package com.renvevex.lime.fragments.workbox.chat

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talsatra.baseclient.activities.annotations_activity.AnnotationsViewContentRouterActivity
import com.talsatra.baseclient.activities.qr.QRActivity
import com.talsatra.baseclient.enums.QRActivityMode
import com.talsatra.baseclient.utils.extension.extractParcelableArrayList
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.help_lightning.TicketTaskHandlerProvider
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.media.WorkboxMediaActivity
import java.io.File
import java.util.UUID
import javax.inject.Inject

/**
 * The chat page of a workbox: its messages, the text input and the attachment options. The
 * workbox screen that hosts it opens procedures ([ProceduresContainer]) and handles the
 * procedures forwarded from here ([TicketTaskHandlerProvider]).
 */
class WorkboxChatFragment : Fragment(), WorkboxAddChatAttachmentDialog.OnOptionSelectedListener {

    /**
     * Both arguments go into one bundle that is later handed to the saved-state factory, so these
     * keys are available in the view model's SavedStateHandle.
     */
    companion object {
        private const val ARG_WORKBOX_ID = "workbox_id"
        private const val ARG_KNOWLEDGE_TO_SHARE = "knowledge_to_share"

        /**
         * knowledge may be null; the bundle then holds null under its key.
         */
        fun newInstance(workboxId: Int, knowledge: ArrayList<KnowledgeBaseEntityDB>?) =
            WorkboxChatFragment().apply {
                arguments = bundleOf(ARG_WORKBOX_ID to workboxId, ARG_KNOWLEDGE_TO_SHARE to knowledge)
            }
    }

    /**
     * Set by inject in onCreate; touching viewModel before then makes this lateinit throw.
     */
    @Inject
    lateinit var viewModelFactory: WorkboxChatViewModel.Factory

    /**
     * Built on first access, after onCreate has injected viewModelFactory.
     * AbstractSavedStateViewModelFactory seeds the SavedStateHandle with the fragment arguments,
     * and ViewModelProvider returns the existing model after recreation instead of calling create
     * again.
     */
    private val viewModel by lazy {
        val factory = object : AbstractSavedStateViewModelFactory(this, arguments) {
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
                // The cast holds because WorkboxChatViewModel is the only class requested from
                // this factory.
                @Suppress("UNCHECKED_CAST")
                return viewModelFactory.create(handle) as T
            }
        }
        ViewModelProvider(this, factory)[WorkboxChatViewModel::class.java]
    }

    private val adapter = ChatMessageAdapter()
    private lateinit var chatList: RecyclerView
    private lateinit var input: EditText
    private lateinit var editContainer: View

    /**
     * Launchers are registered as properties, while the fragment is constructed, because
     * registration must happen before the fragment is started.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { onAttachmentPicked(it) }
    private val pickDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { onAttachmentPicked(it) }
    /**
     * TakePicture reports only success or failure; the image is found through takePhotoUri, which
     * onCaptureImage set before launching.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) onAttachmentPicked(viewModel.takePhotoUri)
    }
    /**
     * Unlike picked items, a recorded video passes its File and a fixed video/mp4 type instead of
     * asking the resolver.
     */
    private val recordVideo = registerForActivityResult(ActivityResultContracts.CaptureVideo()) { recorded ->
        val file = viewModel.recordVideoFile
        if (recorded && file != null) {
            viewModel.onAttachmentItemSelected(viewModel.recordVideoUri, file.name, "video/mp4", file)
        }
    }

    // The knowledge picker answers with the chosen items under "selected_items".
    private val pickKnowledge = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val knowledge = result.data?.extras?.extractParcelableArrayList("selected_items", KnowledgeBaseEntityDB::class.java)
        // A cancelled or empty selection does nothing. The parent is passed only if it implements
        // TicketTaskHandlerProvider, otherwise null.
        if (result.resultCode == Activity.RESULT_OK && !knowledge.isNullOrEmpty()) {
            viewModel.onKnowledgeSelected(knowledge, parentFragment as? TicketTaskHandlerProvider)
        }
    }

    // The QR scanner answers with the scanned (and possibly edited) text under QRActivity.SCAN_RESULT.
    private val scanQRCode = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val text = result.data?.getStringExtra(QRActivity.SCAN_RESULT)
        // Cancelled scans and empty text are dropped.
        if (result.resultCode == Activity.RESULT_OK && !text.isNullOrEmpty()) viewModel.onQRCodeScanned(text)
    }

    /**
     * Injection comes first, so viewModelFactory is set before any later code can reach the lazy
     * viewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LimeApp.appComponent.limeFragmentComponent().create().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.workbox_chat_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chatList = view.findViewById(R.id.chat_list)
        input = view.findViewById(R.id.message_input)
        editContainer = view.findViewById(R.id.edit_message_container)
        val sendButton: View = view.findViewById(R.id.send_button)

        // stackFromEnd lays rows out from the bottom, so a short list sits against the input and
        // the newest message is in view first.
        val layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        chatList.layoutManager = layoutManager
        chatList.adapter = adapter
        // On each scroll the last visible row, even if partly shown, goes to setLastReadMessage.
        // Scrolling up with row 0 in view asks for older messages; scrolling down with the last
        // row in view asks for newer ones. Example: 50 rows, last visible index 49, dy 12, so row
        // 49 is reported and loadNewerMessages runs.
        chatList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val last = layoutManager.findLastVisibleItemPosition()
                // NO_POSITION comes back when no row is laid out, for example with an empty list.
                if (last != RecyclerView.NO_POSITION) viewModel.setLastReadMessage(adapter.currentList[last])
                if (dy < 0 && layoutManager.findFirstVisibleItemPosition() == 0) viewModel.loadOlderMessages()
                if (dy > 0 && last == adapter.itemCount - 1) viewModel.loadNewerMessages()
            }
        })

        // Every edit, including the clear after sending, is forwarded; a null Editable becomes an
        // empty string.
        input.doAfterTextChanged { viewModel.onMessageTextChanged(it?.toString().orEmpty()) }
        sendButton.setOnClickListener {
            // The text is read before clearing, and clearing fires the text watcher again with an
            // empty string.
            viewModel.sendMessage(input.text.toString())
            input.text.clear()
        }
        view.findViewById<View>(R.id.attach_button).setOnClickListener { viewModel.onAttachmentOptionSelect() }
        view.findViewById<View>(R.id.cancel_edit).setOnClickListener {
            // Leaving edit mode also empties the input that held the copied message text.
            viewModel.cancelEditMessage()
            input.text.clear()
        }
        observeViewModel(sendButton)
    }

    private fun observeViewModel(sendButton: View) {
        val owner = viewLifecycleOwner
        // atEnd is measured before submitList, since once the new list is laid out the old
        // position no longer tells whether the user was at the bottom. The scroll runs in the
        // commit callback, after the diff is applied, so itemCount already includes the new
        // messages.
        viewModel.messages.observe(owner) { messages ->
            val atEnd = !chatList.canScrollVertically(1)
            adapter.submitList(messages) {
                if (atEnd && adapter.itemCount > 0) chatList.scrollToPosition(adapter.itemCount - 1)
            }
        }
        // Observed so that it holds a value: the long-press actions (edit, delete, retry) read it.
        viewModel.workboxIsActiveLiveData.observe(owner) {}
        viewModel.sendButtonEnabled.observe(owner) { sendButton.isEnabled = it }
        // A null id means no message is being edited, which hides the edit bar.
        viewModel.messageIdOnEdit.observe(owner) { editContainer.visibility = if (it == null) View.GONE else View.VISIBLE }
        viewModel.editMessageCopyToInputEvent.observe(owner) { text ->
            text ?: return@observe
            // The cursor goes to the end of the copied text, for example selection 5 for a
            // five-character message, before the event is consumed.
            input.setText(text)
            input.setSelection(text.length)
            viewModel.onEditMessageCopyToInputEventConsumed()
        }
        viewModel.scrollToLastMessage.observe(owner) { scroll ->
            if (scroll && adapter.itemCount > 0) chatList.scrollToPosition(adapter.itemCount - 1)
            // Consumed is reported only for true, so a false value is left as it is.
            if (scroll) viewModel.onScrollToLastMessageConsumed()
        }
        viewModel.showMessageBottomDialog.observe(owner) { dialog ->
            dialog ?: return@observe
            showMessageActions(dialog)
            viewModel.onShowMessageBottomDialogConsumed()
        }
        viewModel.showAttachmentOptionsDialog.observe(owner) { dialog ->
            dialog ?: return@observe
            WorkboxAddChatAttachmentDialog.newInstance(dialog.knowledgeEnabled)
                .show(childFragmentManager, WorkboxAddChatAttachmentDialog.TAG)
            viewModel.onShowAttachmentOptionsDialogConsumed()
        }
        viewModel.contentToPutInBuffer.observe(owner) { content ->
            content ?: return@observe
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip is plain text, labelled with the chat string.
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.chat), content))
            viewModel.onContentToPutInBufferConsumed()
        }
        viewModel.showErrorMessage.observe(owner) { message ->
            message ?: return@observe
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            viewModel.onShowErrorMessagedConsumed()
        }
        viewModel.openMessageAttachment.observe(owner) { attachment ->
            attachment ?: return@observe
            // The media screen is opened by the message uuid, not its numeric id.
            startActivity(WorkboxMediaActivity.createIntent(requireContext(), attachment.message.uuid))
            viewModel.onOpenMessageAttachmentConsumed()
        }
        viewModel.showProcedureAssigneeMessage.observe(owner) { state ->
            val message = state?.procedureStateWorkboxChatMessage ?: return@observe
            // A null assignee name shows as an empty string in the dialog.
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(getString(R.string.workbox_procedure_assigned_to, message.assigneeName.orEmpty()))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            viewModel.onProcedureAssigneeMessageConsumed()
        }
        viewModel.navigateToProcedureEvent.observe(owner) { procedureUuid ->
            procedureUuid ?: return@observe
            (parentFragment as? ProceduresContainer)?.onNavigateToProcedureRequested(procedureUuid)
            viewModel.onNavigateToProcedureEventConsumed()
        }
        viewModel.selectProcedureAssigneeEvent.observe(owner) { event ->
            event ?: return@observe
            // Removed participants are left out. The names array is built from this same filtered
            // list in the same order, so the tapped index picks the matching participant.
            val participants = event.workbox.participants.filter { !it.removed }
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.workbox_select_procedure_assignee)
                .setItems(participants.map { it.name }.toTypedArray()) { _, which ->
                    val assignee = participants[which]
                    // The parent gets the forwarded procedures only if it implements
                    // TicketTaskHandlerProvider, otherwise null is passed.
                    viewModel.forwardProcedures(event.workbox, event.procedures, parentFragment as? TicketTaskHandlerProvider, assignee.id, assignee.name)
                }
                .show()
            viewModel.onSelectProcedureAssigneeEventConsumed()
        }
        viewModel.knowledgeShareRequestEvent.observe(owner) { knowledge ->
            knowledge ?: return@observe
            // Handled the same way as a knowledge picker result, with the same optional parent.
            viewModel.onKnowledgeSelected(knowledge, parentFragment as? TicketTaskHandlerProvider)
            viewModel.onKnowledgeShareRequestConsumed()
        }
    }

    private fun showMessageActions(dialog: MessageBottomDialog) {
        // Each entry pairs a label with its action. takeIf turns hidden items into null and
        // listOfNotNull drops them, so the tapped index maps straight onto actions. Example: with
        // only copy and delete shown, index 1 runs deleteMessage, which takes the uuid while the
        // others take the id.
        val actions = listOfNotNull(
            (R.string.copy_text to { viewModel.copyMessageText(dialog.messageId) }).takeIf { dialog.showCopyTextItem },
            (R.string.edit to { viewModel.prepareEditMessage(dialog.messageId) }).takeIf { dialog.showEditItem },
            (R.string.retry to { viewModel.onRetrySendMessageClicked(dialog.messageId) }).takeIf { dialog.showRetryItem },
            (R.string.delete to { viewModel.deleteMessage(dialog.messageUuid) }).takeIf { dialog.showDeleteItem },
        )
        MaterialAlertDialogBuilder(requireContext())
            .setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun onAttachmentPicked(uri: Uri?) {
        uri ?: return
        val resolver = requireContext().contentResolver
        // The name comes from the provider's DISPLAY_NAME column. If the query returns null or no
        // row, the last path segment is used, or an empty string.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()
        // An unknown MIME type falls back to image/jpeg.
        viewModel.onAttachmentItemSelected(uri, name, resolver.getType(uri) ?: "image/jpeg")
    }

    /**
     * The authority is the package name plus .fileprovider; getUriForFile throws
     * IllegalArgumentException unless a provider with that authority covers the cache directory.
     */
    private fun captureFileUri(file: File): Uri =
        FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", file)

    override fun onUploadWithGallery() {
        pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }

    override fun onUploadWithDocument() {
        pickDocument.launch(arrayOf("*/*"))
    }

    override fun onCaptureImage() {
        // A random name per capture keeps photos from overwriting one another, and the URI is
        // stored before launching so the result callback can find it.
        val uri = captureFileUri(File(requireContext().cacheDir, "${UUID.randomUUID()}.jpg"))
        viewModel.takePhotoUri = uri
        takePhoto.launch(uri)
    }

    override fun onRecordVideo() {
        val file = File(requireContext().cacheDir, "${UUID.randomUUID()}.mp4")
        // Both the File and its URI are stored, because the result callback needs the file for its
        // name and for the upload.
        viewModel.recordVideoFile = file
        viewModel.recordVideoUri = captureFileUri(file)
        recordVideo.launch(viewModel.recordVideoUri!!)
    }

    override fun onUploadWithKnowledge() {
        // The chosen items come back through pickKnowledge.
        pickKnowledge.launch(AnnotationsViewContentRouterActivity.createIntentForKnowledgeSelect(requireContext()))
    }

    override fun onScanQRCode() {
        // The scanned text comes back through scanQRCode.
        scanQRCode.launch(QRActivity.createIntent(requireContext(), null, QRActivityMode.SCAN, null, true, false, null))
    }
}
