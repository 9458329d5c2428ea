/*
 * Turns an incoming workbox id or deep link into either a workbox to open or a knowledge item, and
 * publishes progress as a StateFlow of LinkState. The link, operation type, workbox id and user id
 * come from the SavedStateHandle at construction. connect() starts the fetch for the operation
 * type once authentication, user or workspace and Talsatra readiness line up. Otherwise it tries a
 * workspace switch, and a later connect() call (for example from onTalsatraInitialized) starts the
 * fetch. Failures become LinkState.Failed with a message resource and an openMainScreen flag. The
 * EventBus and connectivity registrations made in init are released in onCleared.
 */
package com.renvevex.lime.controllers.workbox

import android.net.Uri
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talsatra.baseclient.managers.TalsatraModuleManager
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.talsatra.common.communication.managers.RequestManager
import com.talsatra.common.persistence.DataBaseManager
import com.renvevex.libballyhooj.exceptions.BallyhooException
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.lime.R
import com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkActivity.WorkboxGetType
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.misc.ModulesAuthFlowManager
import com.renvevex.lime.misc.field_bit.TalsatraInitializedEvent
import com.renvevex.lime.models.HLAuthenticationHelper
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class WorkboxAndKnowledgeLinkViewModel @AssistedInject constructor(
    private val workboxRepository: WorkboxRepository,
    @Assisted savedStateHandle: SavedStateHandle
) : ViewModel(), NetworkAndInternetStateManager.OnConnectivityListener {

    /**
     * Key "workbox_link"; null when the screen is opened by workbox id, in which case only the
     * WORKBOX_BY_ID path uses none of the link helpers.
     */
    private val link: String? = savedStateHandle.get<String>("workbox_link")
    /**
     * An explicit "operation_type" wins; otherwise the type is derived from the link, which works
     * only because link is declared, and so initialized, above this property. valueOf throws
     * IllegalArgumentException if the stored string names no WorkboxGetType constant.
     */
    val operationType: WorkboxGetType =
        WorkboxGetType.valueOf(savedStateHandle.get<String>("operation_type") ?: getOperationTypeByLink().name)
    /**
     * Null makes connectWorkboxById emit Failed with openMainScreen = true.
     */
    private val workboxId: Int? = savedStateHandle.get<Int>("workbox_id")
    /**
     * Defaults to 0 when absent. It is compared with HLClient.currentUserId in shouldConnect and
     * matched against workspace.id in switchWorkboxWorkspace.
     */
    private val workboxUserId: Int = savedStateHandle.get<Int>("user_id") ?: 0

    /**
     * Set once and never reset, so each view model runs the fetch for its operation at most once.
     * Later calls from Talsatra init or the UI return early.
     */
    private var connectingHandled = false
    /**
     * Set as soon as a switch is attempted, including when no matching workspace exists and Failed
     * is emitted. It is never cleared, so each view model makes at most one switch attempt.
     */
    private var switchingWorkspace = false

    /**
     * Authenticating is the initial state until connect() starts a fetch.
     */
    private val _state = MutableStateFlow<LinkState>(LinkState.Authenticating)
    val state: StateFlow<LinkState> = _state.asStateFlow()

    /**
     * Seeded from the current network state; the connectivity callbacks below keep it updated.
     */
    private val _networkUnavailable = MutableLiveData<Boolean>(!NetworkAndInternetStateManager.networkAvailable)
    val networkUnavailable: LiveData<Boolean> = _networkUnavailable

    /**
     * EventBus throws if the same subscriber is registered twice, hence the guard. If connect() is
     * not yet allowed here, onTalsatraInitialized calls it again later.
     */
    init {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        NetworkAndInternetStateManager.registerForConnectivityListener(this)
        connect()
    }

    /**
     * Called from init, onTalsatraInitialized and possibly the UI. When shouldConnect passes, it
     * marks the work handled, emits Connecting and dispatches on operationType. Otherwise it falls
     * back to checkAuthWorkspace so that a later call can pass.
     */
    fun connect() {
        Timber.d("connect()")
        if (connectingHandled) {
            Timber.d("Connecting is already in progress")
            return
        }
        if (shouldConnect()) {
            // Set before the asynchronous fetch starts, so calls arriving while it runs return at
            // the guard above.
            connectingHandled = true
            _state.update { LinkState.Connecting }
            when (operationType) {
                WorkboxGetType.WORKBOX_BY_ID -> connectWorkboxById()
                WorkboxGetType.WORKBOX_BY_LINK -> connectWorkboxByLink()
                WorkboxGetType.KNOWLEDGE_BY_LINK -> getKnowledgeByLink()
            }
        } else {
            // WORKBOX_BY_LINK has no switch path in checkAuthWorkspace, so for that type this
            // waits for authentication or Talsatra readiness.
            checkAuthWorkspace()
        }
    }

    private fun checkAuthWorkspace() {
        if (switchingWorkspace) {
            Timber.d("Switching workspace already in progress")
            return
        }
        // Nothing happens while unauthenticated; a later connect() retries.
        if (HLClient.authenticated()) {
            if (operationType == WorkboxGetType.KNOWLEDGE_BY_LINK) {
                val knowledgeWorkspaceId = getKnowledgeWorkspaceId()
                // Switches when no enterprise is current or the link names another one. If the
                // workspace already matches and only Talsatra is not ready, no switch is made and
                // the fetch waits for TalsatraInitializedEvent.
                if (HLClient.hlGaldrClient.enterpriseId == null || knowledgeWorkspaceId != HLClient.hlGaldrClient.enterpriseId) {
                    switchKnowledgeWorkspace(knowledgeWorkspaceId)
                }
            }
            // A matching user id with Talsatra not ready likewise makes no switch here.
            if (operationType == WorkboxGetType.WORKBOX_BY_ID) {
                if (workboxUserId != HLClient.currentUserId) {
                    switchWorkboxWorkspace(workboxUserId)
                }
            }
        }
    }

    /**
     * Looks the workspace up by enterpriseId, then switches using that workspace's own id. After
     * the switch completes, ModulesAuthFlowManager.onUserSwitched() is called; the fetch itself is
     * not started here.
     */
    private fun switchKnowledgeWorkspace(knowledgeWorkspaceId: Int) {
        switchingWorkspace = true
        Timber.d("Get knowledge - authenticated with workspaceId=${HLClient.hlGaldrClient.enterpriseId} but knowledge is in $knowledgeWorkspaceId")
        HLClient.hlGaldrClient.authenticationManager.workspaces.firstOrNull { it.enterpriseId == knowledgeWorkspaceId }
            ?.let { workspace ->
                Timber.d("Switching user into knowledge workspace $workspace")
                HLClient.hlGaldrClient.authenticationManager.switchToWorkspace(workspace.id).addCallback {
                    ModulesAuthFlowManager.onUserSwitched()
                    true
                }
            } ?: run {
            Timber.e("User has no access to knowledge workspace $knowledgeWorkspaceId")
            _state.update { LinkState.Failed(R.string.no_access_to_knowledge_item) }
        }
    }

    /**
     * Unlike the knowledge case, the match is on workspace.id, so workboxUserId is used directly
     * as a workspace id.
     */
    private fun switchWorkboxWorkspace(workboxWorkspaceId: Int) {
        switchingWorkspace = true
        Timber.d("Get workbox by ID - authenticated with workspaceId=${HLClient.currentUserId} but workbox is in $workboxUserId")
        HLClient.hlGaldrClient.authenticationManager.workspaces.firstOrNull { it.id == workboxWorkspaceId }
            ?.let { workspace ->
                Timber.d("Switching user into workbox workspace $workspace")
                HLClient.hlGaldrClient.authenticationManager.switchToWorkspace(workspace.id).addCallback {
                    ModulesAuthFlowManager.onUserSwitched()
                    true
                }
            } ?: run {
            Timber.e("User has no access to workbox workspace $workboxWorkspaceId")
            _state.update { LinkState.Failed(R.string.workbox_link_failed_authenticating_to_workbox) }
        }
    }

    /**
     * Local database first, network sync as fallback. Both successful branches set startNewStack =
     * true.
     */
    private fun connectWorkboxById() {
        if (workboxId == null) {
            Timber.e("Workbox id is null")
            _state.update {
                LinkState.Failed(
                    R.string.workbox_link_failed_to_connect_to_workbox, openMainScreen = true
                )
            }
            return
        }
        // Runs in viewModelScope, so the lookup is cancelled if the view model is cleared.
        viewModelScope.launch {
            val workbox = workboxRepository.getLocalWorkboxById(workboxId)
            Timber.d("local db workbox: $workbox")
            if (workbox == null) {
                syncWorkboxById(workboxId)
            } else {
                _state.update { LinkState.Connected(WorkboxLinkInfo(workbox, startNewStack = true)) }
            }
        }
    }

    /**
     * Any exception from the repository sync ends in Failed with openMainScreen = true.
     */
    private suspend fun syncWorkboxById(id: Int) {
        Timber.d("syncWorkboxById: $id")
        try {
            val workbox = workboxRepository.syncWorkboxById(id)
            Timber.d("workbox $workboxId synced")
            _state.update { LinkState.Connected(WorkboxLinkInfo(workbox, startNewStack = true)) }
        } catch (e: Exception) {
            Timber.e(e, "failed to sync workbox $id")
            handleFailureToConnectToWorkbox(e, openMainScreen = true)
        }
    }

    /**
     * A null link fails with the generic workbox message and openMainScreen = false.
     */
    private fun connectWorkboxByLink() {
        if (link == null) {
            Timber.e("Workbox link is null")
            handleFailureToConnectToWorkbox(null)
            return
        }
        viewModelScope.launch {
            try {
                val uri = Uri.parse(link)
                Timber.d("Connecting to workbox with link: $link")
                val workbox = workboxRepository.getWorkboxFromInviteLink(link)
                Timber.d("Obtained invite link workbox:$workbox")
                // The "action" query parameter picks what to do after joining. Example:
                // ?action=start_procedure&procedure_id=42 picks the earliest-attached procedure
                // whose procedureId is 42 and passes its taskUuid. A missing or non-numeric
                // procedure_id matches nothing, so startProcedureUuid is null.
                when (uri.getQueryParameter("action")) {
                    "start_procedure" -> {
                        val procedureId = uri.getQueryParameter("procedure_id")?.toIntOrNull()
                        val task = workbox.procedures.sortedBy { it.attachedTime }
                            .firstOrNull { procedureId != null && it.procedureId == procedureId }
                        _state.update {
                            LinkState.Connected(
                                WorkboxLinkInfo(workbox, startProcedureUuid = task?.taskUuid)
                            )
                        }
                    }

                    "join_session" -> {
                        // join_session asks the screen to start a call; any other or missing
                        // action just opens the workbox.
                        _state.update { LinkState.Connected(WorkboxLinkInfo(workbox, startCall = true)) }
                    }

                    else -> _state.update { LinkState.Connected(WorkboxLinkInfo(workbox)) }
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to obtain workbox using link")
                handleFailureToConnectToWorkbox(e)
            }
        }
    }

    /**
     * Uses Dispatchers.IO because obtainKnowledgeItem performs synchronous database and network
     * calls.
     */
    private fun getKnowledgeByLink() {
        Timber.d("getKnowledgeByLink: $link")
        if (link == null) {
            Timber.e("Knowledge link is null")
            _state.update { LinkState.Failed(R.string.failed_to_download_knowledge) }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val uri = Uri.parse(link)
                val segments = uri.pathSegments
                // Takes the last two path segments. Example: ".../knowledge/7/123" gives workspace
                // 7 and item 123. Fewer than two segments, or non-numeric ones, throw and land in
                // the catch as Failed. The workspace id is only logged here.
                val workspaceId = segments[segments.size - 2].toInt()
                val knowledgeId = segments[segments.size - 1].toInt()
                Timber.d("Get knowledge in workspaceId=$workspaceId with knowledgeId=$knowledgeId")
                val localItem = obtainKnowledgeItem(knowledgeId)
                Timber.d("getKnowledgeByLink localItem=$localItem")
                // Procedures and folders are shown on their own; any other item is paired with its
                // parent folder. If the parent lookup returns null or a non-folder, the cast
                // throws and the catch emits Failed.
                localItem?.let { item ->
                    if (item is KnowledgeProcedureEntityDB || item is KnowledgeFolderEntityDB) {
                        _state.update { LinkState.KnowledgeObtained(item) }
                    } else {
                        val parentFolder = obtainKnowledgeItem(item.parentId) as KnowledgeFolderEntityDB
                        _state.update { LinkState.KnowledgeObtained(item, parentFolder) }
                    }
                } ?: _state.update { LinkState.Failed(R.string.failed_to_download_knowledge) }
            } catch (e: Exception) {
                Timber.e(e, "Failed to obtain knowledge using link")
                _state.update { LinkState.Failed(R.string.failed_to_download_knowledge) }
            }
        }
    }

    /**
     * Reads the knowledge item from the local database and, on a miss, syncs it from the server; a
     * null from both means the item could not be obtained.
     */
    @Throws(IOException::class)
    private fun obtainKnowledgeItem(itemId: Int): KnowledgeBaseEntityDB? = DataBaseManager.getInstance().knowledgeEntitiesDbManager
        .getBaseEntityByIdSync(itemId)
        ?: RequestManager.getInstance().knowledgeRequestManager
            .syncKnowledgeItem(itemId)

    /**
     * Invoked by EventBus through reflection, hence the suppression. Once the fetch has started,
     * repeated events return at connect()'s guard.
     */
    @Suppress("unused")
    @Subscribe
    fun onTalsatraInitialized(event: TalsatraInitializedEvent) {
        Timber.d("onTalsatraInitialized: $event")
        connect()
    }

    /**
     * Every operation also requires Talsatra to be ready. Otherwise connect() defers until
     * TalsatraInitializedEvent arrives.
     */
    private fun shouldConnect(): Boolean = when (operationType) {
        WorkboxGetType.WORKBOX_BY_ID -> {
            // Only matching authentication and user id count here; a mismatch instead triggers
            // switchWorkboxWorkspace.
            HLClient.authenticated() && HLClient.currentUserId == workboxUserId && TalsatraModuleManager.isTalsatraReady()
        }

        // Requires the signed-in instant user to match the signature-only form of the link from
        // getLoginLink.
        WorkboxGetType.WORKBOX_BY_LINK -> HLClient.authenticated() && HLAuthenticationHelper.isSameInstantUser(getLoginLink())
                && TalsatraModuleManager.isTalsatraReady()

        WorkboxGetType.KNOWLEDGE_BY_LINK -> {
            if (HLClient.authenticated()) {
                val currentWorkspaceId = HLClient.hlGaldrClient.enterpriseId
                val knowledgeWorkspaceId = runCatching { getKnowledgeWorkspaceId() }.getOrNull()
                // The fetch starts when the current workspace matches the workspace id embedded in
                // the link, or when that id cannot be parsed, so getKnowledgeByLink reports Failed.
                knowledgeWorkspaceId == null ||
                    currentWorkspaceId != null && currentWorkspaceId == knowledgeWorkspaceId && TalsatraModuleManager.isTalsatraReady()
            } else {
                false
            }
        }
    }

    // The link with all query parameters dropped except the signature
    fun getLoginLink(): String {
        val uri = Uri.parse(link)
        return requireNotNull(
            uri?.buildUpon()?.clearQuery()
                ?.appendQueryParameter("signature", uri.getQueryParameter("signature"))?.toString()
        )
    }

    /**
     * Second-to-last path segment parsed as Int; throws on short or non-numeric paths.
     * shouldConnect wraps this in runCatching, while checkAuthWorkspace calls it directly.
     */
    private fun getKnowledgeWorkspaceId(): Int {
        val uri = Uri.parse(link)
        val segments = uri.pathSegments
        return segments[segments.size - 2].toInt()
    }

    /**
     * True only when some path segment equals "knowledge" exactly; every other link is treated as
     * a workbox invite.
     */
    private fun getOperationTypeByLink() = if (Uri.parse(link).pathSegments.contains("knowledge")) {
        WorkboxGetType.KNOWLEDGE_BY_LINK
    } else {
        WorkboxGetType.WORKBOX_BY_LINK
    }

    /**
     * CONNECTING and CONNECTED both overwrite the current state with Authenticating, whatever it
     * was. ERROR reports a generic failure, and other statuses leave the state unchanged.
     */
    fun onHLConnectionChanged(status: HLConnectionStatus) {
        Timber.d("onHLConnectionChanged: $status")
        when (status) {
            HLConnectionStatus.CONNECTING, HLConnectionStatus.CONNECTED -> {
                _state.update { LinkState.Authenticating }
            }

            HLConnectionStatus.ERROR -> onFailedToAuthenticate(null)
            else -> {}
        }
    }

    /**
     * Only the WORKBOX_BY_ID flow asks to fall back to the main screen on authentication failure.
     */
    fun onFailedToAuthenticate(throwable: Throwable?) {
        handleFailureToConnectToWorkbox(
            throwable, openMainScreen = operationType == WorkboxGetType.WORKBOX_BY_ID
        )
    }

    /**
     * Known BallyhooException error codes map to specific messages. Other exceptions and null use
     * the generic message for the operation type. openMainScreen defaults to false and is passed
     * through unchanged.
     */
    private fun handleFailureToConnectToWorkbox(
        throwable: Throwable?, openMainScreen: Boolean = false
    ) {
        val failedStringResource = if (operationType == WorkboxGetType.KNOWLEDGE_BY_LINK) {
            R.string.failed_to_download_knowledge
        } else {
            R.string.workbox_link_failed_to_connect_to_workbox
        }
        if (throwable != null && throwable is BallyhooException) {
            when (throwable.errorCode) {
                BallyhooExceptionDB.INVALID_LINK.code -> {
                    _state.update {
                        LinkState.Failed(
                            R.string.workbox_link_invalid_link, openMainScreen
                        )
                    }
                }

                BallyhooExceptionDB.WORKBOX_CLOSED.code -> {
                    _state.update {
                        LinkState.Failed(
                            R.string.workbox_link_workbox_closed, openMainScreen
                        )
                    }
                }

                BallyhooExceptionDB.AUTHENTICATION_FAILED.code -> {
                    _state.update {
                        LinkState.Failed(
                            R.string.workbox_link_failed_authenticating_to_workbox, openMainScreen
                        )
                    }
                }

                // A server timeout is reported with the network-unavailable message.
                BallyhooExceptionDB.TIMEOUT_EXCEPTION.code -> {
                    _state.update {
                        LinkState.Failed(
                            R.string.NETWORK_UNAVAILABLE, openMainScreen
                        )
                    }
                }

                else -> {
                    _state.update {
                        LinkState.Failed(failedStringResource, openMainScreen)
                    }
                }
            }
        } else {
            _state.update { LinkState.Failed(failedStringResource, openMainScreen) }
        }
    }

    /**
     * postValue may be called from any thread; several quick posts before the main thread runs can
     * collapse into only the last value.
     */
    override fun onConnectivityRestored() {
        _networkUnavailable.postValue(false)
    }

    override fun onConnectivityLost() {
        _networkUnavailable.postValue(true)
    }

    /**
     * Undoes both registrations made in init so the view model is not retained by EventBus or the
     * connectivity manager.
     */
    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
        NetworkAndInternetStateManager.unRegisterForConnectivityListener(this)
    }

    /**
     * Authenticating and Connecting are progress states. Connected, KnowledgeObtained and Failed
     * are outcomes, though onHLConnectionChanged can still replace them with Authenticating.
     */
    sealed interface LinkState {
        data object Connecting : LinkState
        data object Authenticating : LinkState
        data class Connected(val workboxLinkInfo: WorkboxLinkInfo) : LinkState
        /**
         * folder is set only for items that are neither procedures nor folders: their parent
         * folder.
         */
        data class KnowledgeObtained(
            val entity: KnowledgeBaseEntityDB,
            val folder: KnowledgeFolderEntityDB? = null
        ) : LinkState

        /**
         * openMainScreen tells the screen to fall back to the main screen instead of only showing
         * the message.
         */
        data class Failed(@StringRes val stringResource: Int, val openMainScreen: Boolean = false) : LinkState
    }

    /**
     * startNewStack is set only by the workbox-by-id path, startCall only for join_session, and
     * startProcedureUuid only for start_procedure when a procedure matched.
     */
    data class WorkboxLinkInfo(
        val workbox: Workbox,
        val startCall: Boolean = false,
        val startProcedureUuid: String? = null,
        val startNewStack: Boolean = false
    )

    /**
     * The SavedStateHandle is supplied at creation through this assisted factory, while
     * WorkboxRepository comes from dependency injection.
     */
    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<WorkboxAndKnowledgeLinkViewModel>
}
