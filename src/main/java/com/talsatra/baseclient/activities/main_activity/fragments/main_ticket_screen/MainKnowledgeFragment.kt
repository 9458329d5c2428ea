/*
 * Hosts the knowledge screen: it loads a KnowledgeStaticFragment into content_layout, adapts the
 * toolbar menu and add button to whichever child fragment is shown, and starts uploads into the
 * current knowledge folder. Toolbar clicks go to MainKnowledgeViewModel, whose uiState is
 * collected in observeViewModel and turned back into calls on child fragments, each event being
 * marked consumed afterwards. Uploads start from DataUploadBottomSheet callbacks, pass through
 * PermissionsDispatcher checks and activity results, and end in UploadKnowledgeActivity with the
 * folder returned by getCurrentKnowledgeFolderEntity. A child back stack listener re-runs the
 * menu, search and add-button logic after each navigation.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.talsatra.baseclient.R
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager
import com.talsatra.baseclient.activities.main_activity.UploadKnowledgeActivity
import com.talsatra.baseclient.activities.base.fragments.BaseKnowledgeActionBarFragment
import com.talsatra.baseclient.activities.base.fragments.BaseLoaderListFragment
import com.talsatra.baseclient.capturemedia.CaptureMediaActivity
import com.talsatra.baseclient.knowledge.util.FileSelectorUtil
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeBaseListFragment
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeFavoriteScreen
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeFolderFragment
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeRootFragment
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeStaticFragment
import com.talsatra.baseclient.knowledge.view.fragement.procedure.KnowledgeProcedureFragment
import com.talsatra.baseclient.knowledge.view.fragement.procedure.steps.ProcedureStepsContainerFragment
import com.talsatra.baseclient.search.ISearchableComponent
import com.talsatra.baseclient.utils.ClientAndroidUtils
import com.talsatra.baseclient.utils.MediaUtil
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB
import com.talsatra.common.quickBlox.messages.VideoChatMessage
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage
import com.talsatra.common.utils.AnimationFactory
import com.talsatra.common.utils.Toaster

import kotlinx.coroutines.launch

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied

import timber.log.Timber

class MainKnowledgeFragment : MainTalsatraFragment(), DataUploadBottomSheet.OnDataUploadSelectedListener {

    override val viewModel: MainKnowledgeViewModel by viewModels()
    /**
     * Created in onCreate from the child fragment manager and content_layout, so it must not be
     * read before onCreate has run.
     */
    lateinit var fragmentNavigationManager: FragmentNavigationManager
    override fun getMenuRes(): Int = R.menu.main_knowledge_menu


    /**
     * The add button starts hidden here; childBackStackChangeListener later pops it in or out
     * through isKnowledgeAddButtonAvailable.
     */
    override fun initUI(view: View) {
        super.initUI(view)
        mNewTicketMenuDimmedBack.isClickable = false
        newTicketLayoutView.visibility = View.VISIBLE
        mFloatingAddActionButton.visibility = View.GONE

        AnimationFactory.initShowOut(mLytProvideHelp)
        AnimationFactory.initShowOut(mLytCreateMemo)
    }

    override fun setUpToolBarMenuHandling() {
        // Every handled item returns true to consume the click; search, filter, sort and favorite
        // only notify the view model, and the matching uiState event then does the work in
        // observeViewModel, while more_info acts directly. Unknown ids return false so other
        // handlers may take them.
        mToolbar.setOnMenuItemClickListener { item ->
            when {
                item.itemId == R.id.action_search -> {
                    viewModel.onSearchMenuClicked()
                    true
                }
                item.itemId == R.id.menu_filter_by -> {
                    viewModel.onFilterMenuClicked()
                    true
                }
                item.itemId == R.id.menu_sort_by -> {
                    viewModel.onSortByMenuClicked()
                    true
                }
                item.itemId == R.id.menu_favorite -> {
                    viewModel.onFavoriteMenuClicked()
                    true
                }

                item.itemId == R.id.more_info -> {
                    onMoreDetailsMenuClicked()
                    true
                }
                else -> false
            }
        }
    }

    override fun getToolBarTitle(): String = getString(R.string.tab_bar_knowledge)

    override val onQueryTextListener: SearchView.OnQueryTextListener? = null

    override fun setFragmentAsQueryListener() {

    }


    /**
     * True only when the shown folder is editable and its fragment is a
     * BaseKnowledgeActionBarFragment not in action mode; every other case, including no folder or
     * a non-action-bar fragment, gives false and hides the button.
     */
    private fun isKnowledgeAddButtonAvailable(): Boolean {
        if (isCurrentKnowledgeFragmentEditable()) {
            val knowledgeFragment = getCurrentKnowledgeFragment()
            if (knowledgeFragment is BaseKnowledgeActionBarFragment) {
                return !knowledgeFragment.isInActionMode()
            }
        }
        return false
    }

    /**
     * Editability needs a folder entity, which only exists while a KnowledgeFolderFragment is
     * shown, so any other screen counts as not editable.
     */
    private fun isCurrentKnowledgeFragmentEditable(): Boolean {
        val currentFolder = getCurrentKnowledgeFolderEntity() ?: return false
        return KnowledgeUtil.isKnowledgeContainerEditable(currentFolder)
    }

    // On create
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener field is initialized when the fragment is constructed, so it is already set
        // when registered here.
        childFragmentManager.addOnBackStackChangedListener(childBackStackChangeListener)

        fragmentNavigationManager = FragmentNavigationManager(childFragmentManager, R.id.content_layout)
    }

    /**
     * Adds the static fragment only on a fresh start; after recreation the fragment manager
     * restores its children itself, and adding again would stack a second copy in content_layout.
     */
    override fun addFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(
                    R.id.content_layout,
                    KnowledgeStaticFragment.newInstance()
                )
                .commit()
        }
    }

    override fun observeViewModel() {
        super.observeViewModel()
        // repeatOnLifecycle stops collecting when the view drops below STARTED and restarts on
        // return, so UI calls only happen while the view is visible.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each one-shot event is acted on and then reported consumed, so the view model
                // can clear it and a later emission of the same state does not repeat the action.
                viewModel.uiState.collect { state ->
                    state.searchVisibilityEvent?.let { searchVisibilityEvent ->
                        showSearch(searchVisibilityEvent.value)
                        viewModel.onSearchVisibilityEventConsumed()
                    }
                    if (state.openFilterDialogEvent) {
                        openFilterOnChildFragment()
                        viewModel.onOpenFilterDialogEventConsumed()
                    }
                    if (state.openSortDialogEvent) {
                        openSortDialogOnChildFragment()
                        viewModel.onOpenSortDialogEventConsumed()
                    }
                    if (state.openFavoriteEvent) {
                        openFavoritesKnowledges()
                        viewModel.onOpenFavoriteEventConsumed()
                    }
                    if (state.openUploadKnowledgeDialogEvent) {
                        onUploadKnowledgeClicked()
                        viewModel.onOpenUploadKnowledgeDialogEventConsumed()
                    }
                    state.dataRefreshEvent?.let {
                        // A refresh first unwinds the child back stack to the root screen, then
                        // refreshes only if a KnowledgeRootFragment is in fact current.
                        popTillRoot()
                        val currentFragment = getCurrentKnowledgeFragment()
                        if (currentFragment is KnowledgeRootFragment) {
                            currentFragment.refresh()
                        }
                        viewModel.onDataRefreshEventConsumed()
                    }
                }
            }
        }
    }

    // Adjusts the toolbar menu and the add button to the child fragment now shown
    private val childBackStackChangeListener = FragmentManager.OnBackStackChangedListener {
        // Branch order matters: the favorites, procedure and procedure-steps screens in
        // content_layout each set a fixed menu, and only otherwise is the list fragment in
        // knowledge_container checked, which leaves menu_favorite visibility untouched.
        val contentFragment = childFragmentManager.findFragmentById(R.id.content_layout)
        if (contentFragment != null && contentFragment is KnowledgeFavoriteScreen) {
            mToolbar.menu.findItem(R.id.menu_favorite).isVisible = false
            mToolbar.menu.findItem(R.id.menu_filter_by).isVisible = true
            mToolbar.menu.findItem(R.id.menu_sort_by).isVisible = true
            mToolbar.menu.findItem(R.id.more_info).isVisible = false
            mToolbar.menu.findItem(R.id.action_search).isVisible = true

        } else if (contentFragment != null && contentFragment is KnowledgeProcedureFragment) {
            mToolbar.menu.findItem(R.id.menu_favorite).isVisible = false
            mToolbar.menu.findItem(R.id.menu_filter_by).isVisible = false
            mToolbar.menu.findItem(R.id.menu_sort_by).isVisible = false
            mToolbar.menu.findItem(R.id.more_info).isVisible = true
            mToolbar.menu.findItem(R.id.action_search).isVisible = true
            // The procedure fragment is cast to OnQueryTextListener so toolbar search text is
            // delivered to it.
            updateSearchQueryListener((contentFragment as SearchView.OnQueryTextListener))
        } else if (contentFragment != null && contentFragment is ProcedureStepsContainerFragment) {
            mToolbar.menu.findItem(R.id.menu_favorite).isVisible = false
            mToolbar.menu.findItem(R.id.menu_filter_by).isVisible = false
            mToolbar.menu.findItem(R.id.menu_sort_by).isVisible = false
            mToolbar.menu.findItem(R.id.more_info).isVisible = false
            mToolbar.menu.findItem(R.id.action_search).isVisible = false
        }
        else {
            val knowledgeFragment = childFragmentManager.findFragmentById(R.id.knowledge_container)
            if (knowledgeFragment != null && knowledgeFragment is BaseLoaderListFragment<*>) {
                updateSearchQueryListener((knowledgeFragment as SearchView.OnQueryTextListener))
                mToolbar.menu.findItem(R.id.menu_filter_by).isVisible = true
                mToolbar.menu.findItem(R.id.menu_sort_by).isVisible = true
                mToolbar.menu.findItem(R.id.more_info).isVisible = false
                mToolbar.menu.findItem(R.id.action_search).isVisible = true
            }
        }

        // When a captured query is restored, the action bar invalidation is skipped; otherwise the
        // child from getChild refreshes its action bar itself.
        if (!restoreSearchBarIfNeeded() && childFragmentManager.backStackEntryCount >= 0) {
            val fragment = getChild()
            if (fragment != null && fragment is BaseKnowledgeActionBarFragment) {
                fragment.invalidateActionbar()
            }
        }

        // Runs on every back stack change, so entering a read-only folder or leaving the folder
        // screen hides the button and returning to an editable folder shows it again.
        if (isKnowledgeAddButtonAvailable()) {
            AnimationFactory.popIn(mFloatingAddActionButton)
        } else {
            AnimationFactory.popOut(mFloatingAddActionButton)
        }
    }


    /**
     * On a non-editable folder the user is told so and the button is hidden. Otherwise the bottom
     * sheet opens only if a KnowledgeFolderFragment is current, and its choices come back through
     * the onUploadWith callbacks.
     */
    internal fun onUploadKnowledgeClicked() {
        if (!isCurrentKnowledgeFragmentEditable()) {
            Toaster.show("Folder is not editable")
            AnimationFactory.popOut(mFloatingAddActionButton)
            return
        }
        val knowledgeFragment = getCurrentKnowledgeFragment()
        if (knowledgeFragment is KnowledgeFolderFragment) {
            Timber.d("start upload to folder = ${knowledgeFragment.getKnowledgeFolder().name}")
            val dataSheet = DataUploadBottomSheet.newInstance(true, true, true)
            dataSheet.show(childFragmentManager, "KnowledgeUpload")
        }
    }

    /**
     * PermissionsDispatcher calls this only once all three permissions are granted, through
     * startCaptureMediaWithPermissionCheck from onUploadWithCamera.
     */
    @NeedsPermission(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun startCaptureMedia() {
        MediaUtil.captureMediaFromCamera(this, "")
    }

    /**
     * Runs only when the camera permission is refused; a refusal of only the storage permissions
     * does not reach this handler.
     */
    @OnPermissionDenied(Manifest.permission.CAMERA)
    fun onCameraDenied() {
        Toast.makeText(context, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show()
    }

    /**
     * With storage access already present the picker opens at once; otherwise the library's
     * WithPermissionCheck variants ask for READ_EXTERNAL_STORAGE and open it after a grant. media
     * selects the gallery (true) or the document picker (false).
     */
    fun checkPermissionsAndStartMediaPicker(media: Boolean) {
        Timber.d("startMediaPicker")
        if (hasStoragePermissions()) {
            if (media) pickMedia() else pickDocument()
        } else {
            if (media) {
                startMediaPickerWithPermissionCheck()
            } else {
                startDocumentPickerWithPermissionCheck()
            }
        }
    }

    private fun pickMedia() {
        // Request code 724 is matched in onActivityResult, which passes the picked data to
        // ClientAndroidUtils.
        startActivityForResult(getChoosePhotoIntent(), 724)
    }


    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun startMediaPicker() {
        pickMedia()
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun startDocumentPicker() {
        pickDocument()
    }

    private fun hasStoragePermissions(): Boolean {
        // From Android Q onward this returns true without asking; below Q only the
        // WRITE_EXTERNAL_STORAGE grant is tested.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
    }


    private fun getChoosePhotoIntent(): Intent {
        // The type is the wildcard, and EXTRA_MIME_TYPES narrows the picker to images and mp4
        // video.
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*")
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/mp4"))
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to PermissionsDispatcher so the annotated methods or the denial
        // handler run.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Favorites, sort and filter act only when getChild is a KnowledgeBaseListFragment; on any
     * other child the event is dropped silently.
     */
    internal fun openFavoritesKnowledges() {
        val selectedFragment = getChild()
        if (selectedFragment != null && selectedFragment is KnowledgeBaseListFragment) {
            selectedFragment.onFavoritesMenuItemClick()
        }
    }

    internal fun openSortDialogOnChildFragment() {
        val selectedFragment = getChild()
        if (selectedFragment != null && selectedFragment is KnowledgeBaseListFragment) {
            selectedFragment.showSortDialog()
        }
    }

    internal fun openFilterOnChildFragment() {
        val selectedFragment = getChild()
        if (selectedFragment != null && selectedFragment is KnowledgeBaseListFragment) {
            selectedFragment.showFilterByDialog()
        }
    }

    /**
     * Prefers the favorites screen in content_layout; otherwise it returns whatever sits in
     * knowledge_container, which may be null.
     */
    private fun getChild(): Fragment? {
        val contentFragment = childFragmentManager.findFragmentById(R.id.content_layout)
        return if (contentFragment != null && contentFragment is KnowledgeFavoriteScreen) {
            contentFragment
        } else {
            childFragmentManager.findFragmentById(R.id.knowledge_container)
        }
    }

    /**
     * Returns the fragment in knowledge_container only while content_layout shows the static
     * fragment; procedure or favorites screens give null.
     */
    internal fun getCurrentKnowledgeFragment(): Fragment? {
        val contentFragment = childFragmentManager.findFragmentById(R.id.content_layout)
        if (contentFragment != null && contentFragment is KnowledgeStaticFragment) {
            return childFragmentManager.findFragmentById(R.id.knowledge_container)
        }
        return null
    }

    /**
     * Pops one entry at a time until the root is current or the stack is empty. If content_layout
     * does not hold the static fragment, getCurrentKnowledgeFragment is null, so the loop empties
     * the stack; for example, two entries above the root are popped in two passes.
     */
    internal fun popTillRoot() {
        while (getCurrentKnowledgeFragment() !is KnowledgeRootFragment &&
            childFragmentManager.backStackEntryCount > 0
        ) {
            childFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * Null unless a KnowledgeFolderFragment is current; upload code uses null to skip work or
     * passes it on as the target folder.
     */
    private fun getCurrentKnowledgeFolderEntity(): KnowledgeFolderEntityDB? {
        val knowledgeFragment = getCurrentKnowledgeFragment()
        if (knowledgeFragment is KnowledgeFolderFragment) {
            return knowledgeFragment.getKnowledgeFolder()
        }
        return null
    }

    fun dismissSearch() {
        viewModel.onCloseSearchClicked()
    }

    /**
     * Opening search goes through the view model, and the fragment shows the bar when the
     * resulting searchVisibilityEvent is collected.
     */
    fun showSearch() {
        viewModel.onSearchMenuClicked()
    }

    fun isSearchOpen(): Boolean {
        return viewModel.isSearchOpened()
    }

    fun updateSearchQuery(capturedSearchQuery: String) {
        // submit is false, so the text is put into the search view without submitting the query.
        mToolBarSearchView.setQuery(capturedSearchQuery, false)
    }

    fun getSearchQuery(): String? {
        val query = mToolBarSearchView.query
        return if (query != null) query.toString() else null
    }

    /**
     * Returns true only for a non-empty captured query, after reopening search and putting the
     * query back; null or empty returns false and changes nothing.
     */
    private fun restoreSearchBarIfNeeded(): Boolean {
        val query = getCapturedSearchQuery()
        return if (!query.isNullOrEmpty()) {
            showSearch()
            updateSearchQuery(query)
            true
        } else {
            false
        }
    }

    private fun getCapturedSearchQuery(): String? {
        val selectedFragment = getSelectedSearchableComponent()
        return selectedFragment?.getCapturedQuery()
    }

    /**
     * Only the fragment in knowledge_container is asked; a favorites or procedure screen in
     * content_layout never supplies a captured query.
     */
    private fun getSelectedSearchableComponent(): ISearchableComponent? {
        val fragment = childFragmentManager.findFragmentById(R.id.knowledge_container)
        return if (fragment != null && fragment is ISearchableComponent) {
            fragment
        } else null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("onActivityResult for $requestCode with $resultCode")

        // Results chain together: 101, 1002 and 1003 each lead to CaptureMediaActivity being
        // started with request code 3, and code 3 returns the final media to
        // onResultFromMediaActivity. Request code 724 ignores resultCode but needs data, while
        // 723, 1002 and 1003 act only on RESULT_OK.
        when (requestCode) {
            101 -> onResultFromMediaCapture(data)
            724 -> {
                if (data != null) {
                    ClientAndroidUtils.startActivityWithMediaFromGallery(
                        requireActivity(),
                        data,
                        null,
                        this
                    )
                }
            }

            // 1002 maps to media type 0 and 1003 to media type 1 for CaptureMediaActivity.
            1002 -> if (resultCode == Activity.RESULT_OK) onResultFromNativeMediaCapture(0)
            1003 -> if (resultCode == Activity.RESULT_OK) onResultFromNativeMediaCapture(1)
            3 -> onResultFromMediaActivity(data)
            723 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A successful result without data still reaches FileSelectorUtil, with a null
                    // Uri and the current folder, which may also be null.
                    val documentUri: Uri? = data?.data
                    FileSelectorUtil.onDocumentSelected(
                        documentUri ,
                        activity,
                        this,
                        null,
                        getCurrentKnowledgeFolderEntity()
                    )
                }
            }
        }

    }

    /**
     * resultCode is not checked; only a missing Intent stops the upload. TYPE picks the cast of
     * MEDIA_DATA: IMAGE expects an ImageChatMessage and VIDEO a VideoChatMessage. Any other or
     * missing TYPE is only logged.
     */
    private fun onResultFromMediaActivity(data: Intent?) {
        data ?: return
        val mediaData = data.getSerializableExtra("MEDIA_DATA")
        val type = data.getStringExtra("TYPE")
        Timber.d("onResultFromMediaActivity(), mediaData = $mediaData")


        if (type == "IMAGE") {
            Timber.d("onResultFromMediaActivity: IMAGE")
            val imageChatMessage = mediaData as ImageChatMessage
            // Both branches open UploadKnowledgeActivity with the same folder and trailing
            // arguments; only the message type differs.
            startActivity(
                UploadKnowledgeActivity.getUploadKnowledgeIntent(
                    context,
                    imageChatMessage,
                    getCurrentKnowledgeFolderEntity(),
                    false,
                    -1
                )
            )
        } else if (type == "VIDEO") {
            Timber.d("onResultFromMediaActivity: VIDEO")
            val videoChatMessage = mediaData as VideoChatMessage
            startActivity(
                UploadKnowledgeActivity.getUploadKnowledgeIntent(
                    context,
                    videoChatMessage,
                    getCurrentKnowledgeFolderEntity(),
                    false,
                    -1
                )
            )
        } else {
            Timber.d("onResultFromMediaActivity: default case handling")
        }

    }

    /**
     * TYPE falls back to -1 when absent. Nothing happens without OUTPUT_URI or without a current
     * folder, so leaving the folder screen during capture drops the media.
     */
    private fun onResultFromMediaCapture(data: Intent?) {
        Timber.d("onResultFromMediaCapture")
        data?.let {
            val imageUri = it.getParcelableExtra<Uri>("OUTPUT_URI")
            val type = it.getIntExtra("TYPE", -1)

            if (imageUri == null || getCurrentKnowledgeFolderEntity() == null) {
                return
            }
            val intent: Intent = CaptureMediaActivity.createReturnValueIntent(
                imageUri, type, true,
                false
            )
            startActivityForResult(intent, 3)
        }
    }

    private fun onResultFromNativeMediaCapture(mediaType: Int) {
        Timber.d("onResultFromNativeMediaCapture: $mediaType")

        // Uses MediaUtil's temporary file Uri instead of data from the result, and does nothing
        // when no folder is current.
        if (getCurrentKnowledgeFolderEntity() != null) {
            val intent: Intent = CaptureMediaActivity.createReturnValueIntent(
                MediaUtil.getLocalTempFileUri(),
                mediaType, true, false
            )
            startActivityForResult(intent, 3)
        }
    }


    private fun pickDocument() {
        startActivityForResult(FileSelectorUtil.getChooseDocumentsIntent(), 723)
    }

    /**
     * Order is close search first, then pop one child entry; false is returned only when neither
     * applies, so the caller handles the back press.
     */
    override fun onBackPressed(): Boolean {
        if (isSearchOpen()) {
            viewModel.onCloseSearchClicked()
            return true
        } else if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStackImmediate()
            return true
        }
        return false
    }

    private fun onMoreDetailsMenuClicked(){
        val contentFragment = childFragmentManager.findFragmentById(R.id.content_layout)

        // Acts only for a procedure screen, which is also the only screen where the listener shows
        // more_info.
        if (contentFragment != null && contentFragment is KnowledgeProcedureFragment) {
            contentFragment.onMoreInfoMenuClicked()
        }
    }

    /**
     * The three upload callbacks come from DataUploadBottomSheet; camera capture goes through the
     * permission check for camera and both storage permissions.
     */
    override fun onUploadWithCamera() {
        Timber.d("onUploadKnowledgeClicked: UploadWithCamera clicked.")
        startCaptureMediaWithPermissionCheck()
    }

    override fun onUploadWithGallery() {
        Timber.d("onUploadKnowledgeClicked: UploadWithGallery clicked.")
        // Gallery and document uploads share one path, split only by the boolean passed to
        // checkPermissionsAndStartMediaPicker.
        checkPermissionsAndStartMediaPicker(true)
    }

    override fun onUploadWithDocument() {
        Timber.d("onUploadKnowledgeClicked: UploadWithDocument clicked.")
        checkPermissionsAndStartMediaPicker(false)

    }

    override fun onUploadWithKnowledge() {
        Timber.d("onUploadKnowledgeClicked: onUploadWithKnowledge clicked.")

    }

    companion object {
        const val REQUEST_SELECT_TICKET_TO_SHARE = 2011
    }

}
