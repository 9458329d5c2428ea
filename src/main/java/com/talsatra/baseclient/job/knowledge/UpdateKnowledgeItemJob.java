/*
 * Pushes a locally edited knowledge item to the server and then reconciles the local database with
 * the server's answer. scheduleJob stores the item id and the caller's previous name, description
 * and fields in the job extras. onHandleJob reloads the item from the database, expands it with
 * its custom fields unless it is a folder or scene, and sends the edit synchronously. On success
 * it copies any server-side changes to the name, description or sharing options into the database.
 * On failure it writes the stored previous values back, and it shows a toast in both cases.
 */
package com.talsatra.baseclient.job.knowledge;

import android.text.TextUtils;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.baseclient.R;
import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeCustomFieldsEntityDB;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.job.core.FBNetworkJob;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ParseUtils;
import com.talsatra.common.utils.Toaster;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class UpdateKnowledgeItemJob extends FBNetworkJob {
    public static final String JOB_TAG = "update_knowledge_item_job";
    private static final String TAG = "UpdateKnowledgeItemJob";

    private static final String PARAM_EXTRA_KEY_KNOWLEDGE_OLD_NAME = "knowledge_old_name";
    private static final String PARAM_EXTRA_KEY_KNOWLEDGE_OLD_DESCRIPTION = "knowledge_old_description";
    private static final String PARAM_EXTRA_KEY_KNOWLEDGE_ITEM_ID = "knowledge_item_id";
    private static final String PARAM_EXTRA_KEY_KNOWLEDGE_OLD_FIELDS = "knowledge_old_fields";

    public static void scheduleJob(int itemId,
                                   String oldName,
                                   String oldDescription,
                                   List<BaseField> oldFields) {
        Log.d(TAG, "scheduleJob()");

        // The old name, description and fields are kept in the extras so a failed server edit can
        // be rolled back locally.
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString(PARAM_EXTRA_KEY_KNOWLEDGE_OLD_NAME, oldName);
        extras.putString(PARAM_EXTRA_KEY_KNOWLEDGE_OLD_DESCRIPTION, oldDescription);
        extras.putInt(PARAM_EXTRA_KEY_KNOWLEDGE_ITEM_ID, itemId);
        // The bundle holds only primitives and strings, so the field list is stored as JSON and
        // parsed back into List<BaseField> in onHandleJob.
        extras.putString(PARAM_EXTRA_KEY_KNOWLEDGE_OLD_FIELDS, ParseUtils.getParser().toJson(oldFields));

        // The tag includes the item id, so each item gets its own tag; for item 42 it is
        // "update_knowledge_item_job#42".
        scheduleOneTimeJobNow(getJobTag(itemId),
                extras,
                JobRequest.NetworkType.CONNECTED);
    }

    @Override
    protected boolean onHandleJob(Job.Params params) {
        if (!super.onHandleJob(params)) {
            return false;
        }

        try {
            Log.d(TAG, "onHandleJob");
            PersistableBundleCompat extras = params.getExtras();
            // Missing keys yield null for the strings and 0 for the id.
            String oldName = extras.getString(PARAM_EXTRA_KEY_KNOWLEDGE_OLD_NAME, null);
            String oldDescription = extras.getString(PARAM_EXTRA_KEY_KNOWLEDGE_OLD_DESCRIPTION, null);
            int knowledgeItemId = extras.getInt(PARAM_EXTRA_KEY_KNOWLEDGE_ITEM_ID, 0);
            String oldFieldsStr = extras.getString(PARAM_EXTRA_KEY_KNOWLEDGE_OLD_FIELDS, null);
            List<BaseField> oldFields = null;
            // An absent or empty fields string leaves oldFields null, so the failure path then
            // does not restore any fields.
            if (!TextUtils.isEmpty(oldFieldsStr)) {
                // The anonymous TypeToken subclass keeps the generic List<BaseField> type, which
                // type erasure would otherwise lose, so Gson can build the correct list.
                Type listType = new TypeToken<List<BaseField>>() {
                }.getType();
                oldFields = ParseUtils.getBaseFieldsParser().fromJson(oldFieldsStr, listType);
            }

            // 0 is the default value when no id was stored, and in that case the job ends as
            // handled without doing any work.
            if (knowledgeItemId == 0) {
                return true;
            }
            KnowledgeBaseEntityDB knowledgeItemToUpdate = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getBaseEntityByIdSync(knowledgeItemId);
            // If the item is no longer in the local database, there is nothing to send, and the
            // job ends as handled.
            if (knowledgeItemToUpdate == null) {
                return true;
            }
            // SPATIAL_SCENE items are read again through getAssetSceneById instead of the generic
            // lookup.
            if (knowledgeItemToUpdate.getType().equals("SPATIAL_SCENE")) {
                knowledgeItemToUpdate = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getAssetSceneById(knowledgeItemId);
                if (knowledgeItemToUpdate == null) {
                    return true;
                }
            }
            if (!knowledgeItemToUpdate.getType().equals("FOLDER") &&
                    !knowledgeItemToUpdate.getType().equals("SPATIAL_SCENE")) {
                // Items other than folders and scenes are expanded into full entities with their
                // custom fields. The first entity returned replaces the item that is sent.
                List<KnowledgeBaseEntityDB> knowledgeEntities = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFullEntitiesSync(Collections.singletonList(knowledgeItemToUpdate));
                DataBaseManager.getInstance().populateKnowledgeItemsWithCustomFields(knowledgeEntities);
                if (CollectionUtils.isEmpty(knowledgeEntities)) {
                    return true;
                }
                knowledgeItemToUpdate = knowledgeEntities.get(0);
            }

            // A null response or a null result counts as a failed edit and takes the rollback
            // branch.
            ServerResponse resp = RequestManager.getInstance().getKnowledgeRequestManager().editKnowledgeItemSync(knowledgeItemToUpdate);
            if (resp != null && resp.getResult() != null) {

                KnowledgeBaseEntity knowledgeItemUpdated = (KnowledgeBaseEntity) resp.getResult();
                // Each value is written locally only when the server's copy differs from what was
                // sent. TextUtils.equals treats two nulls as equal.
                if (!(TextUtils.equals(knowledgeItemToUpdate.getName(), knowledgeItemUpdated.getName()))) {
                    DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityWithNameSync(knowledgeItemId, knowledgeItemUpdated.getName());
                }
                if (!(TextUtils.equals(knowledgeItemToUpdate.getDescription(), knowledgeItemUpdated.getDescription()))) {
                    DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityWithDescriptionSync(knowledgeItemId, knowledgeItemUpdated.getDescription());
                }
                // If any of the four sharing values differ, all four are copied onto the local
                // entity and saved together in a single update.
                if (!(isSharingOptionsEquals(knowledgeItemToUpdate, knowledgeItemUpdated))) {
                    knowledgeItemToUpdate.setEditingMode(knowledgeItemUpdated.getEditingMode());
                    knowledgeItemToUpdate.setSharingMode(knowledgeItemUpdated.getSharingMode());
                    knowledgeItemToUpdate.setOrganizationsShared(knowledgeItemUpdated.getOrganizationsShared());
                    knowledgeItemToUpdate.setGroupsShared(knowledgeItemUpdated.getGroupsShared());
                    DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateSharingOptions(knowledgeItemToUpdate);
                }

                Log.d(TAG, "network updated of item = [" + knowledgeItemId + "] was executed successfully");
                Toaster.showShort(R.string.knowledge_updated_successfully);
            } else {
                Log.d(TAG, "network updated of item = [" + knowledgeItemId + "] was failed");
                // The name is restored only when a previous name was stored and it differs from
                // the current one. The description below follows the same rule.
                if (oldName != null && !oldName.equals(knowledgeItemToUpdate.getName())) {
                    DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityWithNameSync(knowledgeItemId, oldName);
                }
                // The previous fields are set on the entity and their values are inserted into the
                // database again.
                if (oldFields != null) {
                    ((KnowledgeCustomFieldsEntityDB) knowledgeItemToUpdate).setFields(oldFields);
                    DataBaseManager.getInstance().insertKnowledgeFieldValuesSync(Collections.singletonList((KnowledgeCustomFieldsEntityDB) knowledgeItemToUpdate));
                }
                if (oldDescription != null && !oldDescription.equals(knowledgeItemToUpdate.getDescription())) {
                    DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityWithDescriptionSync(knowledgeItemId, oldDescription);
                }
                Toaster.showShort(R.string.knowledge_item_update_failed);
            }

        } catch (Exception e) {
            // The error is recorded, and the method returns true only for
            // UnsupportedOperationException and false for every other exception.
            Log.e(TAG, "Job failed:", e);
            setError(e);
            return e instanceof UnsupportedOperationException;
        }

        return true;
    }

    /**
     * Compares editing mode, sharing mode, shared organizations and shared groups. All four must
     * match for the method to return true.
     */
    private boolean isSharingOptionsEquals(KnowledgeBaseEntityDB itemToUpdate, KnowledgeBaseEntity itemUpdated) {
        return TextUtils.equals(itemUpdated.getEditingMode(), itemToUpdate.getEditingMode())
                && TextUtils.equals(itemUpdated.getSharingMode(), itemToUpdate.getSharingMode())
                && JavaUtils.equalLists(itemUpdated.getOrganizationsShared(), itemToUpdate.getOrganizationsShared())
                && JavaUtils.equalLists(itemUpdated.getGroupsShared(), itemToUpdate.getGroupsShared());
    }

    /**
     * Returns the bare JOB_TAG without the item id that getJobTag adds.
     */
    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    /**
     * Joins the tag and id with "#", so id 7 gives "update_knowledge_item_job#7".
     */
    public static String getJobTag(int id) {
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(id)});
    }

}
