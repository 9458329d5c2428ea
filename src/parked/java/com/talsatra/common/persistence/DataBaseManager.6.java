package com.talsatra.common.persistence;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeArSceneNode;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetArScene;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAudio;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeCustomFieldsHolderItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDocument;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeFolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedure;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureAction;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureStep;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSnippet;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeVideo;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeEntitiesProcedureReferencesTable;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetArSceneMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetNodeMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAudioMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeDocumentMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeFolderMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeImageMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProcedureActionsMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProcedureStepsMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProceduresMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeSnippetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeVideoMapper;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Knowledge persistence entry point. Work handed to the executor below runs on one background
 * thread, so queued tasks run one at a time in submission order.
 */
public class DataBaseManager extends AbsDataBaseManager {

    private static final String LOG_TAG;

    /**
     * A single thread means an async insert finishes before a later async query starts. A pool
     * here would break that ordering.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Inner (non-static) class, so it shares the outer manager's executor, content resolver and
     * query helpers.
     */
    public class KnowledgeEntitiesManager {
        private final KnowledgeFolderMapper mKnowledgeFolderMapper = new KnowledgeFolderMapper();
        private final KnowledgeDocumentMapper mKnowledgeDocumentMapper = new KnowledgeDocumentMapper();
        private final KnowledgeAudioMapper mKnowledgeAudioMapper = new KnowledgeAudioMapper();
        private final KnowledgeImageMapper mKnowledgeImageMapper = new KnowledgeImageMapper();
        private final KnowledgeSnippetMapper mKnowledgeSnippetMapper = new KnowledgeSnippetMapper();
        private final KnowledgeVideoMapper mKnowledgeVideoMapper = new KnowledgeVideoMapper();
        private final KnowledgeProceduresMapper mProceduresMapper = new KnowledgeProceduresMapper();
        private final KnowledgeProcedureStepsMapper mProcedureStepsMapper = new KnowledgeProcedureStepsMapper();
        private final KnowledgeProcedureActionsMapper mProcedureActionsMapper = new KnowledgeProcedureActionsMapper();
        protected KnowledgeAssetMapper mKnowledgeAssetMapper = initKnowledgeAssetMapper();
        protected KnowledgeAssetArSceneMapper<KnowledgeAssetArScene, KnowledgeAssetArSceneEntityDB<KnowledgeAssetSceneNodeEntityDB>> mSceneMapper = new KnowledgeAssetArSceneMapper<>();
        protected KnowledgeAssetNodeMapper<KnowledgeArSceneNode, KnowledgeAssetSceneNodeEntityDB> mSceneNodesMapper = new KnowledgeAssetNodeMapper<>();

        /**
         * Updates existing rows of one entity type. The type key picks both the table URI and the
         * mapper, so every item in the list must be of the kind that key names.
         */
        protected <T extends KnowledgeBaseEntity> void updateKnowledgeItemsBasedOnType(String type, ArrayList<T> items) {
            switch (type) {
                case "FOLDER":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE, items, mKnowledgeFolderMapper);
                    break;
                case "DOCUMENT":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_DOCUMENT_TABLE, items, mKnowledgeDocumentMapper);
                    break;
                case "AUDIO":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_AUDIO_TABLE, items, mKnowledgeAudioMapper);
                    break;
                case "IMAGE":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_IMAGE_TABLE, items, mKnowledgeImageMapper);
                    break;
                case "SNIPPET":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE, items, mKnowledgeSnippetMapper);
                    break;
                case "VIDEO":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_VIDEO_TABLE, items, mKnowledgeVideoMapper);
                    break;
                case "PROCEDURE":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE, items, mProceduresMapper);
                    break;
                case "PROCEDURE_STEP":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_STEPS_TABLE, items, mProcedureStepsMapper);
                    break;
                case "PROCEDURE_ACTION":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_ACTIONS_TABLE, items, mProcedureActionsMapper);
                    break;
                case "ASSET":
                    // Assets alone go to their table URI with update=true appended as a query
                    // parameter. Scheme, authority and path are copied so the row target stays the
                    // same.
                    Uri assetUri = new Uri.Builder()
                            .scheme(TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE.getScheme())
                            .authority(TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE.getAuthority())
                            .path(TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE.getPath())
                            .appendQueryParameter("update", String.valueOf(true))
                            .build();
                    updateColumnSync(assetUri, items, mKnowledgeAssetMapper);
                    break;
                case "SPATIAL_NODE":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_NODE_TABLE, items, mSceneNodesMapper);
                    // Only the two spatial types signal completion right after their update. The
                    // other types do not signal here.
                    handleInsertOrUpdateFinished(35);
                    break;
                case "SPATIAL_SCENE":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_SCENE_TABLE, items, mSceneMapper);
                    handleInsertOrUpdateFinished(33);
                    break;
                // DATAPULSE and any unknown type are ignored without error.
                case "DATAPULSE":
                default:
                    break;
            }
        }

        /**
         * Groups the entities by type and inserts each group. Returns the summed insert count with
         * every group's message joined by newlines. A null list fails at the log line.
         */
        public <T extends KnowledgeBaseEntity> Pair<Integer, String> insertKnowledgeEntitiesSync(List<T> entities) {
            Log.d(LOG_TAG, "insertKnowledgeEntities() entities size = " + entities.size());
            // An empty list returns early with count 0 and touches no table.
            if (entities.isEmpty()){
                return new Pair<>(0, "nothing to insert ");
            }
            ArrayMap<String, ArrayList<T>> knowledgeEntityMapping = getKnowledgeBaseEntityMapping(entities);
            SystemClock.elapsedRealtime();
            StringBuilder errorStringBuilderTotal = new StringBuilder();
            int insertVal = 0;
            for (String type : knowledgeEntityMapping.keySet()) {
                ArrayList<T> items = knowledgeEntityMapping.get(type);
                if (items == null || items.isEmpty()) {
                    continue;
                }

                // The first item stands for the whole group, which relies on each group holding
                // one entity class. Old field values are deleted before the new ones are inserted,
                // so re-inserting an item replaces its fields instead of adding to them.
                if (items.get(0) instanceof KnowledgeCustomFieldsHolderItem) {
                    deleteKnowledgeItemsFieldsSync((ArrayList) items);
                    insertKnowledgeFieldValuesSync((ArrayList) items);
                }

                Pair<Integer, String> insertResult = insertKnowledgeItemListSync(type, items);
                // A null result means the type had no insert branch. It adds nothing to the count
                // or the message.
                if (insertResult != null) {
                    errorStringBuilderTotal.append(insertResult.second).append("\n");
                    insertVal += insertResult.first;
                }
            }

            return new Pair<>(insertVal, errorStringBuilderTotal.toString());
        }

        /**
         * Dispatches on the type key. The unchecked casts hold only if the list matches the key.
         * DATAPULSE gives (0, message), and any other unknown type gives null.
         */
        protected <T extends KnowledgeBaseEntity> Pair<Integer, String> insertKnowledgeItemListSync(String type, ArrayList<T> items) {
            switch (type) {
                case "FOLDER":
                    return insertKnowledgeFolderListSync((ArrayList<KnowledgeFolder>) items);
                case "DOCUMENT":
                    return insertKnowledgeDocumentListSync((ArrayList<KnowledgeDocument>) items);
                case "AUDIO":
                    return insertKnowledgeAudioListSync((ArrayList<KnowledgeAudio>) items);
                case "IMAGE":
                    return insertKnowledgeKnowledgeImageSync((ArrayList<KnowledgeImage>) items);
                case "SNIPPET":
                    return insertKnowledgeKnowledgeSnippetSync((ArrayList<KnowledgeSnippet>) items);
                case "VIDEO":
                    return insertKnowledgeVideoSync((ArrayList<KnowledgeVideo>) items);
                case "PROCEDURE":
                    return insertProceduresSync((ArrayList<KnowledgeProcedure>) items);
                case "PROCEDURE_STEP":
                    return insertProcedureStepsSync((ArrayList<KnowledgeProcedureStep>) items);
                case "PROCEDURE_ACTION":
                    return insertProcedureStepActionsSync((ArrayList<KnowledgeProcedureAction>) items);
                case "ASSET":
                    return insertKnowledgeAssetSync((List<KnowledgeAsset>) items);
                case "SPATIAL_NODE":
                    return insertKnowledgeAssetNodesSync((List<KnowledgeArSceneNode>) items);
                case "SPATIAL_SCENE":
                    return insertKnowledgeAssetScenesSync((List<KnowledgeAssetArScene>) items);
                case "DATAPULSE":
                    return new Pair<>(0, "datapulse not supported for insert");

            }
            return null;
        }

        /**
         * Runs on the executor. The base-entity row is written before the procedure row. The
         * listener is called on the executor thread with the procedure mapped from the in-memory
         * object, not re-read from the database, and the insert results are not checked.
         */
        public void insertKnowledgeProcedureAsync(KnowledgeProcedure procedure, IOnQueryComplete<KnowledgeProcedureEntityDB> listener) {
            mExecutor.execute(() -> {
                insertKnowledgeBaseEntitySync(procedure);

                ArrayList<KnowledgeProcedure> list = new ArrayList<>(1);
                list.add(procedure);
                insertProceduresSync(list);

                listener.onQueryComplete(mProceduresMapper.fromRawEntityToDB(procedure));

            });
        }

        public void onKnowledgeEntitiesUpdated() {
            // Posted to the UI thread, so callers may invoke this from any thread.
            AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
        }

        /**
         * Builds: (offline IS NULL OR offline=0) AND ((saveOffline=1) OR (refCount>0)).
         */
        public List<KnowledgeBaseEntityDB> getBaseEntitiesThatTurnedOfflineSync() {
            return getBaseEntitiesBasedOnOfflineState(true,
                    0,
                    true,
                    ">0",
                    false);
        }

        /**
         * Builds: (type IS NULL OR offline=2) AND ((saveOffline=0 OR saveOffline IS NULL) AND
         * (refCount IS NULL OR refCount<1)). The IS NULL on the count matches rows that have no
         * reference row in the LEFT JOIN.
         */
        public List<KnowledgeBaseEntityDB> getBaseEntitiesThatTurnedOnlineSync() {
            return getBaseEntitiesBasedOnOfflineState(false,
                    2,
                    false,
                    "<1",
                    true);
        }

        /**
         * isOfflineDownload true means that we are query for entries that turned offline and we want to download entries that were are not downloaded
         * as offline, on the other hand if isOfflineDownload false we want to remove all unused offline entries on this applications
         */
        private List<KnowledgeBaseEntityDB> getBaseEntitiesBasedOnOfflineState(boolean isOfflineDownload,
                                                                               int offlineDownloadStatusColumn,
                                                                               boolean isSaveOffline,
                                                                               String referenceCountSelection,
                                                                               boolean queryForIsNull) {
            try {
                ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();

                String columnOffline = KnowledgeBaseEntityTable.COLUMN_OFFLINE_DOWNLOAD_STATUS.getColumnName();
                String columnIsSaveOffline = KnowledgeBaseEntityTable.COLUMN_IS_SAVE_OFFLINE.getColumnName();
                String columnType = KnowledgeBaseEntityTable.COLUMN_TYPE.getColumnName();
                String columnReferencesCount = KnowledgeEntitiesProcedureReferencesTable.COLUMN_REFERENCES_COUNT.getColumnName();

                // referenceCountSelection is appended straight after the column name, so it must
                // carry its own operator, e.g. ">0" or "<1". The offline status and save flag are
                // written as bare numbers.
                String selectionStatusNotOffline = "("
                        + ((isOfflineDownload ? columnOffline + " IS NULL OR " : columnType + " IS NULL OR ") + columnOffline + "=" + offlineDownloadStatusColumn)
                        + ") AND (("
                        + columnIsSaveOffline + "=" + (isSaveOffline ? "1" : "0")
                        + (isSaveOffline ? "" : " OR " + columnIsSaveOffline + " IS NULL")
                        + (isSaveOffline ? ") OR (" : ") AND (")
                        + (queryForIsNull ? columnReferencesCount + " IS NULL OR " : "") + columnReferencesCount + referenceCountSelection + "))";

                String selectQuery;
                // Each table is aliased to its own name. The complete SELECT with the join goes in
                // the selection argument, and the projection is null.
                selectQuery = "SELECT * FROM " + KnowledgeBaseEntityTable.getTableName()
                        + " " + KnowledgeBaseEntityTable.getTableName()
                        + " LEFT JOIN " + KnowledgeEntitiesProcedureReferencesTable.getTableName()
                        + " " + KnowledgeEntitiesProcedureReferencesTable.getTableName()
                        + " ON " + KnowledgeBaseEntityTable.getTableName() + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME
                        + " = " + KnowledgeEntitiesProcedureReferencesTable.getTableName() + "." + KnowledgeEntitiesProcedureReferencesTable.COLUMN_ITEM_ID.COLUMN_NAME
                        + " WHERE " + selectionStatusNotOffline;
                Cursor cursor = contentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, null, selectQuery, null, null);
                if (cursor != null) {
                    // getCount() makes the cursor run its query now, inside the try, so a SQL
                    // failure lands in the catch below rather than later in the caller.
                    cursor.getCount();
                }
                return createBaseEntitiesFromCursorAndCloseIt(cursor);
            } catch (Exception e) {
                // Any failure yields an empty list, never null.
                e.printStackTrace();
                return Collections.emptyList();
            }
        }

        /**
         * returns all items whose bodies are only reference urls
         */
        public List<KnowledgeBaseEntityDB> getBaseEntitiesWithBodyUrl() {
            Cursor cursor;
            try {
                cursor = mContentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                        null,
                        createColumnNotEqualQueryString(KnowledgeBaseEntityTable.COLUMN_BODY_IS_URL, "0"),
                        null,
                        null);
                if (cursor != null) {
                    cursor.getCount();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "error while query knowledge itemd based on offline download ref", e);
                cursor = null;
            }

            return createBaseEntitiesFromCursorAndCloseIt(cursor);
        }

        /**
         * Both filters must hold. Type values are quoted in the selection and download-ref ids are
         * not.
         */
        public List<KnowledgeBaseEntityDB> getBaseEntityBasedOnOfflineDownloadRef(List<Long> downloadRefIds, List<String> types) {
            Cursor cursor;
            try {
                cursor = mContentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                        null,
                        createSelectionQueryString(Arrays.asList(
                                createColumnQueryStringForMultiValuesWrappedInQuotesWithoutSeparator(KnowledgeBaseEntityTable.COLUMN_TYPE, types),
                                createColumnQueryStringForMultiValuesWithoutSeparator(KnowledgeBaseEntityTable.COLUMN_OFFLINE_DOWNLOAD_REF_ID, downloadRefIds)
                        ), "AND"),
                        null,
                        null);
                if (cursor != null) {
                    cursor.getCount();
                }
            } catch (Exception e) {
                // On failure the cursor is set to null and still passed on, so this method and the
                // one above never return from the catch.
                Log.e(LOG_TAG, "error while query knowledge itemd based on offline download ref", e);
                cursor = null;
            }

            return createBaseEntitiesFromCursorAndCloseIt(cursor);
        }

        /**
         * Reports true when the item has no reference-count entry or a count below 1. The listener
         * runs on the executor thread.
         */
        public void checkKnowledgeEntityFileIsSafeToDelete(int itemId, IOnQueryComplete<Boolean> listener) {
            mExecutor.execute(() -> {
                Map<Integer, Integer> referencesCount = getProcedureReferencesCount(Collections.singletonList(itemId));
                listener.onQueryComplete(referencesCount.isEmpty() || !referencesCount.containsKey(itemId) || (referencesCount.get(itemId) < 1));
            });
        }

        private void getKnowledgeBaseEntityItemById(Integer itemId, IOnQueryComplete<KnowledgeBaseEntityDB> listener) {
            Log.d(LOG_TAG, "getKnowledgeBaseEntityItemById() itemId = " + itemId);
            queryTableByColumn(10, TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, KnowledgeBaseEntityTable.COLUMN_ITEM_ID, String.valueOf(itemId), listener);
        }

        public void getKnowledgeBaseEntityItemByDownloadRefId(long downloadRefId, IOnQueryComplete<KnowledgeBaseEntityDB> listener) {
            Log.d(LOG_TAG, "getKnowledgeBaseEntityItemByDownloadRefId() called with: downloadRefId = [" + downloadRefId + "], listener = [" + listener + "]");
            queryTableByColumn(10, TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, KnowledgeBaseEntityTable.COLUMN_OFFLINE_DOWNLOAD_REF_ID, String.valueOf(downloadRefId), listener);
        }

        /**
         * A given item is used as is. Otherwise the base entity is loaded by id first, and a
         * missing row reports null to the listener. The cast to T is unchecked.
         */
        public <T extends KnowledgeBaseEntityDB> void getFullDetailedItemById(T item, Integer itemId, IOnQueryComplete<T> listener) {
            if (item != null) {
                getFullDetailedItemByEntityDB(item, itemId, listener);
            } else {
                getKnowledgeBaseEntityItemById(itemId, entityDb -> {
                    if (entityDb != null) {
                        getFullDetailedItemByEntityDB((T) entityDb, itemId, listener);
                    } else {
                        listener.onQueryComplete(null);
                    }
                });
            }
        }

        /**
         * Returns the first column of the first row. Returns null when the query fails or matches
         * no rows.
         */
        protected Object getValueFromDb(Uri uri, String selection, TableColumnWithIdx returnColumn, Class<?> clazz) {
            List<List<Pair<Object, TableColumnWithIdx>>> result = getValuesFromDb(uri, selection, Collections.singletonList(returnColumn), Collections.singletonList(clazz));
            if (result == null || result.isEmpty()) {
                return null;
            }
            List<Pair<Object, TableColumnWithIdx>> resultColumnPairs = result.get(0);
            if (resultColumnPairs == null || resultColumnPairs.isEmpty()) {
                return null;
            }
            return resultColumnPairs.get(0).first;
        }

        /**
         * One inner list per row, in cursor order. Returns null (not an empty list) when the query
         * fails or matches nothing.
         */
        protected List<List<Pair<Object, TableColumnWithIdx>>> getValuesFromDb(Uri uri, String selection, List<TableColumnWithIdx> returnColumns, List<Class<?>> returnClasses) {
            ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();
            Cursor cursor;
            try {
                cursor = contentResolver.query(uri, null, selection, null, null);
                if (cursor != null) {
                    // Forces the query to run inside the try so its errors are caught here.
                    cursor.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
                cursor = null;
            }
            if (cursor == null) {
                return null;
            }

            List<List<Pair<Object, TableColumnWithIdx>>> userItems = null;
            if (cursor.moveToFirst()) {
                userItems = new ArrayList<>();
                do {
                    List<Pair<Object, TableColumnWithIdx>> list = getValuesFromColumns(cursor, returnColumns, returnClasses);
                    userItems.add(list);
                }
                while (cursor.moveToNext());
            }
            // The cursor is closed once every row has been read, whether or not any rows matched.
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return userItems;
        }
    }

}
