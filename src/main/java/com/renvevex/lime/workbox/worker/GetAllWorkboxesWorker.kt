/*
 * Runs a WorkManager job that pages workboxes from the repository into local storage for the
 * client's current workspace. createRequest builds a one-off request that waits for a network
 * connection, and doWork runs the loop on the IO dispatcher. The loop saves pages until the cursor
 * runs out or, after an earlier completed sync, a page reaches an unchanged stored workbox; a
 * per-workspace flag records whether the last sync finished.
 */
package com.renvevex.lime.workbox.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workbox.util.WorkboxSettingsHolder
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class GetAllWorkboxesWorker @AssistedInject constructor(
  @Assisted private val appContext: Context,
  @Assisted private val workerParams: WorkerParameters,
  private val workboxRepository: WorkboxRepository,
  private val hlWorkboxClient: HLWorkboxClient,
  private val workboxSettingsHolder: WorkboxSettingsHolder,
) : CoroutineWorker(appContext, workerParams) {

  @AssistedFactory
  interface Factory {
    fun create(appContext: Context, params: WorkerParameters): GetAllWorkboxesWorker
  }

  companion object {
    const val WORK_NAME = "get_all_workboxes"
    private const val PAGE_SIZE = -1

    fun createRequest(): OneTimeWorkRequest {
      val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

      val request = OneTimeWorkRequest.Builder(GetAllWorkboxesWorker::class.java)
        .setConstraints(constraints)
        .build()

      return request
    }
  }

  override suspend fun doWork(): Result {
    return withContext(Dispatchers.IO) {
      syncAllWorkboxes()
    }
  }

  private suspend fun syncAllWorkboxes(): Result {
    var lastUpdateResult = false
    var workspaceId: Int? = null
    var cursor: String? = null
    var needsNextRequest = false
    Timber.d("Start syncing all workboxes")
    while (true) {
      val currentWorkspaceId = hlWorkboxClient.workspaceId
      // Runs on the first pass and whenever the client's workspace changes mid-sync; the cursor
      // resets so paging restarts for the new workspace.
      if (workspaceId == null || currentWorkspaceId != workspaceId) {
        cursor = null
        workspaceId = hlWorkboxClient.workspaceId
        lastUpdateResult = workboxSettingsHolder.getLastUpdateResult(workspaceId)
        // Cleared before paging and set true only at the end, so a failure return leaves it false
        // and the next run pages through everything.
        workboxSettingsHolder.setLastUpdateResult(workspaceId, false)
      }

      val result = try {
        workboxRepository.syncWorkboxesPage(PAGE_SIZE, cursor)
      } catch (e: Exception) {
        Timber.e(e)
        return Result.failure()
      }

      cursor = result.after

      val workboxes = result.items.filterIsInstance<Workbox>()

      val ids = workboxes.map { it.id }
      val oldestWorkbox = workboxRepository.getOldestSyncedWorkboxFromList(ids)
      // Finds the page's copy of the local workbox the repository picks for these ids; e.g. if it
      // picks id 9 with lastActiveAt T and the page's id 9 also has T, the page has reached
      // unchanged local data.
      val oldestWorkboxOfResult = oldestWorkbox?.let { localWb ->
        workboxes.firstOrNull { it.id == localWb.id }
      }
      val isLastRequestReachedLocalWorkbox =
        oldestWorkboxOfResult != null && oldestWorkbox != null
            && oldestWorkboxOfResult.lastActiveAt == oldestWorkbox.lastActiveAt

      // Saved before the stop decision so the final page is stored too.
      workboxRepository.saveWorkboxes(workboxes, workspaceId)

      // After a completed earlier sync, paging stops once a page reaches an unchanged local workbox
      needsNextRequest = if (lastUpdateResult) {
        !isLastRequestReachedLocalWorkbox && !cursor.isNullOrEmpty()
      } else {
        !cursor.isNullOrEmpty()
      }

      Timber.d("Synced page: next page request is needed: $needsNextRequest")

      if (!needsNextRequest) {
        if (workspaceId != null) {
          workboxSettingsHolder.setLastUpdateResult(workspaceId, true)
        }
        break
      }
    }

    Timber.d("Finished syncing all workboxes")
    return Result.success()
  }

}
