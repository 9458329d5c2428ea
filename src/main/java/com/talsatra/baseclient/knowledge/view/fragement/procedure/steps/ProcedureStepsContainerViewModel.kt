/*
 * Holds the step screen state for one procedure: the exposed LiveData loads the full procedure
 * from the database when first read, and a sticky bus subscription reloads it whenever an update
 * event for the same procedure id arrives. On each reload the current step index is remapped onto
 * the new step list before the new UiState, flagged as an update, is published.
 */
package com.talsatra.baseclient.knowledge.view.fragement.procedure.steps

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.talsatra.baseclient.R
import com.talsatra.baseclient.knowledge.model.job.GetProcedureJob
import com.talsatra.common.bus.FBEventBus
import com.talsatra.common.bus.events.knowledge.KnowledgeProcedureUpdatedEvent
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.utils.Log
import com.talsatra.common.utils.ResourcesManager
import com.talsatra.common.utils.Toaster

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProcedureStepsContainerViewModel(
    private val procedureId: Int,
    var stepIndex: Int
) : ViewModel() {

    private val _procedureEntityDB = MutableLiveData(UiState())
    /**
     * The first read starts the database load; until its callback runs, observers see the empty
     * UiState.
     */
    val procedureEntityDB: LiveData<UiState> by lazy {
        loadData()
        _procedureEntityDB
    }

    init {
        // A sticky subscriber gets the last sticky event as soon as it registers, so the stale
        // update is dropped first to avoid an immediate reload and update notice.
        FBEventBus.getBus().removeStickyEvent(KnowledgeProcedureUpdatedEvent::class.java)
        FBEventBus.getBus().register(this)
    }

    private fun loadData() {

        DataBaseManager.getInstance().knowledgeEntitiesDbManager
            .getFullProcedureEntityById(procedureId) { procedureEntityDB ->
                _procedureEntityDB.value = UiState(procedureEntityDB)
            }
    }

    override fun onCleared() {
        FBEventBus.getBus().unregister(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onKnowledgeProcedureUpdatedEvent(event: KnowledgeProcedureUpdatedEvent) {
        Log.d(ProcedureStepsContainerFragment.TAG, "onKnowledgeProcedureUpdatedEvent(): ${event.procedureId}")
        if (procedureId == event.procedureId) {
            DataBaseManager.getInstance().knowledgeEntitiesDbManager
                .getFullProcedureEntityById(procedureId) { procedureEntityDB ->
                    procedureEntityDB?.let {
                        // This must run before the new state is set, because it reads the previous
                        // step list from _procedureEntityDB to find which step was open.
                        updateCurrentStepIndex(procedureEntityDB)
                        _procedureEntityDB.value = UiState(procedureEntityDB, isUpdate = true)
                    }
                }
        }
    }

    /**
     * Keeps the same step open by finding the old list's step at stepIndex, by equality, in the
     * new list. Example: with old steps A, B, C and stepIndex 2, new steps A, C give 1, while new
     * steps A, B give -1, so the toast names step 3 and C and the index becomes 0. It makes no
     * change without previous state or with stepIndex out of range.
     */
    private fun updateCurrentStepIndex(result: KnowledgeProcedureEntityDB) {
        _procedureEntityDB.value?.procedureEntityDB?.let { resultsSet ->

            val predictedNewIndex =
                resultsSet.procedureSteps.getOrNull(stepIndex) ?: return@let

            val indexToSet = result.procedureSteps.indexOf(predictedNewIndex)
            stepIndex =
                if (indexToSet >= 0) {
                    Toaster.show(R.string.procedure_updated)
                    indexToSet
                } else {
                    Toaster.show(
                        ResourcesManager.getString(
                            R.string.procedure_updated_with_step_removal,
                            (stepIndex + 1), predictedNewIndex.name
                        )
                    )
                    0
                }
        }

    }

    fun syncData() {
        GetProcedureJob.scheduleJob(procedureId)
    }

    class Factory(
        private val procedureId: Int,
        private val stepIndex: Int
    ) : ViewModelProvider.NewInstanceFactory() {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ProcedureStepsContainerViewModel(procedureId, stepIndex) as T
        }
    }

    fun onPageSelected(position: Int) {
        stepIndex = position
    }

}
