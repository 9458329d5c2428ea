/*
 * Shows one workbox as a ViewPager2 with a chat page and, when procedures exist, a procedures
 * page, along with an action-bar title, an options menu, an active-session banner and a
 * minimized-call view. Workbox data and one-shot events come from WorkboxDisplayViewModel through
 * LiveData and a collected flow. Each event is acted on and then reported back as consumed, so it
 * is not handled twice. Menu actions and procedure callbacks from the pages are passed back to the
 * view model. onCreate injects the factory before the lazy view model is first read in setupView,
 * and setupView runs before observeUiState so that every lateinit view and the adapter exist
 * before any observer uses them.
 */
package com.renvevex.lime.fragments.workbox.workbox

import android.Manifest
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.widget.ViewPager2
import com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.ProceduresHandler
import com.talsatra.baseclient.utils.extension.BundleExtractorDelegate
import com.talsatra.baseclient.utils.extension.setVisible
import com.talsatra.common.BaseTalsaTraApplication
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask
import com.talsatra.common.help_lightning.TicketTaskHandlerProvider
import com.talsatra.common.utils.DateUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.controllers.ClientActivity
import com.renvevex.lime.controllers.container.ContainerActivity
import com.renvevex.lime.controllers.container.ContainerChildFragment
import com.renvevex.lime.fragments.workbox.chat.ProceduresContainer
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.LogoutEvent
import com.renvevex.lime.hlsdk.client.model.JoinActiveSessionCall
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.core.ui.ongoing_session.OngoingCallListener
import com.renvevex.lime.hlsdk.core.ui.ongoing_session.OngoingCallMiniView
import com.renvevex.lime.hlsdk.core.ui.session_banner.ActiveSessionBanner
import com.renvevex.lime.hlsdk.core.ui.session_banner.BannerSession
import com.renvevex.lime.hlsdk.core.ui.session_banner.SessionRequestedListener
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.hlsdk.misc.extensions.show
import com.renvevex.lime.misc.NotificationUtil
import com.renvevex.lime.misc.dialog.DialogFactory
import com.renvevex.lime.misc.ext.getCalleeInfo
import com.renvevex.lime.misc.ext.getIdAsTitle
import com.renvevex.lime.misc.ext.getParticipantsTitle
import com.renvevex.lime.misc.ext.isActive
import com.renvevex.lime.misc.ext.isCurrentUserGuest
import com.renvevex.lime.misc.ext.isMemo
import com.renvevex.lime.misc.field_bit.HLActiveSessionsHandler
import com.renvevex.lime.misc.field_bit.HLCallManager
import com.renvevex.lime.misc.toast.ToastMessage
import com.renvevex.lime.misc.toast.Toaster
import com.renvevex.lime.models.HLAuthenticationHelper
import com.renvevex.lime.services.HLInCallService
import com.renvevex.lime.workbox.Workbox
import javax.inject.Inject
import kotlinx.coroutines.launch
import timber.log.Timber

class WorkboxDisplayFragment : ContainerChildFragment(), TicketTaskHandlerProvider, ProceduresContainer, ProceduresHandler {

    // Reads the argument from the fragment bundle, falling back to the default value
    var workboxId: Int by BundleExtractorDelegate { thisRef: Fragment ->
        val value = thisRef.arguments?.get(ARG_WORKBOX_ID) ?: 0
        // A value stored under the key with another type, such as a Long, is not converted; it
        // fails with ClassCastException.
        if (value !is Int) {
            throw ClassCastException("Property $ARG_WORKBOX_ID has different class type")
        }
        value
    }
        private set
    /**
     * Nullable: an absent argument gives null, while a non-String value throws. It is read once in
     * setupView and passed to the pager adapter.
     */
    private var procedureUuidToStart: String? by BundleExtractorDelegate { thisRef: Fragment ->
        val value = thisRef.arguments?.get(ARG_PROCEDURE_UUID_TO_START)
        if (value != null && value !is String) {
            throw ClassCastException("Property $ARG_PROCEDURE_UUID_TO_START has different class type")
        }
        value
    }
    private lateinit var progress: View
    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var activeSessionBanner: ActiveSessionBanner
    private lateinit var minimizedCallView: OngoingCallMiniView
    private lateinit var adapter: WorkboxScreensAdapter
    /**
     * Kept so handleTabLayout can detach the previous mediator before it attaches a new one or
     * hides the tabs. It is null whenever the tabs are hidden.
     */
    private var attachedTabMediator: TabLayoutMediator? = null

    /**
     * Set by the injection in onCreate. It must be assigned before the lazy viewModel is first
     * accessed, or the factory's create would hit an uninitialized lateinit.
     */
    @Inject
    lateinit var viewModelFactory: WorkboxDisplayViewModel.Factory

    /**
     * Lazy so the view model is not built until setupView first reads it, which is after
     * injection. The fragment arguments are passed as default args, so the SavedStateHandle starts
     * out holding the bundle built in newInstance.
     */
    private val viewModel by lazy {
        val factory = object : AbstractSavedStateViewModelFactory(this, arguments) {
            // The requested modelClass is ignored and a WorkboxDisplayViewModel is always
            // returned, hence the unchecked cast.
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
                @Suppress("UNCHECKED_CAST")
                return viewModelFactory.create(handle) as T
            }
        }
        ViewModelProvider(this, factory)[WorkboxDisplayViewModel::class.java]
    }

    /**
     * Registered in a property initializer, which runs during construction before the fragment is
     * created, as the Activity Result API requires. The result is only logged.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        Timber.d("Notification permission granted=$isGranted")
    }
    /**
     * Injection happens before super.onCreate so injected fields are ready for anything the
     * superclass or restored state triggers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LimeApp.appComponent.limeFragmentComponent().create().inject(this)
        super.onCreate(savedInstanceState)
        // The notification permission is requested every time the fragment is created without it.
        // A denial only produces a log line.
        if (!PermissionsUtil.checkNotificationPermissions(requireContext())) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.workbox_display_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view)
        setUpMenu()
        observeUiState()
    }

    override fun onResume() {
        super.onResume()
        // Runs on each return to the foreground, so notifications for this workbox are dismissed
        // while the user is looking at it.
        cancelWorkboxNotifications()
        // Reads the current minimized call directly so the mini view is correct on resume. Without
        // a call, both fields are set to null to clear it.
        HLClient.minimizedCall.value?.let {
            minimizedCallView.setCallInfo(it.miniView, it.callTitle)
        } ?: minimizedCallView.setCallInfo(null, null)
    }

    /**
     * The id comes straight from the arguments and defaults to 0. For example, id 42 cancels the
     * notifications with ids 42 and -42.
     */
    private fun cancelWorkboxNotifications() {
        arguments?.let { args ->
            val workboxId = args.getInt(ARG_WORKBOX_ID)
            NotificationUtil.cancelNotificationsById(context, workboxId)
            // Also cancel notifications posted under the negated workbox id
            NotificationUtil.cancelNotificationsById(context, -workboxId)
        }
    }

    /**
     * Active workbox: plain id title. Closed workbox with closedAt: lock icon plus localized
     * closing date. Closed workbox without closedAt: falls back to the plain id title.
     */
    private fun getActionBarSubtitle(workbox: Workbox): CharSequence {
        return if (workbox.isActive()) {
            workbox.getIdAsTitle(requireContext())
        } else {
            val closedAt = workbox.closedAt
            if (closedAt != null) {
                val date = DateUtils.toDateStringLocalized(closedAt.time)
                // The first of the two leading spaces is covered by the ImageSpan over range 0..1,
                // and the second separates the icon from the text.
                val text =
                        "  ${getString(R.string.workbox_closed_on, workbox.getIdAsTitle(requireContext()), date)}"
                SpannableString(text).apply {
                    ContextCompat.getDrawable(
                            BaseTalsaTraApplication.getContext(),
                            R.drawable.ic_lock_white_small
                    )?.let {
                        // ImageSpan draws using the drawable's bounds, so without setBounds the
                        // icon would have zero size. If the drawable is missing, the text keeps
                        // its leading spaces without an icon.
                        it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
                        setSpan(ImageSpan(it, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                }
            } else {
                workbox.getIdAsTitle(requireContext())
            }
        }
    }

    private fun observeUiState() {
        // Usually false at this point because the workbox has not loaded yet. The observer below
        // updates isEnabled on every emission, and the callback is removed with the view
        // lifecycle.
        val isGuestUser = viewModel.workboxLiveData.value?.isCurrentUserGuest() ?: false
        val instantUserBackCallback = object : OnBackPressedCallback(isGuestUser) {
            override fun handleOnBackPressed() {
                showInstantUserLogoutDialog()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, instantUserBackCallback)
        viewModel.workboxLiveData.observe(viewLifecycleOwner) { workBox ->
            if (workBox != null) {
                // Title fallback order: the explicit title, then the workbox_me string for a memo,
                // then the participants' names.
                val workboxTitle = workBox.title
                        ?: if (workBox.isMemo()) getString(R.string.workbox_me) else workBox.getParticipantsTitle()

                setupTitle(workboxTitle, getActionBarSubtitle(workBox))
                // Makes the menu provider rebuild its menu, so the active or closed menu resource
                // follows the workbox state.
                requireActivity().invalidateOptionsMenu()
                // Example: an active workbox with proceduresCount 3 gives true, while a closed
                // workbox or one with 0 procedures gives false and the tabs are hidden.
                val isTabAvailable = workBox.isActive() && workBox.proceduresCount > 0
                // The pages are rebuilt and the mediator re-attached only when availability flips,
                // not on every emission.
                if (isTabAvailable != adapter.tasksTabEnabled) {
                    adapter.tasksTabEnabled = isTabAvailable
                    adapter.notifyDataSetChanged()
                    handleTabLayout(adapter.tasksTabEnabled)
                }
                // Refreshes on every emission while the tab is available. This does nothing if the
                // tasks fragment has not been created yet.
                if (isTabAvailable) {
                    refreshProcedures()
                }
                instantUserBackCallback.isEnabled = workBox.isCurrentUserGuest()
            }
        }
        viewModel.leaveScreenLiveData.observe(viewLifecycleOwner) { shouldLeave ->
            if (shouldLeave) {
                Toast.makeText(requireContext(), R.string.workbox_was_not_found, Toast.LENGTH_SHORT).show()
                // An instant user is logged out through the host activity, which must be a
                // ClientActivity for the cast to succeed. Any other user simply leaves the screen.
                if (HLAuthenticationHelper.isCurrentlyInstantUser()) {
                    (requireActivity() as ClientActivity).handleLogout(LogoutEvent(false))
                } else {
                    exitFragment()
                }
            }
        }
        viewModel.showToastLiveData.observe(viewLifecycleOwner) { toastMessage ->
            toastMessage?.let {
                Toaster.handleToast(requireView(), it)
                // Marked consumed right after showing, so a later re-observation does not show the
                // same toast again.
                viewModel.onToastMessageConsumed()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and resumes on the next start. An event still set in
            // the state is only acted on, and then consumed, once the screen is started.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.workboxUiState.collect { workboxUiState ->
                    if (workboxUiState.showWorkboxCloseConfirmationDialogEvent) {
                        // The close confirmation is shown by a separate ContainerActivity screen
                        // built for this workbox id, not by an in-place dialog.
                        startActivity(
                                ContainerActivity.createCloseWorkboxRequestIntent(requireContext(), viewModel.workboxId)
                        )
                        viewModel.onCloseWorkboxDialogEventConsumed()
                    }
                    if (workboxUiState.showWorkboxReopenConfirmationDialogEvent) {
                        // The workbox is reopened only if the user confirms. The event is consumed
                        // as soon as the dialog is shown, whatever the answer.
                        DialogFactory.createReopenWorkboxDialog(
                                requireActivity(),
                                object : DialogFactory.OnConfirmListener {
                                    override fun onConfirmed() {
                                        viewModel.reopenWorkbox()
                                    }
                                }
                        ).show()
                        viewModel.onReopenWorkboxDialogEventConsumed()
                    }

                    workboxUiState.showPostCallDialogEvent?.let { postCallVerdicts ->
                        val dialog = HLCallManager.createPostCallDialog(postCallVerdicts)
                        // Shown in the child fragment manager without a tag, so it is tied to this
                        // fragment's lifecycle.
                        dialog.show(childFragmentManager, null)
                        viewModel.onPostCallDialogEventConsumed()
                    }

                    // Joins the existing session using the event's galdrSession, with
                    // HLInCallService as the service class.
                    workboxUiState.joinActiveSessionEvent?.let { sessionAuth ->
                        HLClient.startCall(
                                JoinActiveSessionCall(sessionAuth.galdrSession),
                                HLInCallService::class.java
                        )
                        viewModel.onJoinCallEventConsumed()
                    }

                    // audioOnly comes from the menu choice; the final argument is true for every
                    // user except a guest.
                    workboxUiState.startWorkboxCallEvent?.let { startWorkboxCall ->
                        HLCallManager.makeCall(
                                requireContext(),
                                startWorkboxCall.workbox.id,
                                startWorkboxCall.galdrSession,
                                startWorkboxCall.workbox.getCalleeInfo(),
                                startWorkboxCall.audioOnly,
                                !startWorkboxCall.workbox.isCurrentUserGuest()
                        )
                        viewModel.onStartCallEventConsumed()
                    }

                    // Runs on every state emission, so the spinner always matches the latest
                    // showProgress.
                    progress.setVisible(workboxUiState.showProgress)
                }
            }
        }
        // The banner lists sessions from the global sessions handler; they are not specific to
        // this workbox.
        HLActiveSessionsHandler.getSessionsData().observe(viewLifecycleOwner) { sessions ->
            activeSessionBanner.setSessions(sessions)
        }
        HLClient.minimizedCall.observe(viewLifecycleOwner) { ongoingCallInfo ->
            minimizedCallView.setCallInfo(ongoingCallInfo?.miniView, ongoingCallInfo?.callTitle)
        }
    }

    /**
     * Only one mediator may be attached to this TabLayout and pager at a time, so the old one is
     * detached before a new one is attached.
     */
    private fun handleTabLayout(tabAvailable: Boolean) {
        if (tabAvailable) {
            tabLayout.show()
            attachedTabMediator?.detach()

            // Attach the tabs to the view pager
            val tabLayoutMediator = TabLayoutMediator(
                    tabLayout,
                    viewPager
            ) { tab, position ->
                val resourceId = when (position) {
                    // Page 0 is chat and page 1 is procedures; any other position gets no text.
                    0 -> R.string.chat
                    1 -> R.string.procedure
                    else -> null
                }

                resourceId?.let {
                    tab.setText(resourceId)
                }
            }

            tabLayoutMediator.attach()
            attachedTabMediator = tabLayoutMediator

            // A one-shot flag: the pager switches to procedures once and the flag is cleared, so
            // later re-attachments do not jump back to that page.
            if (viewModel.startWithProceduresTab) {
                viewPager.setCurrentItem(1)
                viewModel.startWithProceduresTab = false
            }
        } else {
            attachedTabMediator?.detach()
            attachedTabMediator = null
            tabLayout.hide()
        }
    }

    /**
     * Does nothing when the adapter has not created the tasks fragment.
     */
    private fun refreshProcedures() {
        adapter.getTasksFragment()?.refreshTicketTasksAndInfo()
    }

    private fun setupView(view: View) {
        progress = view.findViewById(R.id.progress_bar)

        viewPager = view.findViewById(R.id.pager)
        tabLayout = view.findViewById(R.id.tab_layout)
        // Init viewPager adapter
        adapter = WorkboxScreensAdapter(workboxId, procedureUuidToStart, viewModel.getKnowledgeToShare(), this)
        viewPager.adapter = adapter

        activeSessionBanner = view.findViewById(R.id.active_session_banner)
        activeSessionBanner.sessionRequestedListener = (
                object : SessionRequestedListener {
                    override fun onSessionRequested(session: BannerSession) {
                        // Joining is only attempted while the network is available; otherwise a
                        // toast explains why nothing happened.
                        if (NetworkAndInternetStateManager.networkAvailable) {
                            HLActiveSessionsHandler.onSessionJoin(requireContext(), session)
                        } else {
                            Toaster.handleToast(
                                    requireView(),
                                    ToastMessage.MessageResource(R.string.network_unavailable_action)
                            )
                        }
                    }
                }
        )

        minimizedCallView = view.findViewById(R.id.minimized_call_view)
        // Expanding the mini view returns to the active call, while ending it closes the call
        // using the host activity.
        minimizedCallView.setOngoingCallListener(object: OngoingCallListener {
            override fun onMaximizeCall() {
                HLClient.returnToActiveCall()
            }

            override fun onEndCall() {
                HLClient.endActiveCall(requireActivity())
            }
        })
    }

    private fun showInstantUserLogoutDialog() {
        // Logs out only after the user confirms; dismissing the dialog keeps the user on this
        // screen.
        DialogFactory.createInstantUserLogoutDialog(
                requireActivity(),
                object : DialogFactory.OnConfirmListener {
                    override fun onConfirmed() {
                        (requireActivity() as ClientActivity).handleLogout(LogoutEvent(false))
                    }
                }
        ).show()
    }

    private fun setUpMenu() {
        // The provider is active only while the view is RESUMED and is removed when the view is
        // destroyed.
        requireActivity().addMenuProvider(menu, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private val menu = object : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            // The menu is cleared first so that each rebuild holds only one resource. Before the
            // workbox loads, the closed-workbox menu is used.
            menu.clear()
            val workbox = viewModel.workboxLiveData.value
            val menuId = if (workbox?.isActive() == true) {
                R.menu.display_active_workbox_menu
            } else {
                R.menu.display_closed_workbox_menu
            }
            menuInflater.inflate(menuId, menu)
        }

        // Unknown ids return false so that other menu handlers can still process the item.
        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            return when (menuItem.itemId) {
                R.id.action_video_call -> {
                    viewModel.onStartCall(false)
                    true
                }
                R.id.action_audio_call -> {
                    viewModel.onStartCall(true)
                    true
                }
                R.id.action_participants -> {
                    startActivity(
                            ContainerActivity.createWorkboxParticipantsIntent(
                                    requireContext(),
                                    viewModel.workboxId
                            )
                    )
                    true
                }
                R.id.action_details -> {
                    startActivity(
                            ContainerActivity.createWorkboxDetailsIntent(
                                    requireContext(),
                                    viewModel.workboxId
                            )
                    )
                    true
                }
                R.id.action_close -> {
                    viewModel.onCloseWorkboxRequested()
                    true
                }
                R.id.action_reopen -> {
                    viewModel.onReopenWorkboxRequested()
                    true
                }

                else -> return false
            }
        }

        // findItem is null-safe because an item may be absent from the resource that was inflated;
        // absent items are skipped.
        override fun onPrepareMenu(menu: Menu) {
            super.onPrepareMenu(menu)

            menu.findItem(R.id.action_video_call)?.setVisible(viewModel.callEnabled)
            menu.findItem(R.id.action_audio_call)?.setVisible(viewModel.callEnabled)
            menu.findItem(R.id.action_close)?.setVisible(viewModel.canEdit)
            menu.findItem(R.id.action_reopen)?.setVisible(viewModel.canReopen)
        }
    }

    companion object {
        /**
         * These keys are shared by newInstance, the delegates above and the view model's
         * SavedStateHandle.
         */
        const val ARG_WORKBOX_ID = "workbox_id"
        const val ARG_PROMPT_CLOSE = "prompt_close"
        const val ARG_PROCEDURE_UUID_TO_START = "start_procedure_uuid"
        const val ARG_CALL_ID = "call_id"
        const val ARG_KNOWLEDGE_TO_SHARE = "knowledge_to_share"
        const val ARG_JOIN_CALL = "join_call"

        fun newInstance(
                workboxId: Int,
                promptClose: Boolean = false,
                callId: String? = null,
                procedureUuidToStart: String? = null,
                knowledge: ArrayList<KnowledgeBaseEntityDB>? = null,
                joinCall: Boolean = false
        ) = WorkboxDisplayFragment().apply {
            // Null defaults are stored as null values under their keys rather than omitted.
            arguments = bundleOf(
                    ARG_WORKBOX_ID to workboxId,
                    ARG_PROMPT_CLOSE to promptClose,
                    ARG_CALL_ID to callId,
                    ARG_PROCEDURE_UUID_TO_START to procedureUuidToStart,
                    ARG_KNOWLEDGE_TO_SHARE to knowledge,
                    ARG_JOIN_CALL to joinCall
            )
        }
    }

    /**
     * The view model builds the handler from the ticket id and tasks; chatRoomId is not forwarded.
     */
    override fun createTicketTaskHandler(
            ticketId: Int,
            chatRoomId: String?,
            ticketTasks: List<TicketTask>
    ) = viewModel.createTicketTaskHandler(ticketId, ticketTasks)

    /*
        Navigates to another ongoing procedure by switching to procedures tab and setting the current procedure
     */
    override fun onNavigateToProcedureRequested(procedureUuid: String) {
        // Jumps to the procedures page without animation. The selection is posted so it runs after
        // the page switch is processed; if the tasks fragment is still absent, it is skipped.
        viewPager.setCurrentItem(1, false)
        viewPager.post {
            adapter.getTasksFragment()?.selectCurrentTaskById(procedureUuid)
        }
    }

    /*
        Delegates handling of a finished single procedure to the view model
     */
    override fun onSingleProcedureFinished() = viewModel.onSingleProcedureFinished()

    override fun onWorkboxCloseRequest() {
        viewModel.onCloseWorkboxRequested()
    }

    /**
     * False both for a guest and when no workbox has loaded yet, because a null value compared
     * with false is not equal.
     */
    override val canCloseWorkbox: Boolean
        get() = viewModel.workboxLiveData.value?.isCurrentUserGuest() == false

    override fun onAllProceduresRemoved() {
        // Returns to the chat page without animation once no procedures are left to show.
        viewPager.setCurrentItem(0, false)
    }
}
