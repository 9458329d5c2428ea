package com.talsatra.common.persistence;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetArScene;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAudioEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeArSceneNodeTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetArSceneTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAudioTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeDocumentTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeVideoTable;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetArSceneMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAudioMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeDocumentMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeImageMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProcedureActionsMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProcedureStepsMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProceduresMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeSnippetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeVideoMapper;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataBaseManager extends AbsDataBaseManager {

    private static final String LOG_TAG;

    /**
     * A single thread means tasks submitted here run one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public class KnowledgeEntitiesManager {
        /**
         * This field is protected and assigned through an init method rather than a final
         * constructor call, unlike the private mappers below. Every create*FromCursor method uses
         * it for the first mapping pass.
         */
        protected KnowledgeEntityMapper mKnowledgeBaseEntityMapper = initKnowledgeBaseEntityMapper();

        private final KnowledgeDocumentMapper mKnowledgeDocumentMapper = new KnowledgeDocumentMapper();
        private final KnowledgeAudioMapper mKnowledgeAudioMapper = new KnowledgeAudioMapper();
        private final KnowledgeImageMapper mKnowledgeImageMapper = new KnowledgeImageMapper();
        private final KnowledgeSnippetMapper mKnowledgeSnippetMapper = new KnowledgeSnippetMapper();
        private final KnowledgeVideoMapper mKnowledgeVideoMapper = new KnowledgeVideoMapper();
        private final KnowledgeProceduresMapper mProceduresMapper = new KnowledgeProceduresMapper();
        private final KnowledgeProcedureStepsMapper mProcedureStepsMapper = new KnowledgeProcedureStepsMapper();
        private final KnowledgeProcedureActionsMapper mProcedureActionsMapper = new KnowledgeProcedureActionsMapper();
        protected KnowledgeAssetMapper mKnowledgeAssetMapper = initKnowledgeAssetMapper();
        protected KnowledgeAssetArSceneMapper<KnowledgeAssetArScene, KnowledgeAssetArSceneEntityDB<KnowledgeAssetSceneNodeEntityDB>> mSceneMapper =
                new KnowledgeAssetArSceneMapper<>();

        /**
         * filterSelection is passed through unchanged as the WHERE clause of the base/scene join.
         */
        private List<KnowledgeAssetArSceneEntityDB> getAllArSceneItemsForAssetByFiltersSelectionSync(String filterSelection) {
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeAssetArSceneTable.Companion.getTableName(), filterSelection);
            return createAssetSceneEntityFromCursor(cursor);
        }

        public void deleteAllAssetsAsync(IOnQueryComplete<Boolean> onQueryComplete) {
            // This uses the shared AsyncTask pool rather than mExecutor, so it is not ordered with
            // the tasks queued there. The callback always receives true and runs on the UI thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                deleteAllAssetsSync();
                AndroidUtils.runOnUiThread(() -> onQueryComplete.onQueryComplete(true));
            });
        }

        public void deleteAllAssetsSync() {
            // Only base-entity rows typed ASSET are removed. The asset table is then cleared with
            // a null selection, which deletes every row in it.
            String selection = createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_TYPE, createColumnValueString("ASSET"));
            deleteEntitySync(9, TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, selection, "KnowledgeBaseEntity");
            deleteEntitySync(31, TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE, null, "KnowledgeAssetTable");
        }

        public List<KnowledgeBaseEntityDB> getAllTextItemsByParentIdSync(Integer parentId) {
            List<KnowledgeBaseEntityDB> res = new ArrayList<>();
            // This comparison uses IS with a value produced by createColumnValueString, unlike the
            // "=" comparison used in the doc, audio and video queries below.
            String where = KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME + " IS "
                    + createColumnValueString(String.valueOf(parentId)) + " AND "
                    + KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_NAME + " IS "
                    + createColumnValueString("TEXT");

            Cursor cursor = null;

            try {
                cursor = BaseTalsaTraApplication.getContext().getContentResolver().query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                        null, where, null, null);

                if (cursor != null) {
                    // Touching the count makes the query run inside the try, so a failing query is
                    // caught here and treated like a null cursor.
                    cursor.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
                cursor = null;
            }
            if (cursor == null) {
                return res;
            }
            if (cursor.moveToFirst()) {
                do {
                    KnowledgeBaseEntityDB textEntity = mKnowledgeBaseEntityMapper.createEntity(cursor);
                    res.add(textEntity);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only on this path, after all rows have been mapped.
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return res;
        }

        public List<KnowledgeBaseEntityDB> getAllDocItemsByParentIdSync(Integer parentId) {
            // The id is concatenated as a raw number. A null parentId becomes "=null", which
            // matches no row, so the result is an empty list.
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeDocumentTable.getTableName(), KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME + "=" + parentId);
            return createDocEntitiesFromCursor(cursor);
        }

        public List<KnowledgeBaseEntityDB> getAllAudioItemsByParentIdSync(Integer parentId) {
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeAudioTable.getTableName(), KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME + "=" + parentId);
            return createAudioEntitiesFromCursor(cursor);
        }

        public List<KnowledgeBaseEntityDB> getAllVideoItemsByParentIdSync(Integer parentId) {
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeVideoTable.getTableName(), KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME + "=" + parentId);
            return createVideoEntitiesFromCursor(cursor);
        }

        /**
         * The result is never null. It is an empty list when the cursor is null or has no rows,
         * and the cursor is always closed before returning.
         */
        private List<KnowledgeBaseEntityDB> createBaseEntitiesFromCursorAndCloseIt(Cursor cursor) {
            if (cursor == null) {
                return new ArrayList<>();
            }
            List<KnowledgeBaseEntityDB> baseEntities = null;
            try {
                if (cursor.moveToFirst()) {
                    baseEntities = new ArrayList<>(cursor.getCount());
                    do {
                        baseEntities.add(mKnowledgeBaseEntityMapper.createEntity(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return baseEntities == null ? new ArrayList<>() : baseEntities;
        }

        /**
         * This returns null both when the cursor is null and when it has no rows, so callers must
         * null-check rather than test for length 0. Column 0 of each row is read as the id.
         */
        private int[] createBaseEntitiesIdsFromCursorAndCloseIt(Cursor cursor) {
            int[] baseEntityIds = null;
            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    baseEntityIds = new int[cursor.getCount()];
                    int i = 0;
                    do {
                        baseEntityIds[i] = cursor.getInt(0);
                        i++;
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return baseEntityIds;
        }


        private List<KnowledgeBaseEntityDB> createSnippetEntitiesFromCursor(Cursor cursor) {
            List<KnowledgeBaseEntityDB> snippetEntities = new ArrayList<>();
            if (cursor == null) {
                return snippetEntities;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // The base mapper builds the instance and the snippet mapper fills the
                        // joined columns from the same row. The cast assumes the base mapper
                        // produced a snippet for this row; a row of another type throws
                        // ClassCastException.
                        KnowledgeSnippetEntityDB snippet = (KnowledgeSnippetEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
                        snippetEntities.add(mKnowledgeSnippetMapper.createEntity(cursor, snippet));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return snippetEntities;
        }

        private List<KnowledgeProcedureEntityDB> createProcedureEntitiesFromCursor(Cursor cursor) {
            List<KnowledgeProcedureEntityDB> procedures = new ArrayList<>();
            if (cursor == null) {
                return procedures;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // The procedure is built from the same row in two passes, as with the
                        // other item types. A row whose type is not a procedure fails the cast.
                        KnowledgeProcedureEntityDB procedure = (KnowledgeProcedureEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
                        procedures.add(mProceduresMapper.createEntity(cursor, procedure));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return procedures;
        }

        private List<KnowledgeBaseEntityDB> createVideoEntitiesFromCursor(Cursor cursor) {
            List<KnowledgeBaseEntityDB> videos = new ArrayList<>();
            if (cursor == null) {
                return videos;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // The cursor comes from the base/video join, so each row carries both the
                        // base columns and the video columns read by the second mapper.
                        KnowledgeVideoEntityDB video = (KnowledgeVideoEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
                        videos.add(mKnowledgeVideoMapper.createEntity(cursor, video));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return videos;
        }

        private List<KnowledgeBaseEntityDB> createAudioEntitiesFromCursor(Cursor cursor) {
            List<KnowledgeBaseEntityDB> audios = new ArrayList<>();
            if (cursor == null) {
                return audios;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        KnowledgeAudioEntityDB audio = (KnowledgeAudioEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
                        audios.add(mKnowledgeAudioMapper.createEntity(cursor, audio));
                    } while (cursor.moveToNext());
                }

            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return audios;
        }

        private List<KnowledgeBaseEntityDB> createImageEntitiesFromCursor(Cursor cursor) {
            List<KnowledgeBaseEntityDB> images = new ArrayList<>();
            if (cursor == null) {
                return images;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        KnowledgeImageEntityDB image = (KnowledgeImageEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
                        images.add(mKnowledgeImageMapper.createEntity(cursor, image));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return images;
        }

        /**
         * This method is protected, so subclasses can reuse it. The cursor must join base-entity
         * columns with asset columns for mKnowledgeAssetMapper to read.
         */
        protected List<KnowledgeAssetEntityDB> createAssetEntitiesFromCursor(Cursor cursor) {
            List<KnowledgeAssetEntityDB> assets = new ArrayList<>();
            if (cursor == null) {
                return assets;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        KnowledgeAssetEntityDB asset = (KnowledgeAssetEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
                        assets.add(mKnowledgeAssetMapper.createEntity(cursor, asset));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return assets;
        }

        private List<KnowledgeBaseEntityDB> createDocEntitiesFromCursor(Cursor cursor) {
            List<KnowledgeBaseEntityDB> docs = new ArrayList<>();
            if (cursor == null) {
                return docs;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        KnowledgeDocumentEntityDB doc = (KnowledgeDocumentEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
                        docs.add(mKnowledgeDocumentMapper.createEntity(cursor, doc));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return docs;
        }

        private List<KnowledgeProcedureStepEntityDB> createProcedureStepsEntitiesFromCursor(Cursor cursor) {
            List<KnowledgeProcedureStepEntityDB> steps = new ArrayList<>();
            if (cursor == null) {
                return steps;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        KnowledgeProcedureStepEntityDB step = (KnowledgeProcedureStepEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
                        steps.add(mProcedureStepsMapper.createEntity(cursor, step));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return steps;
        }

        private List<KnowledgeBaseEntityDB> createProcedureStepActionsEntitiesFromCursor(Cursor cursor) {
            List<KnowledgeBaseEntityDB> actions = new ArrayList<>();
            if (cursor == null) {
                return actions;
            }
            try {
                if (cursor.moveToFirst()) {
                    do {
                        KnowledgeProcedureStepActionEntityDB action = (KnowledgeProcedureStepActionEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
                        actions.add(mProcedureActionsMapper.createEntity(cursor, action));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return actions;
        }

        /**
         * Returns the ids of the KnowledgeBaseEntities that are not saved in the local DB.
         */
        public void findKnowledgeEntitiesAbsentInLocalDB(List<Integer> itemIdsToQueryInDB, IOnQueryComplete<List<Integer>> onQueryComplete) {
            // Runs on the single-thread executor, and the callback is invoked on that worker
            // thread, not the UI thread. A null cursor reports an empty list rather than null.
            mExecutor.execute(() -> {
                // The id list is turned into an inline table by createStringForValuesOperator, and
                // EXCEPT drops every id already present as an item id. For example, asking for [4,
                // 7, 9] when the table holds 7 returns 4 and 9. EXCEPT also collapses repeated
                // ids, so a duplicate in the input appears at most once in the result.
                String selectAbsentStatement =
                        "SELECT * FROM "
                                + createStringForValuesOperator(itemIdsToQueryInDB)
                                + " EXCEPT SELECT " + KnowledgeBaseEntityTable.getTableName() + "."
                                + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME + " FROM "
                                + KnowledgeBaseEntityTable.getTableName();
                // The cursor is closed by try-with-resources only after the callback returns, so
                // the callback gets a plain list and must not rely on the cursor.
                try (Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                        null, selectAbsentStatement, null, null)) {
                    if (cursor == null) {
                        onQueryComplete.onQueryComplete(Collections.emptyList());
                        return;
                    }
                    List<Integer> absentEntitiesIds = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            absentEntitiesIds.add(cursor.getInt(0));
                        } while (cursor.moveToNext());
                    }
                    onQueryComplete.onQueryComplete(absentEntitiesIds);
                }
            });
        }

        /**
         * The cursor is handed on without being read or closed, so the receiver becomes
         * responsible for closing it.
         */
        void onGetKnowledgeItemsQueryComplete(Cursor cursor, IOnQueryComplete<Cursor> onQueryComplete) {
            Log.d(DataBaseManager.LOG_TAG, "onGetFolderItemsQueryComplete() ");
            onQueryComplete.onQueryComplete(cursor);
        }

        void onGetBaseEntityQueryComplete(Cursor cursor, IOnQueryComplete<KnowledgeBaseEntityDB> onQueryComplete) {
            // A null cursor posts a null result, and so does a cursor with no rows.
            if (cursor == null) {
                postResultOnHandler(null, onQueryComplete);
                return;
            }
            KnowledgeBaseEntityDB knowledgeBaseEntity = null;
            try {
                if (cursor.moveToFirst()) {
                    // Only the first row is mapped. Any further rows are ignored.
                    knowledgeBaseEntity = mKnowledgeBaseEntityMapper.createEntity(cursor);
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            // Fill in the entity's custom field values
            if (knowledgeBaseEntity instanceof CustomFieldsHolder) {
                populateCustomFieldsHoldersWithFieldsValues(Collections.singletonList((CustomFieldsHolder) knowledgeBaseEntity),
                        getKnowledgeFieldsValuesSortedByItemIdSync());
            }
            postResultOnHandler(knowledgeBaseEntity, onQueryComplete);
        }

        void onGetBaseEntitiesQueryComplete(Cursor cursor, IOnQueryComplete<List<KnowledgeBaseEntityDB>> onQueryComplete) {
            // The cursor is read on the executor thread after this method returns, so the caller
            // must not close or reuse it. This method owns closing it.
            mExecutor.execute(() -> {
                List<KnowledgeBaseEntityDB> knowledgeBaseEntities = new ArrayList<>();
                if (cursor == null) {
                    postResultOnHandler(knowledgeBaseEntities, onQueryComplete);
                    return;
                }
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            knowledgeBaseEntities.add(mKnowledgeBaseEntityMapper.createEntity(cursor));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // Custom fields are filled in only after the cursor is closed, so the populate
                // step never competes with the open cursor.
                populateKnowledgeItemsWithCustomFields(knowledgeBaseEntities);
                postResultOnHandler(knowledgeBaseEntities, onQueryComplete);
            });
        }

        public void registerToKnowledgeEntityDbChange(ContentObserver observer) {
            registerToDbChanges(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, observer);
        }

        public void unregisterFromKnowledgeEntityDbChange(ContentObserver observer) {
            // Only the observer is passed, so it is unregistered from every URI it was registered
            // on, not just the knowledge-entity table.
            unregisterToDbChanges(observer);
        }

        public void updateSceneMigration(String sceneNodeId, String sceneNodeNewId) {
            // Rows whose mobile identifier equals sceneNodeId receive the values built for
            // sceneNodeNewId. The number of updated rows is discarded, so a call that matches
            // nothing still completes silently.
            mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_SCENE_TABLE, mSceneMapper.getValuesForMigrationUpdate(sceneNodeNewId),
                    createColumnQueryString(KnowledgeArSceneNodeTable.getCOLUMN_MOBILE_IDENTIFIER()), new String[]{sceneNodeId});
        }
    }
}
