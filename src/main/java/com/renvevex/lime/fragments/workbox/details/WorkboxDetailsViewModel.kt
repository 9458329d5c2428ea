/*
 * Drives a workbox details screen that shows the workbox title and its custom fields, lets the
 * user edit them, and saves or closes the workbox through the repository. The inherited workbox
 * flow is combined with the mode, the edited title, the edited field values and the
 * mandatory-check flag into customFieldsLiveData, a list whose first item is a title pseudo field.
 * Edits come back through onValueChanged into state flows. Save and close compare those edits with
 * the loaded workbox before calling the repository. UiState flags and the toast LiveData stay set
 * until the fragment calls the matching consumed method.
 */
package com.renvevex.lime.fragments.workbox.details

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.renvevex.lime.R
import com.renvevex.lime.customfields.data.TextCustomField
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue
import com.renvevex.lime.customfields.data.value.TextCustomFieldValue
import com.renvevex.lime.fragments.workbox.base.BaseWorkboxViewModel
import com.renvevex.lime.fragments.workbox.details.customFields.CustomFieldListItem
import com.renvevex.lime.fragments.workbox.details.customFields.OnCustomFieldValueChangedListener
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.misc.ext.canEdit
import com.renvevex.lime.misc.toast.ToastMessage
import com.renvevex.lime.workbox.WorkboxRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import timber.log.Timber
import androidx.lifecycle.map as mapLiveData

/**
 * The workbox id comes from the saved-state key "workbox_id", or -1 when that key is absent.
 */
class WorkboxDetailsViewModel @AssistedInject constructor(
    workboxRepository: WorkboxRepository,
    private val context: Context,
    workManager: WorkManager,
    @Assisted savedStateHandle: SavedStateHandle
) : BaseWorkboxViewModel(
    workboxRepository,
    workManager,
    savedStateHandle.get<Int>("workbox_id") ?: -1
),
    OnCustomFieldValueChangedListener {

    val workboxLiveData =
        workbox.asLiveData()

    /**
     * Starts in CLOSE when the saved-state flag "close_workbox" is true. Both EDIT and CLOSE make
     * the items editable, and CLOSE also highlights mandatory fields.
     */
    private val _mode = MutableStateFlow(
        if (savedStateHandle.get<Boolean>("close_workbox") == true) {
            Mode.CLOSE
        } else {
            Mode.VIEW
        }
    )

    val mode = _mode.asStateFlow()

    private val _editedValues =
        MutableStateFlow(hashMapOf<Int, BaseCustomFieldValue<*>>())

    private val _editedTitle = MutableStateFlow<String?>(null)

    /**
     * Every emission of the workbox resets the edited title to the stored title, so a reload drops
     * any unsaved title edit.
     */
    init {
        viewModelScope.launch {
            workbox.collectLatest {
                _editedTitle.value = it?.title
            }
        }
    }

    /**
     * The title is shown as a text field with id TITLE_FIELD_ID. Its value is the edited title, or
     * else the stored title, or else "". It is editable in every mode except VIEW.
     */
    private val workboxTitle = mode.flatMapLatest { mode ->
        _editedTitle.flatMapLatest { title ->
            workbox.map {
                CustomFieldListItem(
                    TextCustomField(
                        "",
                        TITLE_FIELD_ID,
                        context.getString(R.string.user_title),
                        "",
                        true,
                        false,
                        "",
                        0,
                        "",
                        0,
                        ""
                    ),
                    TextCustomFieldValue(
                        title ?: it?.title ?: "",
                        TITLE_FIELD_ID
                    ),
                    mode != Mode.VIEW,
                    true
                )
            }
        }
    }

    /**
     * Each field's value is chosen in this order: the user's edit for that id, then the stored
     * value with the same id, then an empty value. Items are sorted by orderIndex and the title
     * goes at index 0. For example, fields with orderIndex 2 and 1 give [title, field 1, field 2].
     * With no workbox, the list holds only the title. A change in any upstream flow rebuilds the
     * list.
     */
    val customFieldsLiveData = mode.flatMapLatest { mode ->
        mandatoryFieldsCheckFailed.flatMapLatest { mandatoryFieldsCheckFailed ->
            _editedValues.flatMapLatest { editedValues ->
                workboxTitle.flatMapLatest { title ->
                    workbox.map { workbox ->
                        workbox?.customFields?.map {
                            CustomFieldListItem(
                                it,
                                editedValues[it.id]
                                    ?: workbox.customFieldValues.find { i -> it.id == i.id }
                                    ?: it.createEmptyValue(),
                                mode != Mode.VIEW,
                                mandatoryFieldsCheckFailed && it.isMandatory,
                                mode == Mode.CLOSE && it.isMandatory
                            )
                        }?.sortedBy { it.field.orderIndex }?.toMutableList()
                            ?.apply { add(0, title) } ?: mutableListOf(title)
                    }
                }
            }
        }
    }.asLiveData()

    /**
     * Only onCloseWorkbox writes this flag, and only ever to true. It makes mandatory fields show
     * the failed check.
     */
    private val mandatoryFieldsCheckFailed = MutableStateFlow(false)

    private val _showToastLiveData = MutableLiveData<ToastMessage>()
    val showToastLiveData: LiveData<ToastMessage> = _showToastLiveData

    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Editing is allowed only once a workbox is loaded and canEdit passes for the current user.
     */
    val canEditFields =
        workboxLiveData.mapLiveData { it != null && it.canEdit(HLClient.currentUserId) }

    fun onEditFields() {
        _mode.value = Mode.EDIT
    }

    /**
     * A null or empty edited title ends the save with no feedback. When offline, a toast is shown
     * instead. With no real changes, the call just leaves edit mode.
     */
    fun onSaveFields() {
        if (hasUnsavedChanges()) {
            _editedTitle.value?.takeIf { it.isNotEmpty() } ?: return
            if (!NetworkAndInternetStateManager.networkAvailable) {
                _showToastLiveData.postValue(
                    ToastMessage.MessageResource(
                        R.string.network_unavailable_action
                    )
                )
                return
            }
            _uiState.value = _uiState.value.copy(showProgress = true)
            viewModelScope.launch {
                try {
                    saveUserChanges()
                    _uiState.value = _uiState.value.copy(finishedUpdatingWorkboxEvent = true)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to update workbox custom fields")
                    _showToastLiveData.postValue(
                        ToastMessage.MessageResource(
                            R.string.generic_error_retry
                        )
                    )
                }
                // Progress is cleared on both success and failure. A failure is logged, shows a
                // toast and sends no finished event.
                _uiState.value = _uiState.value.copy(showProgress = false)
            }
        } else {
            onConfirmEditCancel()
        }
    }

    /**
     * The title is written before the fields. The fields call sends the current value of every
     * listed field, not just the edited ones. The filter on id > 0 drops the title pseudo field.
     * If the LiveData has no value yet, an empty list is sent.
     */
    private suspend fun saveUserChanges() {
        if (hasUnsavedTitleChange()) {
            workboxRepository.setWorkboxTitle(workboxId, _editedTitle.value ?: "")
        }

        if (!hasUnsavedFieldsChanges()) {
            return
        }

        workboxRepository.updateCustomFields(workboxId,
            customFieldsLiveData.value?.filter { it.field.id > 0 }?.map { it.value } ?: emptyList())
    }

    /**
     * Asks the UI to confirm the discard only when something actually differs from the stored
     * workbox.
     */
    fun onCancelEdit() {
        if (hasUnsavedChanges()) {
            _uiState.value = _uiState.value.copy(showDiscardChangesDialog = true)
        } else {
            onConfirmEditCancel()
        }
    }

    private fun hasUnsavedChanges(): Boolean {
        return hasUnsavedTitleChange() || hasUnsavedFieldsChanges()
    }

    /**
     * An edit counts only if it differs from the stored value with the same id. If field 5 is
     * changed and then set back to its stored value, isValueSame returns true and no change is
     * reported.
     */
    private fun hasUnsavedFieldsChanges(): Boolean {
        val editedValues = _editedValues.value
        if (editedValues.isEmpty()) {
            return false
        }

        val values = workboxLiveData.value?.customFieldValues ?: emptyList()
        return editedValues.values.any { editedValue ->
            val value = values.find { editedValue.id == it.id }
            !editedValue.isValueSame(value)
        }
    }

    /**
     * When both the edited title and the stored title are null, they are equal, so there is no
     * title change.
     */
    private fun hasUnsavedTitleChange(): Boolean {
        return _editedTitle.value != workboxLiveData.value?.title
    }

    /**
     * Clears all edits and restores the stored title before returning to VIEW. Because of that,
     * the list shows stored values again.
     */
    fun onConfirmEditCancel() {
        _editedValues.value = hashMapOf()
        _editedTitle.value = workboxLiveData.value?.title
        _mode.value = Mode.VIEW
    }

    /**
     * The checks run in this order: network, then empty mandatory fields in the displayed list,
     * then a non-empty title. A failed mandatory check only sets the flag and does not start any
     * save.
     */
    fun onCloseWorkbox() {
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(
                ToastMessage.MessageResource(
                    R.string.network_unavailable_action
                )
            )
            return
        }

        customFieldsLiveData.value.orEmpty()
            .firstOrNull { it.value.isEmpty() && it.field.isMandatory }
            ?.run {
                mandatoryFieldsCheckFailed.value = true
                return
            }

        _editedTitle.value?.takeIf { it.isNotEmpty() } ?: return

        _uiState.value = _uiState.value.copy(showProgress = true)
        // Changes are saved before the close call. A failure in either step is logged and clears
        // progress, but unlike onSaveFields it shows no toast.
        viewModelScope.launch {
            try {
                saveUserChanges()
                workboxRepository.closeWorkbox(workboxId)
                _uiState.value = _uiState.value.copy(finishedUpdatingWorkboxEvent = true)
            } catch (e: Exception) {
                Timber.e(e, "Failed to update workbox custom fields and close workbox")
            }
            _uiState.value = _uiState.value.copy(showProgress = false)
        }
    }

    /**
     * Title edits are recognised by TITLE_FIELD_ID, and everything else is stored by field id.
     */
    override fun onValueChanged(value: BaseCustomFieldValue<*>) {
        if (value.id == TITLE_FIELD_ID) {
            Timber.d("On title value changed: $value")
            _editedTitle.value = value.value.toString()
        } else {
            Timber.d("On custom field value changed: $value")
            // A new map is built rather than changing the current one. A StateFlow skips values
            // equal to its current one, and a mutated map would still equal itself.
            _editedValues.value =
                hashMapOf<Int, BaseCustomFieldValue<*>>().apply {
                    putAll(_editedValues.value)
                    put(value.id, value)
                }
        }
    }

    /**
     * Posting null clears the message so that re-observing the LiveData does not show the toast
     * again.
     */
    fun onToastMessageConsumed() {
        _showToastLiveData.postValue(null)
    }

    fun onDiscardChangesDialogEventConsumed() {
        _uiState.value = _uiState.value.copy(showDiscardChangesDialog = false)
    }

    fun onFinishUpdatingWorkboxEventConsumed() {
        _uiState.value = _uiState.value.copy(finishedUpdatingWorkboxEvent = false)
    }

    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<WorkboxDetailsViewModel>

    companion object {
        // Id of the pseudo field that carries the workbox title in the field list
        private const val TITLE_FIELD_ID = -1
    }

    enum class Mode {
        VIEW, EDIT, CLOSE
    }

    /**
     * Each flag stays true until the fragment calls the matching consumed method.
     */
    data class UiState(
        val showProgress: Boolean = false,
        val showDiscardChangesDialog: Boolean = false,
        val finishedUpdatingWorkboxEvent: Boolean = false
    )
}
