/*
 * Registers one injected assisted-injection factory for each of eight workers, so that WorkManager
 * can build those workers with their dependencies supplied. When WorkManager asks for a worker,
 * createWorker compares the stored class name with each known worker's fully qualified name and
 * hands the context and parameters to the matching factory. An unknown name yields null, which
 * leaves construction to WorkManager's default fallback. The factory only builds workers; it never
 * schedules or runs them.
 */
package com.renvevex.lime.worker

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.renvevex.lime.workbox.worker.GetAllWorkboxesWorker
import com.renvevex.lime.workbox.worker.UpdateSingleWorkboxWorker
import com.renvevex.lime.workbox.worker.procedures.ForwardProcedureToWorkboxWorker
import com.renvevex.lime.workbox.worker.procedures.UpdateProcedureStateWorker
import com.renvevex.lime.workboxmessages.worker.DeleteWorkboxMessageWorker
import com.renvevex.lime.workboxmessages.worker.SendWorkboxMessageWorker
import com.renvevex.lime.workboxmessages.worker.UploadAWSS3Worker
import com.renvevex.lime.worker.workers.UpdateWorkspaceWorkboxesInfoWorker
import javax.inject.Inject

/**
 * Each constructor parameter is a generated factory that fills in the context and parameters,
 * while the rest of that worker's dependencies come from the dependency graph.
 */
class LimeWorkerFactory @Inject constructor(
    private val getAllWorkboxesFactory: GetAllWorkboxesWorker.Factory,
    private val sendWorkboxMessageFactory: SendWorkboxMessageWorker.Factory,
    private val uploadAWSS3WorkerFactory: UploadAWSS3Worker.Factory,
    private val forwardProcedureToWorkboxFactory: ForwardProcedureToWorkboxWorker.Factory,
    private val updateProcedureStateFactory: UpdateProcedureStateWorker.Factory,
    private val deleteWorkboxMessageFactory: DeleteWorkboxMessageWorker.Factory,
    private val updateSingleWorkboxWorkerFactory: UpdateSingleWorkboxWorker.Factory,
    private val updateWorkspaceWorkboxesInfoWorkerFactory: UpdateWorkspaceWorkboxesInfoWorker.Factory
) : WorkerFactory() {

    /**
     * WorkManager stores the worker class name it was given at enqueue time, so matching uses
     * fully qualified names. Renaming or moving a worker class means work that is already
     * persisted under the old name no longer reaches its branch here.
     */
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? =
        when (workerClassName) {
            GetAllWorkboxesWorker::class.java.name ->
                getAllWorkboxesFactory.create(
                    appContext, workerParameters
                )
            SendWorkboxMessageWorker::class.java.name ->
                sendWorkboxMessageFactory.create(
                    appContext, workerParameters
                )
            UploadAWSS3Worker::class.java.name ->
                uploadAWSS3WorkerFactory.create(
                    appContext, workerParameters
                )
            ForwardProcedureToWorkboxWorker::class.java.name ->
                forwardProcedureToWorkboxFactory.create(
                    appContext, workerParameters
                )
            UpdateProcedureStateWorker::class.java.name ->
                updateProcedureStateFactory.create(
                    appContext, workerParameters
                )
            DeleteWorkboxMessageWorker::class.java.name ->
                deleteWorkboxMessageFactory.create(
                    appContext, workerParameters
                )
            UpdateSingleWorkboxWorker::class.java.name ->
                updateSingleWorkboxWorkerFactory.create(
                    appContext, workerParameters
                )
            // Any new worker that needs injected dependencies must get both a constructor factory
            // and a branch here. Without them it falls through to the null case.
            UpdateWorkspaceWorkboxesInfoWorker::class.java.name ->
                updateWorkspaceWorkboxesInfoWorkerFactory.create(
                    appContext, workerParameters)
            else -> null
        }
}
