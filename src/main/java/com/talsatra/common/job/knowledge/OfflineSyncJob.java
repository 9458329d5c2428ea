/*
 * Keeps locally stored knowledge items in line with their offline flag, as a one-time background
 * job. The first pass takes the entities newly marked offline, queues them for download, and gives
 * every step of an offline procedure, and each item attached to a step, the SAVE_OFFLINE action.
 * The second pass deletes the offline copies of entities that have turned back online. Both passes
 * go through the shared DataBaseManager knowledge entities manager and the KnowledgeOfflineManager
 * singleton.
 */
package com.talsatra.common.job.knowledge;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.job.core.FBJob;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OfflineSyncJob extends FBJob {

    public static final String JOB_TAG = "knowledge_offline_sync";
    /**
     * The start window opens 5000 ms after scheduling. The end adds one minute, so the window
     * closes at 65000 ms.
     */
    private static final int JOB_START_IN_MS = (int) TimeUnit.SECONDS.toMillis(5L);
    private static final int JOB_END_IN_MS = JOB_START_IN_MS + (int) TimeUnit.MINUTES.toMillis(1L);

    private static final String TAG = "OfflineSyncJob";

    public static void scheduleJob() {
        Log.d(TAG, "scheduleJob() called");
        // The job may run on any network type under the single fixed tag.
        scheduleOneTimeJob(getJobTag(), null, JOB_START_IN_MS, JOB_END_IN_MS, JobRequest.NetworkType.ANY, true, true);
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        // The offline pass runs before the online pass. The job reports success whatever either
        // pass found.
        handleItemsThatTurnedOffline();
        handleItemsThatTurnedOnline();
        return true;
    }

    private void handleItemsThatTurnedOffline() {
        DataBaseManager.KnowledgeEntitiesManager dbMgr
                = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();
        List<KnowledgeBaseEntityDB> itemsThatTurnedOffline =
                dbMgr.getFullEntitiesSync(dbMgr.getBaseEntitiesThatTurnedOfflineSync());
        Log.d(TAG, "handleItemsThatTurnedOffline: " + itemsThatTurnedOffline.size() + " items");

        KnowledgeOfflineManager.getInstance().enqueueKnowledgeUriEntitiesForDownload(itemsThatTurnedOffline);

        for (KnowledgeBaseEntityDB knowledgeBaseEntity : itemsThatTurnedOffline) {
            // Only procedures spread the flag to their children. Other entity types are only
            // queued for download.
            if (knowledgeBaseEntity instanceof KnowledgeProcedureEntityDB) {
                Log.d(TAG, "Update child items with save offline for procedure id="
                        + knowledgeBaseEntity.getItemId());
                List<KnowledgeProcedureStepEntityDB> procedureSteps = dbMgr.getProcedureSteps(knowledgeBaseEntity.getItemId());

                // Collects each step id, followed by the ids of that step's attached items. For
                // example, two steps with one attached item each give four ids.
                List<Integer> allStepsIdsForProcedure = new ArrayList<>();
                for (KnowledgeProcedureStepEntityDB procedureStep : procedureSteps) {
                    allStepsIdsForProcedure.add(procedureStep.getItemId());
                    for (KnowledgeBaseEntityDB attachedEntity : procedureStep.getStepItems()) {
                        allStepsIdsForProcedure.add(attachedEntity.getItemId());
                    }
                }

                // A procedure with no steps is skipped, so no update is ever issued with an empty
                // id array.
                if (!allStepsIdsForProcedure.isEmpty()) {
                    dbMgr.updateKnowledgeBaseEntitiesWithActionSync(
                            JavaUtils.toIntArray(allStepsIdsForProcedure),
                            "SAVE_OFFLINE", true);
                }
            }
        }
    }

    private void handleItemsThatTurnedOnline() {
        List<KnowledgeBaseEntityDB> itemsThatTurnedOnline = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getBaseEntitiesThatTurnedOnlineSync();
        List<KnowledgeBaseEntityDB> fullEntities = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFullEntitiesSync(itemsThatTurnedOnline);
        // The size check is a shortcut. When every base entity has a full counterpart, the lists
        // are the same size and the merge is skipped.
        if (itemsThatTurnedOnline.size() > fullEntities.size()) {
            //some of the base entities have no full entity. Add those as well
            for (KnowledgeBaseEntityDB baseEntity : itemsThatTurnedOnline) {
                // contains compares with equals, so a base entity is added only when no equal
                // entity is already present. The resulting list can mix full and base entities.
                if (!fullEntities.contains(baseEntity)) {
                    fullEntities.add(baseEntity);
                }
            }
        }

        Log.d(TAG, "handleItemsThatTurnedOnline: " + fullEntities.size() + " items");
        // All collected entities are deleted in one synchronous call.
        KnowledgeOfflineManager.getInstance().deleteOfflineItemsSync(fullEntities, true, true);
    }

    public static String getJobTag() {
        return JOB_TAG;
    }

    @Override
    protected String getJobIdentifierTag(Job.Params extras) {
        return JOB_TAG;
    }
}
