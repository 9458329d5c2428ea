/*
 * Provides an abstract chat screen: it wires up the message list, the text input, an attachment
 * picker and a full-screen viewer for images, video, audio and PDF, and reacts to a
 * subclass-supplied view model through LiveData. Views and adapters are found and built in
 * onViewCreated. The observers registered in onActivityCreated depend on them, and the fragment
 * lifecycle runs onActivityCreated after onViewCreated. Picked or photographed files become
 * AttachItems appended to the view model's outgoingAttachments, which drives the preview strip.
 * Full-screen mode is tracked through the container's visibility and currentFullScreenItem, and
 * its ExoPlayer is released whenever the mode closes or the view is destroyed.
 */
package com.renvevex.lime.hlsdk.message

import android.Manifest
import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL
import androidx.recyclerview.widget.RecyclerView

import com.github.barteksc.pdfviewer.PDFView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.ortiz.touchview.TouchImageView
import com.squareup.picasso.Picasso
import com.renvevex.lime.hlsdk.Constants
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.IOnBackPressedListener
import com.renvevex.lime.hlsdk.controllers.MainContainerHolder
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.misc.ResourceManager
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.views.chatbox.AttachmentAdapter
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import com.renvevex.lime.hlsdk.views.chatbox.models.OnClickToRemoveItem

import java.io.File

import timber.log.Timber

/**
 * Implements OnClickToRemoveItem so the attachment preview adapter can report remove taps, and
 * IOnBackPressedListener so a host can let back presses close full-screen mode first.
 */
abstract class AbsChatFragment : BaseScopeFragment(R.layout.fragment_chat_box_layout), OnClickToRemoveItem,
    IOnBackPressedListener {

    /**
     * Created through createChatAdapter in initChatList; it is read by the scroll handling, the
     * insert observer and the chatUiState observer.
     */
    protected lateinit var chatAdapter: AbsChatAdapter
    lateinit var attachAdapter: AttachmentAdapter
    lateinit var chatToolbar: MaterialToolbar
    lateinit var attachList: RecyclerView
    lateinit var chatList: RecyclerView
    lateinit var txtMessage: EditText
    lateinit var btnSendMessage: AppCompatImageView
    lateinit var btnUploadFile: AppCompatImageView
    lateinit var btnAddPicture: LinearLayout
    lateinit var btnAddDocument: LinearLayout
    lateinit var btnTakePicture: LinearLayout

    /**
     * Holds the FileProvider URI the camera app writes into; after a TAKE_AND_STORE_PHOTO result
     * it is the only source of the photo, because that result's intent data is not used.
     */
    var mPhotoUri: Uri? = null


    lateinit var fullScreenContainer: View
    lateinit var fullScreenImageView: TouchImageView
    lateinit var fullScreenPDFView: PDFView
    lateinit var fullScreenVideoView: StyledPlayerView
    lateinit var fullScreenProgress: ProgressBar
    /**
     * Only one player exists at a time; putVideoItemIntoFullScreenView stops the old one before
     * building a new one.
     */
    private var fullScreenPlayer: ExoPlayer? = null
    /**
     * Last item shown full screen; setupFullScreenView compares incoming items against it, and
     * hideFullScreenItem resets it so the same item can be opened again.
     */
    private var currentFullScreenItem: FullScreenItem? = null

    protected abstract fun setupChatToolbar()
    abstract val viewModel: AbsChatViewModel
    protected abstract fun createChatAdapter(): AbsChatAdapter
    /**
     * Consulted by addAttachmentItem only for attachments whose MIME type does not start with
     * "image"; it receives 0 when no URI came back.
     */
    abstract fun isAttachmentSizeAllowed(fileSize: Int): Boolean
    abstract fun onShareItemMenuClick(mimeType: String, resourceId: String)

    /**
     * Must return a string resource id; initButtons passes it to setText on the add-picture label.
     */
    abstract fun getAddPictureLabel(): Int

    protected open fun isUploadButtonVisible(): Boolean = true

    protected abstract fun observeOwnLiveData()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Restores the pending camera URI from saved state only when none is set yet, so a value
        // already held by this instance is kept.
        if (mPhotoUri == null) {
            mPhotoUri = savedInstanceState?.getParcelable(KEY_PHOTO_URI)
        }
        observeCommonLiveData()
        observeOwnLiveData()
    }

    private fun observeCommonLiveData() {
        viewModel.showSnackEvents.observe(viewLifecycleOwner) { resourceId ->
            resourceId?.getContentIfNotHandled()?.let {
                showSnackBar(it)
            }
        }

        viewModel.onNeedsExternalStoragePermissionEvent.observe(viewLifecycleOwner) { event ->
            if (event?.getContentIfNotHandled() == true) {
                // Asked through the fragment so the result returns to this fragment's
                // onRequestPermissionsResult under ACCESS_FILE_PERMISSION, which then calls
                // downloadAttachmentAfterPermissionRequested.
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ACCESS_FILE_PERMISSION)
            }
        }

        viewModel.outgoingAttachments.observe(viewLifecycleOwner) {
            attachAdapter.refresh(it)
            // The preview strip is hidden when the list is null or empty, so it takes no space
            // while nothing is queued.
            if (it != null && it.size > 0) {
                attachList.visibility = View.VISIBLE
            } else {
                attachList.visibility = View.GONE
            }
        }

        viewModel.chatUiState.observe(viewLifecycleOwner) { uiState ->
            chatAdapter.submitList(uiState.chatList)
            // After the list is submitted, the changed message is looked up by id and redrawn, and
            // the handled update is reported back to the view model.
            uiState.updatedMessage?.let { message ->
                val updatedMessagePos = chatAdapter.currentList.indexOfFirst {
                    it.id == message.id
                }
                chatAdapter.notifyItemChanged(updatedMessagePos)
                viewModel.onMessageUpdated()
            }
            uiState.longClickItem?.let { item ->
                if (item.mimeType == "text/plain") {
                    onTextMessageLongClick(item)
                } else {
                    onAttachmentLongClicked(
                        view = item.view,
                        mimeType = item.mimeType,
                        resourceId = item.resourceId,
                        fileName = item.message.messageAttachment?.contentName.orEmpty(),
                        showShareMenuItem = item.showShareMenuItem
                    )
                }
                viewModel.onLongClickDone()
            }
            // This is passed on every emission; setupFullScreenView itself skips items already on
            // screen.
            uiState.fullScreenItem?.let { item ->
                setupFullScreenView(item)
            }
        }
    }


    private fun onTextMessageLongClick(item: LongClickItem) {
        val menu = PopupMenu(item.view.context, item.view)
        val menuInflater = menu.menuInflater
        menuInflater.inflate(com.renvevex.lime.hlsdk.R.menu.menu_chat_text_item, menu.menu)
        // Only copy_item is consumed; any other id returns false so the menu system may handle it.
        menu.setOnMenuItemClickListener { menuItem: MenuItem? ->
            return@setOnMenuItemClickListener when (menuItem?.itemId) {
                com.renvevex.lime.hlsdk.R.id.copy_item -> {
                    viewModel.copyTextMessageToClipboard(item.message, context)
                    true
                }
                else -> false
            }
        }
        menu.show()
    }

    private fun showSnackBar(@StringRes resourceId: Int) {
        // After the view is destroyed, view is null and the snackbar is silently skipped.
        view?.let { parentLayout ->
            @Suppress("NullableProblems")
            Snackbar.make(parentLayout, resourceId, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI(view)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera app may return after this fragment was recreated, so the target URI must
        // survive in the bundle for addAttachmentItem to find the photo.
        outState.putParcelable(KEY_PHOTO_URI, mPhotoUri)
    }

    override fun onDestroyView() {
        // Releases the player before the view goes away so playback does not outlive
        // fullScreenVideoView.
        stopFullScreenVideoPlayer()
        super.onDestroyView()
    }

    /**
     * initChatToolbar runs setupChatToolbar only after chatToolbar is assigned. initFullScreenView
     * runs last and leaves the container hidden, so isFullScreenMode starts false.
     */
    private fun initUI(view: View) {
        initTextMessage(view)
        initButtons(view)
        initChatToolbar(view)
        initAttachList(view)
        initChatList(view)
        initFullScreenView(view)
    }

    private fun initChatToolbar(view: View) {
        chatToolbar = view.findViewById(R.id.topAppBar)
        setupChatToolbar()
    }

    /**
     * Overrides must still assign chatList and chatAdapter, since the observers and
     * handleScrolling read both.
     */
    protected open fun initChatList(view: View) {
        chatList = view.findViewById(R.id.chat_list)
        val layoutManager = LinearLayoutManager(context)
        // Items stack from the bottom, so a short conversation sits next to the input rather than
        // at the top.
        layoutManager.stackFromEnd = true
        chatList.layoutManager = layoutManager
        chatAdapter = createChatAdapter()

        chatList.adapter = chatAdapter

        chatAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                // Scrolls only for a single item appended at the end. Example: a 10-item list
                // grows to 11 with the insert at position 10, and 11 - 1 = 10 triggers the scroll;
                // bulk loads or inserts higher up leave the scroll position alone.
                if (itemCount == 1 && positionStart == chatAdapter.currentList.size - 1) {
                    chatList.scrollToPosition(chatAdapter.itemCount - 1)
                }
            }
        })

        chatList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                handleScrolling(recyclerView, dy)
            }
        })
    }

    /**
     * Runs on every scroll event and reports the bottom-most visible message to the view model as
     * the last read one.
     */
    protected fun handleScrolling(recyclerView: RecyclerView, dy: Int) {
        val layoutManager = (recyclerView.layoutManager as LinearLayoutManager)
        val lastVisibleItem: ChatMessageItem? = try {
            // findLastVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when nothing is
            // laid out; indexing with it throws, and the catch turns that into null so nothing is
            // reported.
            chatAdapter.currentList[layoutManager.findLastVisibleItemPosition()]
        } catch (e: IndexOutOfBoundsException) {
            Timber.e(e)
            null
        }
        Timber.d("last visible message: $lastVisibleItem")
        if (lastVisibleItem != null) {
            viewModel.setLastReadMessage(lastVisibleItem)
        }
    }

    private fun initAttachList(view: View) {
        attachList = view.findViewById(R.id.preview_attach_recycler_view)
        attachList.layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        // Starts empty and is refilled by the outgoingAttachments observer; passing this routes
        // remove taps to onClickToRemove.
        attachAdapter = AttachmentAdapter(ArrayList(), this)
        attachList.adapter = attachAdapter
    }

    private fun initButtons(view: View) {
        // Icons are resolved through ThemeManager, so each button shows the drawable mapped for
        // the active theme.
        view.findViewById<AppCompatImageView>(R.id.img_add_photo).setImageResource(
            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_add_photo))
        view.findViewById<AppCompatImageView>(R.id.img_take_picture).setImageResource(
            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_take_picture))
        view.findViewById<AppCompatImageView>(R.id.img_add_document).setImageResource(
            ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_add_document))
        btnSendMessage = view.findViewById(R.id.btn_send_message)
        btnSendMessage.setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_chat_send))
        btnUploadFile = view.findViewById(R.id.btn_upload_file)
        btnUploadFile.setImageResource(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_chat_attachment))
        // Subclasses can hide the attachment entry point by overriding isUploadButtonVisible.
        btnUploadFile.visibility = if (isUploadButtonVisible()) View.VISIBLE else View.GONE
        btnAddPicture = view.findViewById(R.id.btn_add_picture)
        btnAddDocument = view.findViewById(R.id.btn_add_document)
        btnTakePicture = view.findViewById(R.id.btn_take_picture)

        btnSendMessage.setOnClickListener { sendMessage() }

        // Toggles the attachment menu between shown and hidden on each tap.
        btnUploadFile.setOnClickListener {
            val bottomSheet = view.findViewById<LinearLayout>(R.id.attach_layout_menu)
            if (bottomSheet.visibility == LinearLayout.GONE) {
                slideUp(bottomSheet)
            } else {
                slideDown(bottomSheet)
            }
        }
        // The menu closes after a choice even when no activity is attached and nothing was
        // started.
        btnAddPicture.setOnClickListener {
            activity?.let { act ->
                chooseExistingImage(act)
            }
            slideDown(view.findViewById(R.id.attach_layout_menu))
        }
        btnAddDocument.setOnClickListener {
            activity?.let { act ->
                chooseExistingDocument(act)
            }
            slideDown(view.findViewById(R.id.attach_layout_menu))
        }
        btnTakePicture.setOnClickListener {
            activity?.let { act ->
                chooseTakeImage(act)
            }
            slideDown(view.findViewById(R.id.attach_layout_menu))
        }

        view.findViewById<TextView>(R.id.add_picture_label).setText(getAddPictureLabel())
    }

    private fun initTextMessage(view: View) {
        txtMessage = view.findViewById(R.id.txt_message)
        // Only the IME send action sends and consumes the event; other actions return false so
        // default editor handling continues.
        txtMessage.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    private fun sendMessage() {
        viewModel.sendMessage(txtMessage.text.toString())
        // The field is cleared right after the text is handed over, whatever the view model does
        // with it.
        txtMessage.text.clear()
    }

    /**
     * Visibility is switched instantly; no animation is run despite the names.
     */
    private fun slideUp(view: View) {
        view.visibility = View.VISIBLE
    }

    private fun slideDown(view: View) {
        view.visibility = View.GONE
    }


    private fun chooseExistingImage(activity: Activity) {
        if (viewModel.hasExternalStoragePermissions(activity)) {
            // When storage access is missing, the ActivityCompat request delivers its result to
            // the activity's callback rather than to this fragment.
            startActivityForResult(getChoosePhotoIntent(), Constants.CHOOSE_PHOTO_REQUEST_CODE)
        } else {
            // we need to request the permission for w/r
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Constants.REQUEST_CODE_STORAGE_IMAGE
            )
        }
    }

    private fun chooseExistingDocument(activity: Activity) {
        if (viewModel.hasExternalStoragePermissions(activity)) {
            startActivityForResult(getChooseDocumentIntent(), Constants.CHOOSE_DOCUMENT_REQUEST_CODE)
        } else {
            // we need to request the permission for w/r
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Constants.REQUEST_CODE_STORAGE_PDF
            )
        }
    }

    /**
     * With camera permission, a temp file is created, its FileProvider URI is stored in mPhotoUri,
     * and the capture intent is told to write there. Without it, the fragment requests the
     * permission so onRequestPermissionsResult can call this method again under
     * CAMERA_PIC_REQUEST.
     */
    private fun chooseTakeImage(activity: Activity) {
        val context: Context = activity
        if (PermissionsUtil.checkCameraPermission(context)) {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val photoTmpFile = PictureManager.getInstance().createTmpImageFile(context)
            setPhotoUri(photoTmpFile, context)
            if (mPhotoUri != Uri.EMPTY) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri)

                // Grant access to the photo uri for each app which can handle this implicit intent.
                val resInfoList = activity.packageManager.queryIntentActivities(
                    takePictureIntent,
                    PackageManager.MATCH_DEFAULT_ONLY)
                // The capture app writes into a file owned by this app's FileProvider, so every
                // app that can handle the intent is granted read and write access to that URI
                // first.
                for (resolveInfo in resInfoList) {
                    activity.grantUriPermission(
                        resolveInfo.activityInfo.packageName,
                        mPhotoUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                try {
                    startActivityForResult(
                        takePictureIntent,
                        Constants.TAKE_AND_STORE_PHOTO_REQUEST_CODE
                    )
                } catch (ex: ActivityNotFoundException) {
                    Timber.e(ex, "No camera app installed")
                }
            }
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                Constants.CAMERA_PIC_REQUEST
            )
        }
    }

    /**
     * The authority is the package name plus ".hl.fileprovider"; FileProvider.getUriForFile throws
     * IllegalArgumentException unless a provider with that authority covering the file's directory
     * is declared.
     */
    private fun setPhotoUri(photoTmpFile: File, context: Context): Uri {
        mPhotoUri = FileProvider.getUriForFile(
            context,
            context.packageName + ".hl.fileprovider",
            photoTmpFile
        )
        return mPhotoUri!!
    }

    private fun getChoosePhotoIntent(): Intent {
        val choosePhotoIntent = Intent(Intent.ACTION_GET_CONTENT)
        choosePhotoIntent.setDataAndType(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "*/*")
        choosePhotoIntent.putExtra(
            Intent.EXTRA_MIME_TYPES,
            arrayOf("image/*", "video/*")
        )
        return choosePhotoIntent
    }

    private fun getChooseDocumentIntent(): Intent {
        val chooseDocIntent = Intent(Intent.ACTION_GET_CONTENT)
        // No EXTRA_MIME_TYPES is added here, so the document picker accepts any type.
        chooseDocIntent.setDataAndType(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "*/*")

        return chooseDocIntent
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored; the three attachment request codes all share
        // one handler.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                Constants.CHOOSE_DOCUMENT_REQUEST_CODE,
                Constants.CHOOSE_PHOTO_REQUEST_CODE,
                Constants.TAKE_AND_STORE_PHOTO_REQUEST_CODE -> addAttachmentItem(requestCode, data)
            }
        }
    }

    private fun addAttachmentItem(requestCode: Int, data: Intent?) {
        // A camera result uses the stored mPhotoUri; gallery and document results use the returned
        // intent's data.
        val uri = if (requestCode == Constants.TAKE_AND_STORE_PHOTO_REQUEST_CODE) {
            mPhotoUri
        } else {
            data?.data
        }
        // A missing URI yields size 0 and MIME "application/octet-stream", so it still goes
        // through the size check but adds no item.
        val fileSize: Int = uri?.let {
            ResourceManager.getSizeFromUri(requireContext(), it)
        } ?: 0

        val mime = uri?.let { viewModel.getMimeType(it, requireContext()) ?: "application/octet-stream" } ?: "application/octet-stream"
        // Images skip the size limit entirely. Example: a large "image/jpeg" is always queued,
        // while a "video/mp4" or PDF whose size isAttachmentSizeAllowed rejects shows the dialog
        // and is dropped.
        if (!mime.startsWith("image") && !isAttachmentSizeAllowed(fileSize)) {
            showAttachIsTooBigDialog()
            return
        }
        uri?.let { data ->
            val fileName = activity?.let { act -> ResourceManager.getNameFromUri(act, data) } ?: ""

            val item = AttachItem("", mime, data, fileSize, fileName)

            Timber.d("ANDRSDK-111 on Activity result image")
            (viewModel.outgoingAttachments.value ?: arrayListOf()).apply {
                add(item)
                viewModel.outgoingAttachments.value = this
            }
        }

    }

    private fun showAttachIsTooBigDialog() {
        // The dialog only informs; its single OK button dismisses it with no other action.
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(R.string.CHAT_FILE_TOO_LARGE, "5"))
            .setTitle(requireContext().getString(R.string.CANNOT_ATTACH_FILE_TITLE))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onClickToRemove(item: AttachItem) {
        // Removes the item from the LiveData list in place without reassigning value, so observers
        // do not rerun and the adapter is updated directly instead; nothing happens when the list
        // is null.
        viewModel.outgoingAttachments.value?.apply {
            remove(item)
            attachAdapter.removeFromList(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            Constants.CAMERA_PIC_REQUEST -> {
                // A denied camera request shows an explanatory dialog; a granted one restarts the
                // capture flow.
                if (!PermissionsUtil.verifyPermissions(grantResults)) {
                    val builder = MaterialAlertDialogBuilder(requireContext())
                    builder.setTitle(R.string.missing_permissions)
                    builder.setMessage(R.string.no_camera_detected)
                    builder.show()
                } else {
                    val act = requireActivity()
                    chooseTakeImage(act)
                }
            }
            ACCESS_FILE_PERMISSION -> {
                // The download is retried with no check of grantResults, leaving the outcome to
                // the view model.
                viewModel.downloadAttachmentAfterPermissionRequested(requireContext())
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // Back is consumed only while full-screen mode is visible; otherwise false lets the host
        // handle it.
        if (isFullScreenMode) {
            hideFullScreenItem()
            return true
        }

        return false
    }


    /**
     *
     * Full screen handling
     */
    protected val isFullScreenMode: Boolean
        get() = fullScreenContainer.visibility == View.VISIBLE


    /**
     * The container starts hidden so the chat view shows first and isFullScreenMode reads false.
     */
    private fun initFullScreenView(view: View) {
        fullScreenContainer = view.findViewById(R.id.full_screen_container)
        fullScreenImageView = view.findViewById(R.id.full_screen_image)
        fullScreenPDFView = view.findViewById(R.id.full_screen_pdf)
        fullScreenVideoView = view.findViewById(R.id.full_screen_video)
        fullScreenProgress = view.findViewById(R.id.full_screen_progress)
        fullScreenContainer.visibility = View.GONE
    }

    /**
     * Uses the window token of the activity's content view to hide the soft keyboard; without an
     * activity it does nothing.
     */
    protected fun hideKeyboard() {
        activity?.let { act ->
            val view = act.findViewById<View>(android.R.id.content)
            view?.let {
                val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(it.windowToken, 0)
            }
        }
    }

    private fun setupFullScreenView(item: FullScreenItem) {
        Timber.d("setupFullScreenView: $item")

        // The progress bar follows every emission, even for the item already shown.
        showFullScreenProgressView(item.showMainProgressBar)

        // The view is rebuilt only when resourceId or uri differs from the current item. Example:
        // an item first emitted with a null uri shows a placeholder, and a later emission with the
        // same resourceId and a real uri passes this check and reloads.
        if (item.resourceId == currentFullScreenItem?.resourceId && item.uri == currentFullScreenItem?.uri) {
            return
        }
        currentFullScreenItem = item
        showFullScreenItem(item)
        hideMainContainer()
        hideKeyboard()
        setupFullScreenToolbar(item)

    }

    private fun showFullScreenProgressView(showMainProgressBar: Boolean) {
        fullScreenProgress.visibility = if (showMainProgressBar) View.VISIBLE else View.GONE
    }

    private fun showFullScreenItem(item: FullScreenItem) {
        // A null uri, or any MIME type that is not video, PDF or audio, falls back to the image
        // view, which also covers placeholder display.
        if (item.uri == null
            || !(ExtensionConstants.isVideoMimeType(item.mimeType)
                    || ExtensionConstants.isPDFMimeType(item.mimeType)
                    || ExtensionConstants.isAudioMimeType(item.mimeType))
        ) {
            showFullScreenImageView()
            putImageItemIntoFullScreenView(item)
        } else {
            // Audio is played through the same video player view.
            if (ExtensionConstants.isVideoMimeType(item.mimeType) || ExtensionConstants.isAudioMimeType(item.mimeType)) {
                showFullScreenVideoView()
                putVideoItemIntoFullScreenView(item)
            } else if (ExtensionConstants.isPDFMimeType(item.mimeType)) {
                showFullScreenPDFView()
                fullScreenPDFView.fromUri(item.uri)
                    .scrollHandle(null)
                    .spacing(4)
                    .load()
            }

        }
        // The container is shown only after the right child view has been chosen and loaded.
        fullScreenContainer.visibility = View.VISIBLE
    }


    private fun putImageItemIntoFullScreenView(item: FullScreenItem) {
        // The placeholder is picked by MIME type and tinted white for the black full-screen
        // background; if it cannot be loaded, the image is shown without one.
        if (item.usePlaceHolder) {
            val placeHolderResId = ResourceManager.getPlaceholderBasedOnMimeType(item.mimeType)
            val placeholder = ContextCompat.getDrawable(requireContext(), placeHolderResId)
            placeholder?.setTint(Color.WHITE)
            if (placeholder == null) {
                showImageWithoutPlaceHolder(item)
            } else {
                // The image is scaled to fit inside 1024 by 1024 keeping its aspect ratio. With a
                // null uri Picasso only sets the placeholder.
                Picasso.get()
                    .load(item.uri)
                        .resize(1024, 1024).centerInside()
                    .transform(PictureManager.ExifTransformation(requireContext(), item.uri))
                    .placeholder(placeholder)
                    .into(fullScreenImageView)
            }
        } else {
            showImageWithoutPlaceHolder(item)
        }
    }

    private fun showImageWithoutPlaceHolder(item: FullScreenItem) {
        Picasso.get()
            .load(item.uri)
            .resize(1024, 1024).centerInside()
            .transform(PictureManager.ExifTransformation(requireContext(), item.uri))
            .into(fullScreenImageView)
    }

    /**
     * Each of the three show methods leaves exactly one of the image, PDF and video views visible.
     */
    private fun showFullScreenVideoView() {
        fullScreenImageView.visibility = View.GONE
        fullScreenPDFView.visibility = View.GONE
        fullScreenVideoView.visibility = View.VISIBLE
    }

    private fun showFullScreenPDFView() {
        fullScreenImageView.visibility = View.GONE
        fullScreenPDFView.visibility = View.VISIBLE
        fullScreenVideoView.visibility = View.GONE
    }

    private fun showFullScreenImageView() {
        fullScreenImageView.visibility = View.VISIBLE
        fullScreenPDFView.visibility = View.GONE
        fullScreenVideoView.visibility = View.GONE
    }

    private fun setupFullScreenToolbar(item: FullScreenItem) {
        // Restyles the chat toolbar as a black bar with a white title and close icon, and hides
        // the activity's action bar; hideFullScreenItem restores the chat look by calling
        // setupChatToolbar.
        chatToolbar.visibility = View.VISIBLE
        chatToolbar.setNavigationOnClickListener {
            hideFullScreenItem()
        }


        chatToolbar.title = item.title
        chatToolbar.setTitleTextColor(Color.WHITE)
        chatToolbar.setNavigationIcon(com.renvevex.lime.hlsdk.R.drawable.ic_close_white_24dp)
        chatToolbar.setBackgroundColor(Color.BLACK)
        (activity as AppCompatActivity).supportActionBar?.hide()
        setupFullScreenToolbarMenu(item)
    }

    private fun setupFullScreenToolbarMenu(item: FullScreenItem) {
        // The menu is cleared before inflating so repeated setups do not stack duplicate items.
        chatToolbar.menu?.clear()
        chatToolbar.inflateMenu(R.menu.image_actions)

        chatToolbar.menu.findItem(R.id.download_item).setOnMenuItemClickListener {
            viewModel.downloadAttachment(item.resourceId, item.fileName, item.mimeType, requireContext())
            return@setOnMenuItemClickListener true
        }

        // Share is shown only when the item allows it; download is always offered.
        chatToolbar.menu.findItem(R.id.share_item).isVisible = item.showShareMenuItem
        chatToolbar.menu.findItem(R.id.share_item).setOnMenuItemClickListener {
            onShareItemMenuClick(item.mimeType, item.resourceId)
            return@setOnMenuItemClickListener true
        }
    }

    private fun onAttachmentLongClicked(view: View, mimeType: String, resourceId: String,
                                        fileName: String, showShareMenuItem: Boolean) {

        // Uses the same image_actions menu as the full-screen toolbar; unmatched ids fall through
        // to false.
        val menu = PopupMenu(view.context, view)
        menu.setOnMenuItemClickListener { menuItem: MenuItem? ->
            menuItem?.let {
                when (it.itemId) {
                    R.id.share_item -> {
                        onShareItemMenuClick(mimeType, resourceId)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.download_item -> {
                        viewModel.downloadAttachment(resourceId, fileName,
                            mimeType, view.context)
                        return@setOnMenuItemClickListener true
                    }
                }
            }
            false
        }
        val menuInflater = menu.menuInflater
        menuInflater.inflate(R.menu.image_actions, menu.menu)
        menu.menu.findItem(R.id.share_item).isVisible = showShareMenuItem
        menu.show()
    }

    protected fun hideFullScreenItem() {
        // Tells the view model first, then hides the view, resets zoom, restores the chat toolbar,
        // releases the player and shows the main content again.
        viewModel.onFullScreenHide()

        fullScreenContainer.visibility = View.GONE
        fullScreenImageView.resetZoom()
        setupChatToolbar()

        stopFullScreenVideoPlayer()

        showMainContainer()
        // Clearing the current item lets setupFullScreenView accept the same item again next time.
        currentFullScreenItem = null
    }

    private fun showMainContainer() {
        // Only hosts implementing MainContainerHolder are told; for other activities this does
        // nothing.
        activity?.let { eventPageAct ->
            if (eventPageAct is MainContainerHolder) {
                eventPageAct.showMainContent()
            }
        }
    }
    private fun hideMainContainer() {
        activity?.let { eventPageAct ->
            if (eventPageAct is MainContainerHolder) {
                eventPageAct.hideMainContent()
            }
        }
    }


    /**
     * Can run when no player exists; the null-safe calls then do nothing and only the view's
     * player reference is cleared.
     */
    private fun stopFullScreenVideoPlayer() {
        fullScreenPlayer?.stop()
        fullScreenPlayer?.release()
        fullScreenPlayer = null
        fullScreenVideoView.player = null
    }

    private fun putVideoItemIntoFullScreenView(item: FullScreenItem) {
        // Any earlier player is released first, then a new one is built, given an EventLogger
        // analytics listener, attached to the view, loaded with the uri and its MIME type, and
        // started at once.
        item.uri?.let { uri ->
            stopFullScreenVideoPlayer()
            fullScreenPlayer = ExoPlayer.Builder(requireContext()).build()
            fullScreenPlayer?.addAnalyticsListener(EventLogger(DefaultTrackSelector(requireContext())))

            fullScreenVideoView.player = fullScreenPlayer

            val mediaItem = MediaItem.Builder()
                .setUri(uri)
                .setMimeType(item.mimeType)
                .build()
            fullScreenPlayer?.setMediaItem(mediaItem)
            fullScreenPlayer?.prepare()
            fullScreenPlayer?.play()
        }

    }

    companion object {
        /**
         * Request code shared by the storage request in observeCommonLiveData and the matching
         * branch of onRequestPermissionsResult.
         */
        const val ACCESS_FILE_PERMISSION = 1345
        /**
         * Bundle key under which mPhotoUri is saved and restored.
         */
        private const val KEY_PHOTO_URI = "chat_photo_uri"
    }

}
