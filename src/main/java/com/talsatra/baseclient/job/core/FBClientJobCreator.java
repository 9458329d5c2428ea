/*
 * Turns a scheduled job's identifier into a new job instance for the android-job library. create
 * reduces the identifier to a tag with FBJob.getJobIdentifierTag and then switches over fixed tag
 * strings. Each match returns a new job object, so no state is shared between calls or runs. Some
 * tags share one class, such as the immediate and periodic delta fetches. A tag with no case gives
 * null, which tells the job manager that this creator has no job for it. A new job type needs a
 * case whose string matches, exactly, the tag it is scheduled under.
 */
package com.talsatra.baseclient.job.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.talsatra.baseclient.job.general.RefreshUserDataAndRestoreClientJob;
import com.talsatra.baseclient.job.knowledge.UpdateKnowledgeItemJob;
import com.talsatra.baseclient.knowledge.model.job.ChangeKnowledgeItemsOwnerJob;
import com.talsatra.baseclient.knowledge.model.job.DeleteKnowledgeEntitiesJob;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfContainersInFolderJob;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfContainersJob;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfFolderJob;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfRootFolderJob;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfSnippetJob;
import com.talsatra.baseclient.knowledge.model.job.GetAllFavouritedEntitiesJob;
import com.talsatra.baseclient.knowledge.model.job.GetAllFoldersOfFolderJob;
import com.talsatra.baseclient.knowledge.model.job.GetAllFoldersOfRootFolderJob;
import com.talsatra.baseclient.knowledge.model.job.GetLinkedKnowledgeItemsJob;
import com.talsatra.baseclient.knowledge.model.job.GetProcedureJob;
import com.talsatra.baseclient.knowledge.model.job.PostActionJob;
import com.talsatra.baseclient.knowledge.model.job.PostBatchActionJob;
import com.talsatra.baseclient.knowledge.model.job.SearchForEntitiesJob;
import com.talsatra.baseclient.knowledge.model.job.SyncParentFolderAndScheduleContainersJob;
import com.talsatra.baseclient.knowledge.model.job.UploadKnowledgeItemJob;
import com.talsatra.common.job.core.FBJob;
import com.talsatra.common.job.general.PostUserOfflineSettingsJob;
import com.talsatra.common.job.knowledge.GetAllAssetsJob;
import com.talsatra.common.job.knowledge.GetAllEntitiesJob;
import com.talsatra.common.job.knowledge.GetKnowledgeItemSizeJob;
import com.talsatra.common.job.knowledge.OfflineSyncJob;
import com.talsatra.common.job.knowledge.UploadAssetEntityJob;
import com.talsatra.common.job.logic.ClearTicketTaskActionsMediaJob;
import com.talsatra.common.job.logic.ForwardProcedureToTicketRequestJob;
import com.talsatra.common.job.logic.PostProcedureActionRequestJob;
import com.talsatra.common.job.logic.SyncTicketTaskWithS3Job;
import com.talsatra.common.job.logic.UploadTicketTaskActionMediaToS3Job;
import com.talsatra.common.job.logic.UploadTicketTaskValuesToS3Job;

/**
 * Holds no fields, so one instance can serve every create call.
 */
public class FBClientJobCreator implements JobCreator {

    /**
     * Create Jobs, based on uniqueJobId/Tag.
     *
     * @param uniqueJobId - unique job identifier Tag.
     * @return - job or null if not found.
     */
    @Nullable
    @Override
    public Job create(@NonNull String uniqueJobId) {
        // Cases match the tag the helper returns, not the raw identifier passed in.
        String jobTag = FBJob.getJobIdentifierTag(uniqueJobId);
        // A string switch compares with equals, so case, spelling and underscores must match the
        // scheduled tag exactly.
        switch (jobTag) {

            //region KnowledgeServer Jobs
            case "knowledge_offline_sync":
                return new OfflineSyncJob();
            // Immediate and periodic scheduling of the entity delta fetch both run
            // GetAllEntitiesJob; the class alone does not tell them apart.
            case "immediate_get_all_entities_deltas":
            case "periodic_get_all_entities_deltas":
                return new GetAllEntitiesJob();
            // The asset delta fetch works the same way, with one class for both its immediate and
            // periodic tags.
            case "immediate_get_all_assets_deltas":
            case "periodic_get_all_assets_deltas":
                return new GetAllAssetsJob();
            case "get_all_entities_of_root_folder":
                return new GetAllEntitiesOfRootFolderJob();
            case "get_all_folders_of_root_folder":
                return new GetAllFoldersOfRootFolderJob();
            case "get_all_entities_of_folder":
                return new GetAllEntitiesOfFolderJob();
            case "get_all_folders_of_folder":
                return new GetAllFoldersOfFolderJob();
            case "get_all_entities_of_containers_in_folder":
                return new GetAllEntitiesOfContainersInFolderJob();
            case "search_for_entities_deltas":
                return new SearchForEntitiesJob();
            case "get_all_favourited_entities":
                return new GetAllFavouritedEntitiesJob();
            case "get_all_entities_of_snippet":
                return new GetAllEntitiesOfSnippetJob();
            case "get_all_entities_of_containers":
                return new GetAllEntitiesOfContainersJob();
            case "get_procedure":
                return new GetProcedureJob();
            case "knowledge_post_action":
                return new PostActionJob();
            // The region markers only group cases for reading; the ticket procedure jobs here
            // match the same way as any other case.
            case "post_procedure_action_job":
                return new PostProcedureActionRequestJob();
            case "forward_procedure_to_ticket_action_job":
                return new ForwardProcedureToTicketRequestJob();
            case "knowledge_post_batch_action":
                return new PostBatchActionJob();
            case "clear_ticket_task_actions_media_job":
                return new ClearTicketTaskActionsMediaJob();
            // Media upload and the clearing of ticket task action media are separate tags and
            // separate job classes.
            case "upload_ticket_task_action_media":
                return new UploadTicketTaskActionMediaToS3Job();
            case "get_knowledge_item_size_job":
                return new GetKnowledgeItemSizeJob();
            case "update_knowledge_item_job":
                return new UpdateKnowledgeItemJob();
            case "knowledge_delete_items":
                return new DeleteKnowledgeEntitiesJob();
            case "knowledge_item_change_owner":
                return new ChangeKnowledgeItemsOwnerJob();
            case "post_user_offline_settings_job":
                return new PostUserOfflineSettingsJob();
            case "get_linked_knowledge_items":
                return new GetLinkedKnowledgeItemsJob();
            case "sync_parent_folder_for_containers_entities":
                return new SyncParentFolderAndScheduleContainersJob();
            case "knowledge_item_upload":
                return new UploadKnowledgeItemJob();
            case "upload_asset_entity_job":
                return new UploadAssetEntityJob();
            //endregion KnowledgeServer Jobs

            //region TicketServer Jobs
            case "sync_ticket_task_job":
                // Ticket server tags come from the same tag helper and follow the same exact-match
                // rule as the knowledge jobs.
                return new SyncTicketTaskWithS3Job();
            case "upload_ticket_task_values":
                return new UploadTicketTaskValuesToS3Job();
            //endregion TicketServer Jobs

            //region Job
            case "refresh_user_data_and_restore_client":
                // This is the only tag in the general job region.
                return new RefreshUserDataAndRestoreClientJob();
            //endregion Job
        }
        // Reached only when no case matched, because every case returns.
        return null;
    }
}
