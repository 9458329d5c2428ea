/*
 * Base view-model that watches one local workbox by id and enqueues a unique background update for
 * it on creation and again when cleared.
 */
package com.renvevex.lime.fragments.workbox.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workbox.worker.UpdateSingleWorkboxWorker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

abstract class BaseWorkboxViewModel(
    protected val workboxRepository: WorkboxRepository,
    protected val workManager: WorkManager,
    val workboxId: Int
) : ViewModel() {

    val workbox: Flow<Workbox?> = workboxRepository.queryLocalWorkboxById(workboxId)
    /**
     * True only while no local record exists and the client is authenticated.
     */
    val leaveScreenLiveData: LiveData<Boolean> = workbox.map {
        it == null && HLClient.authenticated()
    }.asLiveData()

    init {
        syncWorkbox()
    }

    private fun syncWorkbox() {
        // KEEP leaves queued or running work with the same unique name in place, so repeated calls
        // don't stack syncs.
        workManager.enqueueUniqueWork(
            UpdateSingleWorkboxWorker.getUniqueName(workboxId),
            ExistingWorkPolicy.KEEP,
            UpdateSingleWorkboxWorker.createRequest(workboxId)
        )
    }

    override fun onCleared() {
        syncWorkbox()
    }
}
