package com.talsatra.common.persistence;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import androidx.core.util.Pair;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeItemInterface;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeArSceneNodeTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetArSceneTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAudioTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeDocumentTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeFolderTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeImageTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureActionsTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureStepsTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProceduresTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeVideoTable;
import com.talsatra.common.persistence.knowledge.tables.entities.FolderDeltasProjectionEntity;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityDbMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityMapper;
import com.talsatra.common.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DataBaseManager extends AbsDataBaseManager {

    private static final String LOG_TAG;

    /**
     * Inner, non-static helper that reads and deletes knowledge rows through the enclosing
     * manager's content resolver and query-string builders.
     */
    public class KnowledgeEntitiesManager {
        /**
         * Set once when the manager is built, from initKnowledgeBaseEntityMapper();
         * updateKnowledgeBaseEntitiesSync takes its ContentValues from it.
         */
        protected KnowledgeEntityMapper mKnowledgeBaseEntityMapper = initKnowledgeBaseEntityMapper();
        private final KnowledgeEntityDbMapper mKnowledgeEntityDbMapper = new KnowledgeEntityDbMapper();

        /**
         * delete entity from DB synchronous
         *
         * @param tableInt        int db identifier of the table
         * @param uri             distinct uri identifier: see {@link TalsatraUriMatcher}
         * @param selection       the definer of the where clouser
         * @param tableClassName: table name (for debug)
         * @return the number of deleted rows and a log message describing the deletion
         */
        protected Pair<Integer, String> deleteEntitySync(int tableInt, Uri uri, String selection,
                                                         String tableClassName) {
            long timeInMillis = SystemClock.elapsedRealtime();
            // No selection arguments are passed, so the selection must already hold its values
            // inline rather than "?" placeholders.
            int rowsDeleted = BaseTalsaTraApplication.getContext().getContentResolver().delete(uri, selection, null);
            String responseLog = rowsDeleted + " rows was deleted from " + tableClassName;
            return new Pair<>(rowsDeleted, responseLog);
        }

        private Pair<Integer, String> deleteKnowledgeVideoSync(List<String> videoIds) {
            // An empty id list returns (0, message) without calling the content resolver. The same
            // guard is in every per-table delete helper below.
            if (!videoIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeVideoTable.COLUMN_ITEM_ID, videoIds);
                return deleteEntitySync(22, TalsatraUriMatcher.URI_KNOWLEDGE_VIDEO_TABLE, selection, "KnowledgeVideoTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeVideoTable");
        }

        private Pair<Integer, String> deleteKnowledgeAudioSync(List<String> audioIds) {
            if (!audioIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeAudioTable.COLUMN_ITEM_ID, audioIds);
                return deleteEntitySync(14, TalsatraUriMatcher.URI_KNOWLEDGE_AUDIO_TABLE, selection, "KnowledgeAudioTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeAudioTable");
        }

        private Pair<Integer, String> deleteProcedureActionsSync(List<String> procedureActionIds) {
            if (!procedureActionIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeProcedureActionsTable.COLUMN_ITEM_ID, procedureActionIds);
                return deleteEntitySync(27, TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_ACTIONS_TABLE, selection,
                        "KnowledgeProcedureActionsTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeProcedureActionsTable");
        }

        private Pair<Integer, String> deleteProcedureStepsSync(List<String> procedureStepIds) {
            if (!procedureStepIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeProcedureStepsTable.COLUMN_ITEM_ID, procedureStepIds);
                return deleteEntitySync(26, TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_STEPS_TABLE, selection,
                        "KnowledgeProcedureStepsTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeProcedureStepsTable");
        }

        private Pair<Integer, String> deleteProceduresSync(List<String> procedureIds) {
            if (!procedureIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeProceduresTable.COLUMN_ITEM_ID, procedureIds);
                return deleteEntitySync(28, TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE, selection,
                        "KnowledgeProceduresTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeProceduresTable");
        }

        private Pair<Integer, String> deleteKnowledgeDocumentSync(List<String> documentIds) {
            if (!documentIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeDocumentTable.COLUMN_ITEM_ID, documentIds);
                return deleteEntitySync(16, TalsatraUriMatcher.URI_KNOWLEDGE_DOCUMENT_TABLE, selection,
                        "KnowledgeDocumentTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeDocumentTable");
        }

        protected Pair<Integer, String> deleteKnowledgeAssetsSync(List<String> assetIds) {
            if (!assetIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeAssetTable.COLUMN_ITEM_ID, assetIds);
                return deleteEntitySync(31, TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE, selection, "KnowledgeAssetTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeAssetTable");
        }

        protected Pair<Integer, String> deleteKnowledgeAssetScenesSync(List<String> assetSceneIds) {
            if (!assetSceneIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeAssetArSceneTable.Companion.getCOLUMN_ITEM_ID(), assetSceneIds);
                return deleteEntitySync(33, TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_SCENE_TABLE, selection,
                        "KnowledgeAssetSceneTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeAssetSceneTable");
        }

        protected Pair<Integer, String> deleteKnowledgeAssetNodesSync(List<String> assetNodeIds) {
            if (!assetNodeIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeArSceneNodeTable.Companion.getCOLUMN_ITEM_ID(), assetNodeIds);
                return deleteEntitySync(35, TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_NODE_TABLE, selection,
                        "KnowledgeAssetNodeTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeAssetNodeTable");
        }

        private Pair<Integer, String> deleteKnowledgeImageSync(List<String> imageIds) {
            if (!imageIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeImageTable.COLUMN_ITEM_ID, imageIds);
                return deleteEntitySync(18, TalsatraUriMatcher.URI_KNOWLEDGE_IMAGE_TABLE, selection, "KnowledgeImageTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeImageTable");
        }

        public List<KnowledgeBaseEntityDB> getBaseEntitiesByIdsAvailableOffline(List<String> itemIds) {
            String[] selections = new String[2];
            selections[0] = createColumnQueryStringForMultiValuesWithoutSeparator(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, itemIds);
            selections[1] = createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_IS_SAVE_OFFLINE);
            // The id part comes from the builder that is also used with null arguments, so it
            // carries its values inline. The single "1" therefore binds to the placeholder of the
            // offline-flag column, and only rows flagged as saved offline come back.
            String selection = createSelectionQueryString(Arrays.asList(selections), "AND");
            return createBaseEntitiesFromCursorAndCloseIt(mContentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    null, selection, new String[]{"1"}, null));
        }

        /**
         * Returns only the download-status projection for the given ids. A null cursor gives an
         * immutable empty list. A failure part-way through is logged and the rows read so far are
         * returned. The cursor is closed in every case.
         */
        public List<KnowledgeBaseEntityDB> getEntitiesForOfflineStatus(List<String> folderIdsForOfflineCalculation) {
            ArrayList<KnowledgeBaseEntityDB> result = new ArrayList<>();
            Cursor cursor = null;
            try {

                cursor = mContentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                        mKnowledgeEntityDbMapper.getDownloadStatusProjection(),
                        createColumnQueryStringForMultiValuesWithoutSeparator(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, folderIdsForOfflineCalculation),
                        null, null);
                if (cursor == null) {
                    return Collections.emptyList();
                }
                if (cursor.moveToFirst()) {

                    do {
                        KnowledgeBaseEntityDB entityForOfflineStatus = mKnowledgeEntityDbMapper.createDownloadStatusEntity(cursor);
                        result.add(entityForOfflineStatus);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "DataBaseManager.getEntitiesForOfflineStatus() failed!", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * Returns null when the provider gives no cursor, when no row matches, or when the query
         * fails. A failure is logged, not thrown.
         */
        public KnowledgeBaseEntityDB getEntityForOfflineStatus(int itemId) {
            KnowledgeBaseEntityDB entityForOfflineStatus = null;
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                        mKnowledgeEntityDbMapper.getDownloadStatusProjection(),
                        createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_ITEM_ID),
                        new String[]{String.valueOf(itemId)}, "LIMIT 1");
                if (cursor == null) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    entityForOfflineStatus = mKnowledgeEntityDbMapper.createDownloadStatusEntity(cursor);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "DataBaseManager.getEntityForOfflineStatus() failed!", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return entityForOfflineStatus;
        }

        public <T extends KnowledgeItemInterface> Pair<Integer, String> deleteKnowledgeEntitiesSync(List<T> knowledgeEntitiesItems) {
            // Same as the two-argument form, with procedure data always deleted.
            return deleteKnowledgeEntitiesSync(knowledgeEntitiesItems, true);
        }

        public <T extends KnowledgeItemInterface> Pair<Integer, String> deleteKnowledgeEntitiesSync(List<T> knowledgeEntitiesItems, boolean deleteProcedureData) {

            List<String> folderToDeleteIds = new ArrayList<>();
            List<String> knowledgeBaseEntityToDeleteIds = new ArrayList<>();
            List<String> snippetToDeleteIds = new ArrayList<>();
            List<String> videoToDeleteIds = new ArrayList<>();
            List<String> documentToDeleteIds = new ArrayList<>();
            List<String> audioToDeleteIds = new ArrayList<>();
            List<String> imageToDeleteIds = new ArrayList<>();
            List<String> procedureActionsToDeleteIds = new ArrayList<>();
            List<String> procedureStepsToDeleteIds = new ArrayList<>();
            List<String> procedureToDeleteIds = new ArrayList<>();
            List<String> assetsToDeleteIds = new ArrayList<>();
            List<String> assetScenesToDeleteIds = new ArrayList<>();
            List<String> assetNodesToDeleteIds = new ArrayList<>();
            List<Integer> knowledgeEntityCustomFieldItemsToDeleteIds = new ArrayList<>();

            long timeInMillis = SystemClock.elapsedRealtime();
            StringBuilder response = new StringBuilder();

            for (KnowledgeItemInterface knowledgeEntityItem : knowledgeEntitiesItems) {
                // A null id still works here, because String.valueOf turns it into "null".
                Integer knowledgeEntityItemId = knowledgeEntityItem.getKnowledgeEntityItemId();
                String knowledgeEntityItemStingId = String.valueOf(knowledgeEntityItemId);
                // Every item is removed from the base-entity table, whatever its type. Types not
                // handled in the switch below lose only that row.
                knowledgeBaseEntityToDeleteIds.add(knowledgeEntityItemStingId);

                if (knowledgeEntityItem instanceof CustomFieldsHolder) {
                    knowledgeEntityCustomFieldItemsToDeleteIds.add(knowledgeEntityItemId);
                }

                // A switch on a null String throws NullPointerException, so every item must report
                // a non-null type.
                switch (knowledgeEntityItem.getKnowledgeEntityType()) {
                    case "FOLDER":
                        folderToDeleteIds.add(knowledgeEntityItemStingId);
                        break;
                    case "SNIPPET":
                        snippetToDeleteIds.add(knowledgeEntityItemStingId);
                        break;
                    case "VIDEO":
                        videoToDeleteIds.add(knowledgeEntityItemStingId);
                        break;
                    case "DOCUMENT":
                        documentToDeleteIds.add(knowledgeEntityItemStingId);
                        break;
                    case "AUDIO":
                        audioToDeleteIds.add(knowledgeEntityItemStingId);
                        break;
                    case "IMAGE":
                        imageToDeleteIds.add(knowledgeEntityItemStingId);
                        break;
                    case "PROCEDURE_ACTION":
                        procedureActionsToDeleteIds.add(knowledgeEntityItemStingId);
                        break;
                    case "PROCEDURE_STEP":
                        procedureStepsToDeleteIds.add(knowledgeEntityItemStingId);
                        break;
                    case "PROCEDURE":
                        procedureToDeleteIds.add(knowledgeEntityItemStingId);
                        if (deleteProcedureData) {
                            // With the flag set, procedure data is removed right away, inside the
                            // loop, before any of the table deletes below run.
                            deleteProcedureData(knowledgeEntityItem.getKnowledgeEntityItemId());
                        }
                        break;
                    case "ASSET":
                        assetsToDeleteIds.add(knowledgeEntityItemStingId);
                        break;
                    case "SPATIAL_NODE":
                        assetNodesToDeleteIds.add(knowledgeEntityItemStingId);
                        break;
                    case "SPATIAL_SCENE":
                        assetScenesToDeleteIds.add(knowledgeEntityItemStingId);
                        break;
                }
            }


            // Custom fields are removed for every item that implements CustomFieldsHolder, not
            // only for certain types.
            for (int id_for_delete : knowledgeEntityCustomFieldItemsToDeleteIds) {
                deleteKnowledgeFieldsAsync(id_for_delete);
            }
            // The base-entity rows go first, then each type table. An exception from any delete
            // stops the sequence, and the later tables keep their rows.
            deleteKnowledgeBaseEntityByIdSync(knowledgeBaseEntityToDeleteIds);
            deleteKnowledgeFolderSync(folderToDeleteIds);
            deleteKnowledgeVideoSync(videoToDeleteIds);
            deleteKnowledgeAudioSync(audioToDeleteIds);
            deleteKnowledgeDocumentSync(documentToDeleteIds);
            deleteKnowledgeImageSync(imageToDeleteIds);
            deleteKnowledgeSnippetSync(snippetToDeleteIds);
            deleteProcedureActionsSync(procedureActionsToDeleteIds);
            deleteProcedureStepsSync(procedureStepsToDeleteIds);
            deleteProceduresSync(procedureToDeleteIds);
            deleteKnowledgeAssetsSync(assetsToDeleteIds);
            deleteKnowledgeAssetScenesSync(assetScenesToDeleteIds);
            deleteKnowledgeAssetNodesSync(assetNodesToDeleteIds);

            // The counts and messages from the per-table deletes are not used. This always returns
            // 0 and an empty message.
            return new Pair<>(0, response.toString());
        }

        /**
         * Reads the id and both delta times for every stored folder. Returns null if the query
         * fails or gives no cursor, and an empty list if the table has no rows, so callers can
         * tell the two apart.
         */
        private List<FolderDeltasProjectionEntity> getFoldersDeltasProjectionEntities() {
            ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();

            Cursor cursor = null;

            try {
                String[] FOLDER_DELTAS_PROJECTION = {
                        KnowledgeFolderTable.COLUMN_ITEM_ID.COLUMN_NAME,
                        KnowledgeFolderTable.COLUMN_DELTA_TIME.COLUMN_NAME,
                        KnowledgeFolderTable.COLUMN_DELTA_TIME_FOR_CONTAINERS.COLUMN_NAME
                };
                cursor = contentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE, FOLDER_DELTAS_PROJECTION, null, null, null);
                // forces the query to run inside the try block
                if (cursor != null) {
                    cursor.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
                cursor = null;
            }

            if (cursor == null) {
                return null;
            }

            List<FolderDeltasProjectionEntity> folderDeltasProjectionEntities = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {

                    // Column indexes are looked up again for each row. The three columns come from
                    // the projection above, so the lookups match it.
                    int deltaFolderId = cursor.getInt(cursor.getColumnIndex(KnowledgeFolderTable.COLUMN_ITEM_ID.COLUMN_NAME));
                    long deltaTime = cursor.getLong(cursor.getColumnIndex(KnowledgeFolderTable.COLUMN_DELTA_TIME.COLUMN_NAME));
                    long deltaTimeForContainers = cursor.getLong(cursor.getColumnIndex(KnowledgeFolderTable.COLUMN_DELTA_TIME_FOR_CONTAINERS.COLUMN_NAME));
                    folderDeltasProjectionEntities.add(new FolderDeltasProjectionEntity(deltaFolderId, deltaTime, deltaTimeForContainers));

                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }


            return folderDeltasProjectionEntities;
        }

        /**
         * Builds one update per entity, matched by item id, and sends them all in a single
         * applyBatch call. An empty list gives an empty batch, so nothing is updated and nothing
         * is logged as failed.
         */
        public <T extends KnowledgeBaseEntity> void updateKnowledgeBaseEntitiesSync(List<T> entities) {

            ArrayList<ContentProviderOperation> list = new ArrayList<>(entities.size());
            for (KnowledgeBaseEntity entiry : entities) {
                list.add(ContentProviderOperation.newUpdate(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE)
                        .withSelection(createColumnQueryString(KnowledgeFolderTable.COLUMN_ITEM_ID), new String[]{String.valueOf(entiry.getId())})
                        .withValues(mKnowledgeBaseEntityMapper.getContentValues(entiry))
                        .build());
            }

            ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();
            try {
                ContentProviderResult[] results = contentResolver.applyBatch(TalsatraUriMatcher.CONTENT_AUTHORITY, list);
                ArrayList<Integer> failedIndexes = new ArrayList<>();
                int successeesCount = 0;
                int failCounts = 0;
                for (int i = 0; i < results.length; i++) {
                    ContentProviderResult result = results[i];
                    // A count of 0 means the selection matched no row, so the entity had no stored
                    // row to update. This counts as a failure but does not stop the other updates.
                    if (result.count == 0) {
                        failCounts++;
                        // Only the first 10 failed positions are kept for logging. failCounts
                        // still counts every failure.
                        if (failedIndexes.size() < 10) {
                            failedIndexes.add(i);
                        }
                    } else {
                        successeesCount++;
                    }
                }
                Log.d(LOG_TAG, "updateKnowledgeBaseEntitiesSync number of item update " + successeesCount);
                if (failCounts > 0) {
                    Log.e(LOG_TAG, "updateKnowledgeBaseEntitiesSync number of items fail to update " + failCounts);
                    for (Integer index : failedIndexes) {
                        // The selection arguments hold no back references, so they come back
                        // unchanged. Element 0 is the entity id that was put in when the operation
                        // was built.
                        String[] itemIds = list.get(index).resolveSelectionArgsBackReferences(new ContentProviderResult[1], 1);
                        String failedToUpdateItem = itemIds[0];
                        Log.e(LOG_TAG, "fail to perform update item with id: " + failedToUpdateItem);
                    }
                }

            } catch (Exception e) {
                // Errors from applyBatch are logged and swallowed. The caller gets no signal, and
                // nothing is retried.
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

    }

}
