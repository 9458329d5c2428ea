package com.talsatra.common.persistence;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeFolderTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeImageTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProceduresTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeSnippetTable;
import com.talsatra.common.persistence.knowledge.tables.entities.FolderDeltasProjectionEntity;
import com.talsatra.common.persistence.knowledge.tables.helper.BaseEntityUpdateValuesBuilder;
import com.talsatra.common.persistence.knowledge.tables.helper.FolderEntityUpdateValuesBuilder;
import com.talsatra.common.persistence.knowledge.tables.helper.SnippetEntityUpdateValuesBuilder;
import com.talsatra.common.persistence.knowledge.tables.mappers.AbsKnowledgeMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeFolderMapper;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataBaseManager extends AbsDataBaseManager {
    private static final String LOG_TAG;
    /**
     * A single thread runs the async updates one at a time, in the order they were submitted, and
     * off the caller's thread.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public class KnowledgeEntitiesManager {
        protected KnowledgeEntityMapper mKnowledgeBaseEntityMapper = initKnowledgeBaseEntityMapper();
        private final KnowledgeFolderMapper mKnowledgeFolderMapper = new KnowledgeFolderMapper();

        /**
         * Search DB for FolderEntityDB objects by item ID.
         */
        void getFolderEntityDB(final KnowledgeFolderEntityDB folderEntityDB, final int itemId, final IOnQueryComplete<KnowledgeFolderEntityDB> l) {
            // A null cursor posts null to the listener. When no row matches, the folderEntityDB
            // passed in is posted as it was. The cursor is closed before the result is posted.
            queryTableByColumn(
                    12,
                    TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE,
                    KnowledgeFolderTable.COLUMN_ITEM_ID,
                    String.valueOf(itemId),
                    new IOnQueryComplete<Cursor>() {
                        @Override
                        public void onQueryComplete(Cursor result) {
                            if (result == null) {
                                postResultOnHandler((KnowledgeFolderEntityDB) null, l);
                                return;
                            }
                            KnowledgeFolderEntityDB folder = folderEntityDB;
                            if (result.moveToFirst()) {
                                folder = mKnowledgeFolderMapper.createEntity(result, folderEntityDB);
                            }
                            if (!result.isClosed()) {
                                result.close();
                            }
                            postResultOnHandler(folder, l);
                        }
                    }
            );
        }

        public void updateOfflineStatusAndDownloadRefIdAsync(final Integer itemId, final Integer status, final Long ref, final Boolean isSavedOffline) {
            mExecutor.execute(() -> updateOfflineStatusAndDownloadRefIdSync(itemId, status, ref, isSavedOffline));
        }

        /**
         * A null argument leaves that column unchanged. If all three are null, nothing is written
         * and no notification is posted. When something is written, the notification is posted on
         * the UI thread only after the synchronous update has returned.
         */
        public void updateOfflineStatusAndDownloadRefIdSync(final Integer itemId, final Integer status, final Long ref, final Boolean isSavedOffline) {
            boolean isNeedToUpdate = false;

            BaseEntityUpdateValuesBuilder builder = new BaseEntityUpdateValuesBuilder(itemId);
            if (status != null) {
                builder.setOfflineDownloadStatus(status);
                isNeedToUpdate = true;
            }

            if (ref != null) {
                builder.setOfflineDownloadRefId(ref);
                isNeedToUpdate = true;
            }

            if (isSavedOffline != null) {
                builder.setIsSavedOffline(isSavedOffline);
                isNeedToUpdate = true;
            }

            if (isNeedToUpdate) {
                final DataBaseManager dataBaseHelper = DataBaseManager.getInstance();
                List<ContentValues> contentValues = Collections.singletonList(
                        builder.build()
                );
                dataBaseHelper.updateColumnSync(
                        TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                        KnowledgeBaseEntityTable.COLUMN_ITEM_ID,
                        contentValues
                );
                AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
            }
        }

        public void updateOfflineDownloadStatusAsync(final Integer itemId, final Integer status) {
            updateOfflineStatusAndDownloadRefIdAsync(itemId, status, null, null);
        }

        /**
         * Builds one update per entity, selected by the entity id in the item id column, with
         * values taken from the mapper. Rows where the result count is 0 matched nothing and are
         * counted as failures. Only the success count is logged. Exceptions are logged and
         * swallowed, so the caller gets no failure signal.
         */
        protected <T extends KnowledgeBaseEntity> void updateColumnSync(Uri uri, ArrayList<T> entities, AbsKnowledgeMapper mapper) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>(entities.size());
            // Create update operation.
            for (T c : entities) {
                operations.add(
                        ContentProviderOperation.newUpdate(uri)
                                .withSelection(createColumnQueryString(KnowledgeFolderTable.COLUMN_ITEM_ID), new String[]{ String.valueOf(c.getId()) })
                                .withValues(mapper.getContentValues(c))
                                .build());
            }

            try {
                final Context context = BaseTalsaTraApplication.getContext();
                final ContentResolver resolver = context.getContentResolver();
                ContentProviderResult[] result = resolver.applyBatch(TalsatraUriMatcher.CONTENT_AUTHORITY, operations);
                List<Integer> failedIndexes = new ArrayList<>();
                int numberOfFailOperations = 0;
                for (int i = 0; i < result.length; i++) {
                    if (result[i].count == 0) {
                        numberOfFailOperations++;
                        if (failedIndexes.size() < 10) {
                            failedIndexes.add(i);
                        }
                    }
                }
                int numberOfSuccessOperations = result.length - numberOfFailOperations;
                Log.d(LOG_TAG, "updateColumnSync number of update " + numberOfSuccessOperations);

            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        public void updateDeltaTimeForSnippets(long deltaTime, List<Integer> itemIds) {
            updateDeltaTimeForChildren(TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE, KnowledgeSnippetTable.COLUMN_DELTA_TIME, deltaTime,
                    KnowledgeSnippetTable.COLUMN_ITEM_ID, itemIds);
        }

        public void updateDeltaTimeForProcedures(long deltaTime, List<Integer> itemIds) {
            updateDeltaTimeForChildren(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE, KnowledgeProceduresTable.COLUMN_DELTA_TIME, deltaTime,
                    KnowledgeProceduresTable.COLUMN_ITEM_ID, itemIds);
        }

        /**
         * Sends one update covering all the given item ids. The ids are built into the selection
         * text, so no selection args are passed. Failures are logged and not rethrown.
         */
        private void updateDeltaTimeForChildren(Uri uri, TableColumn deltaTimeColumn, long deltaTime, TableColumn itemIdColumn, List<Integer> itemIds) {
            try {
                final ContentResolver resolver = BaseTalsaTraApplication.getContext().getContentResolver();
                ContentValues cValues = new ContentValues();
                cValues.put(deltaTimeColumn.COLUMN_NAME, deltaTime);
                int updated = resolver.update(uri, cValues, createColumnQueryStringForMultiValues(itemIdColumn, itemIds), null);
                Log.d(LOG_TAG, "updateDeltaTimeForChildren: " + uri + ", updated: " + updated);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        /**
         * Delta time only moves forward. With a stored value of 1000, an incoming 1000 writes
         * nothing, while 1001 updates the folder and posts a notification.
         */
        public void updateDeltaTimeInFolderIfRequired(Integer folderId, long deltaTime) {
            if (deltaTime > getFolderDeltaTimeSync(folderId)) {
                FolderEntityUpdateValuesBuilder builder = new FolderEntityUpdateValuesBuilder(folderId);
                builder.setDeltaTime(deltaTime);
                updateFolderTable(builder);
            }
        }

        /**
         * Same forward-only rule, applied to the linked-items delta time in the base entity table
         * and keyed by folderId. Unlike the folder and snippet paths, no notification is posted.
         */
        public void updateDeltaTimeForLinkedItemsIfRequired(Integer folderId, long deltaTime) {
            if (deltaTime > getLinkedItemsDeltaTimeSync(folderId)) {
                BaseEntityUpdateValuesBuilder builder = new BaseEntityUpdateValuesBuilder(folderId);
                builder.setLinkedItemsDeltaTime(deltaTime);
                final DataBaseManager dataBaseHelper = DataBaseManager.getInstance();
                List<ContentValues> contentValues = Collections.singletonList(
                        builder.build()
                );
                dataBaseHelper.updateColumnSync(
                        TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                        KnowledgeBaseEntityTable.COLUMN_ITEM_ID,
                        contentValues
                );
            }
        }

        /**
         * deltaTime is a boxed Long, so the comparison unboxes it and a null value throws
         * NullPointerException. The folder's container delta time is written first, and only when
         * the new value is strictly newer. Then the listed entities get the same value, split by
         * type: "SNIPPET" rows go to the snippet table and "PROCEDURE" rows go to the procedures
         * table. Any other type is skipped.
         */
        public void updateDeltaTimeForChildrenInFolder(Integer folderId, List<String> ids, Long deltaTime) {
            long currentDeltaTimeForChildren = getFolderDeltaTimeForChildrenSync(folderId);
            if (deltaTime > currentDeltaTimeForChildren) {
                FolderEntityUpdateValuesBuilder builder = new FolderEntityUpdateValuesBuilder(folderId);
                builder.setDeltaTimeForContainers(deltaTime);
                updateFolderTable(builder);
                // getBaseEntitiesByIds runs this callback synchronously on the calling thread, so
                // the child updates finish before this method returns.
                getBaseEntitiesByIds(ids, query -> {
                    List<Integer> snippetsIds = new ArrayList<>();
                    List<Integer> proceduresIds = new ArrayList<>();
                    for (KnowledgeBaseEntityDB knowledgeBaseEntityDB : query) {
                        if (knowledgeBaseEntityDB.getType().equals("SNIPPET")) {
                            snippetsIds.add(knowledgeBaseEntityDB.getItemId());
                        } else if (knowledgeBaseEntityDB.getType().equals("PROCEDURE")) {
                            proceduresIds.add(knowledgeBaseEntityDB.getItemId());
                        }
                    }
                    updateDeltaTimeForSnippets(deltaTime, snippetsIds);
                    updateDeltaTimeForProcedures(deltaTime, proceduresIds);
                });
            }
        }

        /**
         * Forward-only rule: equal or older delta times leave the snippet row unchanged.
         */
        public void updateDeltaTimeForSnippetIfRequired(Integer forId, long deltaTime) {
            if (deltaTime > getSnippetDeltaTimeSync(forId)) {
                SnippetEntityUpdateValuesBuilder builder = new SnippetEntityUpdateValuesBuilder(forId);
                builder.setDeltaTime(deltaTime);
                updateSnippetTable(builder);
            }
        }

        /**
         * Forward-only rule. The write reuses the bulk child update with a single id, so it posts
         * no notification.
         */
        public void updateDeltaTimeForProcedureIfRequired(int itemId, long deltaTime) {
            if (deltaTime > getProcedureDeltaTimeSync(itemId)) {
                updateDeltaTimeForChildren(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE, KnowledgeProceduresTable.COLUMN_DELTA_TIME,
                        deltaTime, KnowledgeProceduresTable.COLUMN_ITEM_ID, Collections.singletonList(itemId));
            }
        }

        /**
         * Writes one folder row synchronously, then posts the notification on the UI thread after
         * the write has returned.
         */
        private void updateFolderTable(FolderEntityUpdateValuesBuilder builder) {
            final DataBaseManager dataBaseHelper = DataBaseManager.getInstance();
            List<ContentValues> contentValues = Collections.singletonList(
                    builder.build()
            );
            dataBaseHelper.updateColumnSync(
                    TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE,
                    KnowledgeBaseEntityTable.COLUMN_ITEM_ID,
                    contentValues
            );
            AndroidUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleInsertOrUpdateFinished(12);
                }
            });
        }

        /**
         * Writes one snippet row synchronously, then posts the notification on the UI thread after
         * the write has returned.
         */
        private void updateSnippetTable(SnippetEntityUpdateValuesBuilder builder) {
            final DataBaseManager dataBaseHelper = DataBaseManager.getInstance();
            List<ContentValues> contentValues = Collections.singletonList(
                    builder.build()
            );
            dataBaseHelper.updateColumnSync(
                    TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE,
                    KnowledgeBaseEntityTable.COLUMN_ITEM_ID,
                    contentValues
            );
            AndroidUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleInsertOrUpdateFinished(10);
                }
            });
        }

        /**
         * With checkForUpdate set, only folders whose stored value is strictly older than
         * deltaTime are written. Which stored value is compared follows
         * updateDeltaTimeForSnippets. Without checkForUpdate, every local folder is written.
         */
        public void updateDeltaTimeOrDeltaTimeForSnippetsInAllFoldersSync(final long deltaTime, final boolean updateDeltaTimeForSnippets, boolean checkForUpdate) {
            List<FolderDeltasProjectionEntity> foldersDeltasProjectionEntities = getFoldersDeltasProjectionEntities();
            // A null or empty projection means there are no local folders, so nothing is written.
            if (foldersDeltasProjectionEntities == null || foldersDeltasProjectionEntities.isEmpty()) {
                //if there's no folders locally, there's no reason to run the following code
                return;
            }
            List<String> itemIds = new ArrayList<>(foldersDeltasProjectionEntities.size());

            if (checkForUpdate) {
                for (FolderDeltasProjectionEntity entity : foldersDeltasProjectionEntities) {
                    long deltaTimeToCheck = updateDeltaTimeForSnippets ? entity.deltaTimeForSnippets : entity.deltaTime;
                    if (deltaTime > deltaTimeToCheck) {
                        itemIds.add(String.valueOf(entity.itemId));
                    }
                }
            } else {
                for (FolderDeltasProjectionEntity entity : foldersDeltasProjectionEntities) {
                    itemIds.add(String.valueOf(entity.itemId));
                }
            }

            // Update in batches of 100 folders.
            int start = 0;
            while (start < itemIds.size()) {
                int next = start + 100;
                // subList is a view of itemIds. itemIds is not modified while the loop runs.
                List<String> subList = itemIds.subList(start, Math.min(next, itemIds.size()));

                updateFolderIdsWithDeltaTimeSync(deltaTime, subList, updateDeltaTimeForSnippets);
                start = start + 100;
            }
        }

        /**
         * Builds one update per folder id, selected by item id. When updateDeltaTimeForSnippets is
         * true, the value goes into COLUMN_DELTA_TIME_FOR_CONTAINERS; otherwise it goes into
         * COLUMN_DELTA_TIME. A result count of 0 means no row matched that id, and it is counted
         * as a failure. Exceptions are logged and not rethrown.
         */
        void updateFolderIdsWithDeltaTimeSync(long deltaTime, List<String> itemIds, boolean updateDeltaTimeForSnippets) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>(itemIds.size());
            // Create update operation.
            for (String itemId : itemIds) {
                operations.add(
                        ContentProviderOperation.newUpdate(TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE)
                                .withSelection(createColumnQueryString(KnowledgeFolderTable.COLUMN_ITEM_ID), new String[]{itemId})
                                .withValue((updateDeltaTimeForSnippets ? KnowledgeFolderTable.COLUMN_DELTA_TIME_FOR_CONTAINERS : KnowledgeFolderTable.COLUMN_DELTA_TIME)
                                                .COLUMN_NAME, deltaTime)
                                .build()
                );
            }

            final Context context = BaseTalsaTraApplication.getContext();
            final ContentResolver resolver = context.getContentResolver();
            try {
                ContentProviderResult[] result = resolver.applyBatch(TalsatraUriMatcher.CONTENT_AUTHORITY, operations);
                List<Integer> failedIndexes = new ArrayList<>();
                int numberOfFailedUpdates = 0;
                int numberOfSuccessfulUpdates = 0;

                for (int i = 0; i < result.length; i++) {
                    if (result[i].count == 0) {
                        numberOfFailedUpdates++;
                        // Only the first 10 failed indexes are kept, which bounds the number of
                        // per-folder error log lines.
                        if (failedIndexes.size() < 10) {
                            failedIndexes.add(i);
                        }
                    } else {
                        numberOfSuccessfulUpdates++;
                    }
                }
                Log.d(LOG_TAG, "updateDeltaTimeOrDeltaTimeForSnippetsInAllFoldersSync number of folder update "
                        + numberOfSuccessfulUpdates
                        + ", deltaTime "
                        + deltaTime);

                if (numberOfFailedUpdates > 0) {
                    Log.e(LOG_TAG, "updateDeltaTimeOrDeltaTimeForSnippetsInAllFoldersSync number of folder fail to update "
                            + numberOfFailedUpdates
                            + ", deltaTime "
                            + deltaTime);
                    for (Integer index : failedIndexes) {
                        ContentProviderOperation operation = operations.get(index);
                        // No back references were added, so this returns the selection args as
                        // built, and element 0 is the folder id. The dummy result array only
                        // satisfies the signature.
                        String[] resolvedSelectionArgs = operation.resolveSelectionArgsBackReferences(new ContentProviderResult[1], 1);
                        Log.e(LOG_TAG, "fail to perform update folder deltaTime with folderId: " + resolvedSelectionArgs[0]);
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        /**
         * Only KnowledgeImage entities are checked. The thumbnail check runs only when the URI was
         * not updated, because a URI update already takes the new thumbnail.
         */
        public void updateImagesUrisForEntitiesIfNeeded(List<KnowledgeBaseEntity> knowledgeBaseEntities) {
            for (KnowledgeBaseEntity entity : knowledgeBaseEntities) {
                if (entity instanceof KnowledgeImage) {
                    KnowledgeImage knowledgeImageEntity = (KnowledgeImage) entity;
                    boolean updatedUri = checkUriUpdate(knowledgeImageEntity);
                    if (!updatedUri) {
                        checkThumbnailUpdate(knowledgeImageEntity);
                    }
                }
            }
        }

        /**
         * Matches a row that is saved offline, has the same item id, and has a stored URI
         * different from the entity's. Selection args must stay in the order URI, then id, to fit
         * the two "?" placeholders. On a match, the old offline files are deleted, the new
         * thumbnail and URI are set, and the entity is queued for download again. Returns true
         * only in that case.
         */
        private boolean checkUriUpdate(KnowledgeImage entity) {
            String subQuery = createSelectionQueryString(
                    Arrays.asList(
                            createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_IS_SAVE_OFFLINE, "1"),
                            createColumnNotEqualAndEqualQueryString(
                                    KnowledgeImageTable.COLUMN_URI.COLUMN_NAME,
                                    "?",
                                    KnowledgeBaseEntityTable.getTableName() + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME,
                                    "?"
                            )
                    ),
                    "AND"
            );

            String query =
                    "SELECT * FROM " + KnowledgeBaseEntityTable.getTableName() + " " +
                            KnowledgeBaseEntityTable.getTableName() +
                            " JOIN " +
                            KnowledgeImageTable.getTableName() + " " +
                            KnowledgeImageTable.getTableName() +
                            " ON " +
                            KnowledgeBaseEntityTable.getTableName() + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME +
                            " = " +
                            KnowledgeImageTable.getTableName() + "." + KnowledgeImageTable.COLUMN_ITEM_ID.COLUMN_NAME +
                            " WHERE " + subQuery;

            Cursor cursor = mContentResolver.query(
                    TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    null,
                    query,
                    new String[]{entity.getUri(), String.valueOf(entity.getId())},
                    "LIMIT 1"
            );

            if (cursor == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }
            try {
                if (cursor.moveToFirst()) {
                    KnowledgeBaseEntityDB knowledgeBaseEntityDB = mKnowledgeBaseEntityMapper.createEntity(cursor);
                    if (knowledgeBaseEntityDB instanceof KnowledgeImageEntityDB) {
                        KnowledgeOfflineManager.getInstance().forceDeleteOfflineEntityFiles((KnowledgeBaseUriEntityDB) knowledgeBaseEntityDB, false);
                        knowledgeBaseEntityDB.setThumbnail(entity.getThumbnail());
                        ((KnowledgeImageEntityDB) knowledgeBaseEntityDB).setUri(entity.getUri());
                        KnowledgeOfflineManager.getInstance().enqueueKnowledgeUriEntityForDownload((KnowledgeBaseUriEntityDB) knowledgeBaseEntityDB);
                        Log.d(LOG_TAG, "Updated uri for: " + knowledgeBaseEntityDB.getItemId());
                        return true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        }

        /**
         * Does nothing when the entity has no thumbnail. Otherwise it matches a row that is saved
         * offline, has the same id, and has a different stored thumbnail. Args "1", thumbnail, id
         * must stay in the order of the three placeholders. On a match, the old thumbnail is
         * deleted before the new one is set and downloaded.
         */
        private void checkThumbnailUpdate(KnowledgeImage entity) {
            if (entity.getThumbnail() == null) {
                return;
            }
            String selectionQueryString = createSelectionQueryString(
                    Arrays.asList(
                            createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_IS_SAVE_OFFLINE),
                            createColumnNotEqualAndEqualQueryString(
                                    KnowledgeBaseEntityTable.COLUMN_THUMBNAIL,
                                    KnowledgeBaseEntityTable.COLUMN_ITEM_ID
                            )
                    ),
                    "AND");
            Cursor cursor = mContentResolver.query(
                    TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    null,
                    selectionQueryString,
                    new String[]{"1", entity.getThumbnail(), String.valueOf(entity.getId())},
                    "LIMIT 1"
            );
            if (cursor == null) {
                return;
            }
            if (cursor.moveToFirst()) {
                KnowledgeBaseEntityDB knowledgeBaseEntityDB = mKnowledgeBaseEntityMapper.createEntity(cursor);
                if (knowledgeBaseEntityDB instanceof KnowledgeImageEntityDB) {
                    KnowledgeOfflineManager.getInstance().deleteEntityThumbnail((KnowledgeBaseUriEntityDB) knowledgeBaseEntityDB);
                    knowledgeBaseEntityDB.setThumbnail(entity.getThumbnail());
                    KnowledgeOfflineManager.getInstance().downloadThumbnailIfNeeded((KnowledgeBaseUriEntityDB) knowledgeBaseEntityDB);
                    Log.d(LOG_TAG, "Updated thumbnail for: " + knowledgeBaseEntityDB.getItemId());
                }
            }

            cursor.close();
        }

        /**
         * Search DB for KnowledgeBaseEntityDB objects by item IDs.
         */
        public void getBaseEntitiesByIds(final List<String> ids, final IOnQueryComplete<List<KnowledgeBaseEntityDB>> onQueryComplete) {
            // The callback is invoked directly on the calling thread, before this method returns.
            onQueryComplete.onQueryComplete(getBaseEntitiesByIds(ids));
        }

        /**
         * Search DB for KnowledgeBaseEntityDB objects by item IDs.
         */
        public List<KnowledgeBaseEntityDB> getBaseEntitiesByIds(final List<String> ids) {

            // The ids are placed into the selection text itself, so no selection args are passed.
            // The helper closes the cursor.
            final String selection = createColumnQueryStringForMultiValuesWithoutSeparator(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);

            Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    null, /* projection */
                    selection, /* selection */
                    null, /* selection args */
                    null /* order by */);

            return createBaseEntitiesFromCursorAndCloseIt(cursor);
        }

    }

}
