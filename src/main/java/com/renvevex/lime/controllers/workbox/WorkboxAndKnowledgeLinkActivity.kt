/*
 * Resolves a workbox or knowledge link into the screen that should show it. The view model is
 * built through an injected factory and a saved-state handle seeded from the intent's extras and
 * data URI. While the activity is started, each link state it emits becomes progress text, an
 * error dialog, or a jump to ContainerActivity, DetailsActivity or the main screen, after which
 * this activity finishes. Authentication and connection callbacks are forwarded to the view model
 * so it can move the state forward, and back presses are swallowed until a failure state arrives.
 */
package com.renvevex.lime.controllers.workbox

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.core.app.TaskStackBuilder
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.talsatra.baseclient.activities.main_activity.fragments.details.DetailsActivity
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeTextDb
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.adapters.ContactCollectionPagerAdapter
import com.renvevex.lime.controllers.AppMainScreen
import com.renvevex.lime.controllers.ClientActivity
import com.renvevex.lime.controllers.container.ContainerActivity
import com.renvevex.lime.controllers.contracts.DeepLinkActivity
import com.renvevex.lime.controllers.contracts.InstantUserHandler
import com.renvevex.lime.controllers.contracts.LoginNextIntentProvider
import com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkViewModel.LinkState
import com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkViewModel.WorkboxLinkInfo
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus

import javax.inject.Inject

import kotlinx.coroutines.launch

import timber.log.Timber

class WorkboxAndKnowledgeLinkActivity : ClientActivity(), InstantUserHandler, DeepLinkActivity,
    LinkErrorDialogFragment.OnErrorOkClickListener, LoginNextIntentProvider {

    companion object {
        const val ARG_WORKBOX_LINK = "workbox_link"
        const val ARG_WORKBOX_ID = "workbox_id"
        const val ARG_TARGET_USER_ID = "user_id"
        const val ARG_OPERATION_TYPE = "operation_type"

        /**
         * Opens a workbox by numeric id for a target user; the operation type travels as the enum
         * constant's name string, and no data URI is set.
         */
        fun createIntent(context: Context, workboxId: Int, targetUserId: Int) =
            Intent(
                context,
                WorkboxAndKnowledgeLinkActivity::class.java
            )
                .putExtra(ARG_OPERATION_TYPE, WorkboxGetType.WORKBOX_BY_ID.name)
                .putExtra(ARG_WORKBOX_ID, workboxId)
                .putExtra(ARG_TARGET_USER_ID, targetUserId)

        /**
         * The link goes in as the intent's data URI rather than as an extra; the view model
         * factory below copies it into the saved-state handle under ARG_WORKBOX_LINK.
         */
        fun createIntent(context: Context, workboxLink: String) =
            Intent(
                context,
                WorkboxAndKnowledgeLinkActivity::class.java
            )
                .putExtra(ARG_OPERATION_TYPE, WorkboxGetType.WORKBOX_BY_LINK.name)
                .setData(Uri.parse(workboxLink))
    }

    @Inject
    lateinit var viewModelFactory: WorkboxAndKnowledgeLinkViewModel.Factory

    /**
     * Lazy, so the view model is only built on first access, after onCreate has injected
     * viewModelFactory; touching it earlier would hit an uninitialized lateinit.
     */
    private val viewModel: WorkboxAndKnowledgeLinkViewModel by lazy {
        ViewModelProvider(
            this,
            object : AbstractSavedStateViewModelFactory(this, intent.extras) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle,
                ): T {
                    // For by-id intents the data URI is null, so this stores null under the link
                    // key; create runs only when the provider has no stored instance for this
                    // activity.
                    handle[ARG_WORKBOX_LINK] = intent?.data?.toString()
                    @Suppress("UNCHECKED_CAST")
                    return viewModelFactory.create(handle) as T
                }
            }).get(WorkboxAndKnowledgeLinkViewModel::class.java)
    }

    private lateinit var progress: View
    private lateinit var message: TextView
    private lateinit var networkUnavailableMessage: View

    /**
     * Starts enabled, so back does nothing while connecting or authenticating; handleState
     * disables it only for Failed.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            Timber.d("handleOnBackPressed: connecting to workbox in progress -> block back press")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the factory is set before anything can reach the
        // lazy viewModel.
        LimeApp.appComponent.limeActivityComponent().create().inject(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_workbox_link)

        progress = findViewById(R.id.progress)
        message = findViewById(R.id.message)
        networkUnavailableMessage = findViewById(R.id.network_unavailable_message)

        observeState()

        onBackPressedDispatcher.addCallback(backPressCallback)
    }

    private fun observeState() {
        // repeatOnLifecycle cancels collection when the activity stops and starts it again on the
        // next start, so no navigation or dialog is triggered while the activity is stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { handleState(it) }
            }
        }

        viewModel.networkUnavailable.observe(this) {
            networkUnavailableMessage.visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    private fun handleState(state: LinkState) {
        Timber.d("handleState: $state")
        if (state is LinkState.Connected) {
            handleConnectedState(state)
        } else if (state is LinkState.Connecting) {
            dismissErrorDialog()
            progress.visibility = View.VISIBLE
            message.setText(
                if (this@WorkboxAndKnowledgeLinkActivity.viewModel.operationType == WorkboxGetType.KNOWLEDGE_BY_LINK) {
                    R.string.downloading_knowledge
                } else {
                    R.string.connecting_to_workbox
                }
            )
        } else if (state is LinkState.Failed) {
            // A failure flagged with openMainScreen skips the error dialog and replaces this
            // activity with the main screen.
            if (state.openMainScreen) {
                startAppMainScreen()
                finish()
            } else {
                progress.visibility = View.GONE
                message.setText(state.stringResource)
                showErrorDialog(state.stringResource)
            }
        } else if (state is LinkState.KnowledgeObtained) {
            handleKnowledgeObtained(state)
        } else if (state is LinkState.Authenticating) {
            dismissErrorDialog()
            progress.visibility = View.VISIBLE
            message.setText(R.string.authenticating)
        }

        // For example, once Failed is handled the callback is disabled and system back finishes
        // the activity normally; any later non-failed state blocks back again.
        backPressCallback.isEnabled = state !is LinkState.Failed
    }

    /**
     * Uses the same "link_error" tag as showErrorDialog, so a repeated Failed state replaces the
     * dialog instead of stacking a second one.
     */
    private fun dismissErrorDialog() {
        (supportFragmentManager.findFragmentByTag("link_error") as? DialogFragment?)?.dismiss()
    }

    private fun showErrorDialog(@StringRes messageResourceId: Int) {
        dismissErrorDialog()
        LinkErrorDialogFragment.newInstance(messageResourceId).show(supportFragmentManager, "link_error")
    }

    /**
     * startCall takes priority over a procedure UUID, which takes priority over plain display;
     * every branch finishes this activity afterwards.
     */
    private fun handleConnectedState(state: LinkState.Connected) {
        with(state.workboxLinkInfo) {
            if (startCall) {
                startInstantUserWorkboxScreen(
                    ContainerActivity.createWorkboxJoinCallIntent(
                        this@WorkboxAndKnowledgeLinkActivity,
                        workbox.id
                    )
                )
            } else if (!startProcedureUuid.isNullOrEmpty()) {
                startInstantUserWorkboxScreen(
                    ContainerActivity.createProcedureStartWorkboxDisplayIntent(
                        this@WorkboxAndKnowledgeLinkActivity,
                        workbox.id,
                        startProcedureUuid
                    )
                )
            } else {
                handleDisplayWorkbox(this)
            }
        }
        finish()
    }

    /**
     * With startNewStack, the main screen on its work boxes page sits under the workbox, so back
     * from the workbox lands there; otherwise the workbox opens as the root of a fresh task.
     */
    private fun handleDisplayWorkbox(workboxInfo: WorkboxLinkInfo) {
        if (workboxInfo.startNewStack) {
            startWorkboxScreen(workboxInfo.workbox.id)
        } else {
            startInstantUserWorkboxScreen(
                ContainerActivity.createWorkboxDisplayIntent(
                    this,
                    workboxInfo.workbox.id
                )
            )
        }
    }

    private fun startInstantUserWorkboxScreen(intent: Intent) {
        // NEW_TASK with CLEAR_TASK removes every activity in the task, including this one, and
        // makes the given intent the root.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun handleKnowledgeObtained(state: LinkState.KnowledgeObtained) {
        val intent = when (state.entity) {
            is KnowledgeProcedureEntityDB -> {
                DetailsActivity.createKnowledgeProcedureIntent(
                    this,
                    state.entity
                )
            }
            is KnowledgeFolderEntityDB -> {
                DetailsActivity.createKnowledgeFolderIntent(this, state.entity)
            }
            is KnowledgeBaseUriEntityDB, is KnowledgeTextDb -> {
                // URI and text items have no screen of their own and open inside their parent
                // folder, pointed at their itemId; requireNotNull throws IllegalArgumentException
                // if the state carries no folder.
                DetailsActivity.createKnowledgeFolderIntent(
                    this,
                    requireNotNull(state.folder),
                    state.entity.itemId
                )
            }
            else -> {
                Timber.e("Unknown entity to handle: ${state.entity}")
                null
            }
        }
        // For an unknown entity the intent is null, so nothing is started and the activity stays
        // open on its current message.
        intent?.let {
            // The main screen is placed under the details screen so back from details returns to
            // it rather than leaving the app.
            TaskStackBuilder.create(this)
                .addNextIntent(Intent(this, AppMainScreen::class.java))
                .addNextIntent(it)
                .startActivities()
            finish()
        }
    }

    private fun startAppMainScreen() {
        startActivity(Intent(this, AppMainScreen::class.java))
    }

    private fun startWorkboxScreen(workboxId: Int) {
        TaskStackBuilder.create(this)
            .addNextIntent(
                AppMainScreen.createIntent(
                    this,
                    ContactCollectionPagerAdapter.Page.WORK_BOXES
                )
            )
            .addNextIntent(ContainerActivity.createWorkboxDisplayIntent(this, workboxId))
            .startActivities()
    }

    /**
     * A failed refresh does nothing here; only a successful one asks the view model to connect
     * again.
     */
    override fun onUserRefreshed(event: RefreshUserEvent) {
        if (event.isSuccess) {
            viewModel.connect()
        }
    }

    override fun onAuthenticationSuccess(info: HLAuthenticatedUser) {
        super.onAuthenticationSuccess(info)

        // Only anonymous sessions trigger a connect from this callback.
        if (info.isAnonymous) {
            viewModel.connect()
        }
    }

    override fun onAuthenticationFailed(e: Throwable?) {
        viewModel.onFailedToAuthenticate(e)
    }

    override fun onHLConnectionStatusChanged(status: HLConnectionStatus) {
        viewModel.onHLConnectionChanged(status)
    }

    /**
     * The when has no else branch, so a new WorkboxGetType constant will not compile until it is
     * classified here.
     */
    override val isInstantUser: Boolean get() = when (viewModel.operationType) {
        WorkboxGetType.WORKBOX_BY_LINK -> true
        WorkboxGetType.WORKBOX_BY_ID, WorkboxGetType.KNOWLEDGE_BY_LINK -> false
    }

    /**
     * Read through to the view model on every access.
     */
    override val loginLink: String get() = viewModel.getLoginLink()

    /**
     * Closing the error dialog with OK closes this activity as well.
     */
    override fun onErrorOkClick() {
        finish()
    }

    /**
     * Returns the intent that started this activity, so the same link operation can be started
     * again after login.
     */
    override fun getLoginIntent(): Intent = intent

    /**
     * The deep link reported to the caller is the same login link the view model provides.
     */
    override suspend fun getDeepLink(): String? = loginLink

    /**
     * Always reports that no link is pending, and onLinkHandled below does nothing.
     */
    override val isLinkNeedsToBeHandled: Boolean
        get() = false

    override fun onLinkHandled() {
    }

    /**
     * The constant's name string is what createIntent stores under ARG_OPERATION_TYPE.
     */
    enum class WorkboxGetType {
        WORKBOX_BY_LINK, WORKBOX_BY_ID, KNOWLEDGE_BY_LINK
    }
}
