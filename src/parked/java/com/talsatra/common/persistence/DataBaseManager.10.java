package com.talsatra.common.persistence;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import androidx.core.util.Pair;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.persistence.knowledge.KnowledgeLinkingTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeFolderTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeSnippetTable;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeLinkingMapper;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataBaseManager extends AbsDataBaseManager {

    private static final String LOG_TAG;
    /**
     * A single thread runs every async query in submission order, so a later request never
     * completes before an earlier one.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // Deletes, links and reads knowledge entities through the content resolver,
    // either synchronously or on the executor.
    public class KnowledgeEntitiesManager {

        /**
         * An empty list returns a zero count without touching the resolver.
         */
        private Pair<Integer, String> deleteKnowledgeSnippetSync(List<String> snippetIds) {
            if (!snippetIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeSnippetTable.COLUMN_ITEM_ID, snippetIds);
                return deleteEntitySync(20, TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE, selection, "KnowledgeSnippetTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeSnippetTable");
        }

        /**
         * An empty list returns a zero count without touching the resolver.
         */
        private Pair<Integer, String> deleteKnowledgeBaseEntityByIdSync(List<String> itemIds) {
            if (!itemIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, itemIds);
                return deleteEntitySync(9, TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, selection, "KnowledgeBaseEntity");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeBaseEntity");
        }

        /**
         * Deletes the given folders and, recursively, every entity stored under them.
         */
        private Pair<Integer, String> deleteKnowledgeFolderSync(List<String> folderIds) {
            SystemClock.elapsedRealtime();
            StringBuilder result = new StringBuilder();
            if (!folderIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeFolderTable.COLUMN_ITEM_ID, folderIds);
                Pair<Integer, String> pair = deleteEntitySync(11, TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE, selection, "KnowledgeFolder");
                int deletedCount;
                if (pair != null) {
                    result.append(pair.second).append("\n");
                    deletedCount = pair.first;
                } else {
                    deletedCount = 0;
                }
                String[] columns = {KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME, KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_NAME};
                Cursor c = getBaseEntitiesCursorByParentIdsSync(folderIds, columns);
                // If the child query fails, the folders are already gone but their children are
                // left in place.
                if (c == null) {
                    return new Pair<>(deletedCount, result.toString());
                }
                c.getCount();
                List<String> childIds = new ArrayList<>();
                List<String> subFolderIds = new ArrayList<>();
                List<String> snippetIds = new ArrayList<>();
                List<String> videoIds = new ArrayList<>();
                List<String> docsIds = new ArrayList<>();
                List<String> audioIds = new ArrayList<>();
                List<String> imageIds = new ArrayList<>();
                List<String> procIds = new ArrayList<>();
                // Entities whose knowledge fields have to be removed as well
                List<Integer> fieldOwnerIds = new ArrayList<>();
                if (c.moveToFirst()) {
                    do {
                        // The type column must be non-null. A switch on a null String throws
                        // NullPointerException.
                        String type = c.getString(c.getColumnIndex(KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_NAME));
                        int itemId = c.getInt(c.getColumnIndex(KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME));
                        String id = String.valueOf(itemId);
                        childIds.add(id);
                        switch (type) {
                            case "SNIPPET":
                                snippetIds.add(id);
                                fieldOwnerIds.add(itemId);
                                break;
                            case "AUDIO":
                                audioIds.add(id);
                                fieldOwnerIds.add(itemId);
                                break;
                            case "IMAGE":
                                imageIds.add(id);
                                fieldOwnerIds.add(itemId);
                                break;
                            case "VIDEO":
                                videoIds.add(id);
                                fieldOwnerIds.add(itemId);
                                break;
                            case "DOCUMENT":
                                docsIds.add(id);
                                fieldOwnerIds.add(itemId);
                                break;
                            case "PROCEDURE":
                                procIds.add(id);
                                // Procedure data is deleted while the cursor is still being read,
                                // before any row of this level is removed.
                                deleteProcedureData(itemId);
                                fieldOwnerIds.add(itemId);
                                break;
                            // Folders own no knowledge fields; their contents are handled by the
                            // recursive call.
                            case "FOLDER":
                                subFolderIds.add(id);
                                break;
                            // Unknown types are still in childIds. Their base entity rows are
                            // deleted, but no type-specific rows are.
                            default:
                                break;
                        }
                    } while (c.moveToNext());
                }
                // The cursor is closed before any child deletion or recursion starts. Each nesting
                // level therefore holds no open cursor while the next level queries.
                if (!c.isClosed()) {
                    c.close();
                }
                // Field deletion is only started here and may still be running after this method
                // returns.
                for (Integer fieldOwnerId : fieldOwnerIds) {
                    deleteKnowledgeFieldsAsync(fieldOwnerId);
                }
                // Children are found by parent id in the base entity table. Deleting the
                // sub-folders' own rows here does not hide their children from the recursive
                // lookup below.
                deleteKnowledgeBaseEntityByIdSync(childIds);
                deleteKnowledgeFolderSync(subFolderIds);
                deleteKnowledgeVideoSync(videoIds);
                deleteKnowledgeAudioSync(audioIds);
                deleteKnowledgeDocumentSync(docsIds);
                deleteKnowledgeImageSync(imageIds);
                deleteKnowledgeSnippetSync(snippetIds);
                deleteProceduresSync(procIds);
                return new Pair<>(deletedCount, result.toString());
            }
            return new Pair<>(0, "nothing to remove from KnowledgeFolder");
        }

        /**
         * Replaces the whole link set of parentId: all rows whose item-id column equals parentId
         * are deleted first. A null or empty list therefore leaves parentId with no links, and the
         * finish handler still runs.
         */
        public void linkKnowledgeItems(int parentId, List<Integer> itemId) {
            mContentResolver.delete(TalsatraUriMatcher.URI_KNOWLEDGE_LINKING_TABLE,
                    createColumnQueryString(KnowledgeLinkingTable.COLUMN_ITEM_ID),
                    new String[]{String.valueOf(parentId)});

            if (CollectionUtils.isEmpty(itemId)) {
                handleInsertOrUpdateFinished(9);
                return;
            }
            ContentValues[] values = new ContentValues[itemId.size()];
            for (int i = 0; i < itemId.size(); i++) {
                values[i] = KnowledgeLinkingMapper.INSTANCE.getContentValues(parentId, itemId.get(i));
            }
            Uri uri = new Uri.Builder()
                    .scheme(TalsatraUriMatcher.URI_KNOWLEDGE_LINKING_TABLE.getScheme())
                    .authority(TalsatraUriMatcher.URI_KNOWLEDGE_LINKING_TABLE.getAuthority())
                    .path(TalsatraUriMatcher.URI_KNOWLEDGE_LINKING_TABLE.getPath())
                    .build();
            mContentResolver.bulkInsert(uri, values);
            handleInsertOrUpdateFinished(9);
        }

        /**
         * Builds one placeholder per parent id, bound through selectionArgs. Returns null if the
         * query throws. The caller owns the returned cursor and must close it.
         */
        public Cursor getBaseEntitiesCursorByParentIdsSync(List<String> parentIds, String[] columns) {
            String[] selectionArgs = parentIds.toArray(new String[parentIds.size()]);
            Uri uri = TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE;
            String selection = createSelectQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_PARENT_ID, selectionArgs.length);

            Cursor c = null;
            try {
                c = BaseTalsaTraApplication.getContext().getContentResolver().query(uri, columns, selection,
                        selectionArgs, null);
                if (c != null) {
                    // getCount() makes the cursor run its query here, so a failure surfaces inside
                    // this try.
                    c.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
                c = null;
            }
            return c;
        }

        /**
         * Relevant columns are KnowledgeBaseEntityTable.COLUMN_ITEM_ID and KnowledgeBaseEntityTable.COLUMN_TYPE. Cursor will be closed!
         */
        public int[] getBaseEntitiesIdsByParentIdsSync(List<String> parentIds) {
            String[] columns = {KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME, KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_NAME};
            Cursor c = getBaseEntitiesCursorByParentIdsSync(parentIds, columns);
            return createBaseEntitiesIdsFromCursorAndCloseIt(c);
        }

        /**
         * Retrieve the IDs of all BaseEntities, using only {@link KnowledgeBaseEntityTable#COLUMN_ITEM_ID} as projection.<br/>
         * Cursor will be closed. If {@param sorted} is set to true, the returned list is sorted by {@link KnowledgeBaseEntityTable#COLUMN_ITEM_ID}, otherwise sorting is not specified.
         */
        public List<Integer> getBaseEntitiesIds(boolean sorted) {
            Cursor c = null;
            List<Integer> list = null;
            try {
                ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();
                Uri uri = TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE;
                String[] projection = {KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME};
                String selection = null;
                String[] selectionArgs = null;
                String sortOrder = sorted ? KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME : null;

                c = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
                if (c == null) {
                    return null;
                }
                int count = c.getCount();
                // The row count is used only as the initial list capacity.
                list = new ArrayList<>(count);
                if (c.moveToFirst()) {
                    do {
                        list.add(c.getInt(0));
                    } while (c.moveToNext());
                }
                return list;
            } catch (Exception e) {
                Log.e(LOG_TAG, "DataBaseManager.getBaseEntitiesIds() failed!", e);
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return list;
        }

        /**
         * Retrieve IDs of BaseEntities that are older than {@param timeStamp}.<br/>
         * Cursor will be closed. If {@param sorted} is set to true, the returned list is sorted by {@link KnowledgeBaseEntityTable#COLUMN_ITEM_ID}, otherwise sorting is not specified.
         */
        public List<Integer> getBaseEntitiesIdsThatAreOlderThanTimestamp(List<String> idsFromWhitelistedFolders, long timeStamp, boolean sorted) {
            Cursor c = null;
            List<Integer> list = null;
            try {
                ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();
                Uri uri = TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE;
                String[] projection = {KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME};
                // The timestamp is bound through the selection arguments
                String whereClause = new StringBuilder()
                        .append(createColumnLessThanString(KnowledgeBaseEntityTable.COLUMN_UPDATED, false))
                        .append(" AND ").append(createColumnQueryStringForMultiValuesWithoutSeparator(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, idsFromWhitelistedFolders))
                        .toString();
                String[] selectionArgs = {String.valueOf(timeStamp)};
                String sortOrder = sorted ? KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME : null;

                c = contentResolver.query(uri, projection, whereClause, selectionArgs, sortOrder);
                if (c == null) {
                    return null;
                }
                int count = c.getCount();
                list = new ArrayList<>(count);
                if (c.moveToFirst()) {
                    do {
                        list.add(c.getInt(0));
                    } while (c.moveToNext());
                }
                return list;
            } catch (Exception e) {
                Log.e(LOG_TAG, "DataBaseManager.getBaseEntitiesIdsThatAreOlderThanTimestamp() failed!", e);
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return list;
        }

        /**
         * The query runs on the executor and the callback is always posted to the UI thread.
         */
        public void getFullEntityItemsBySnippetIdAsync(Integer snippetId, IOnQueryComplete<List<KnowledgeBaseEntityDB>> callback) {
            mExecutor.execute(() -> {
                List<KnowledgeBaseEntityDB> result = getFullEntityItemsBySnippetIdSync(snippetId);
                AndroidUtils.runOnUiThread(() -> callback.onQueryComplete(result));
            });
        }

        public void getKnowledgeBaseEntityByIdAsync(Integer itemId, IOnQueryComplete<KnowledgeBaseEntityDB> callback) {
            mExecutor.execute(() -> {
                KnowledgeBaseEntityDB result = getBaseEntityByIdSync(itemId);
                AndroidUtils.runOnUiThread(() -> callback.onQueryComplete(result));
            });
        }

        public void getProcedureStepsByProcedureIdAsync(Integer procedureId, IOnQueryComplete<List<KnowledgeProcedureStepEntityDB>> callback) {
            mExecutor.execute(() -> {
                List<KnowledgeProcedureStepEntityDB> result = getProcedureSteps(procedureId);
                AndroidUtils.runOnUiThread(() -> callback.onQueryComplete(result));
            });
        }

        /**
         * Exceptions are swallowed and give null, the same as when no row is found. On success the
         * helper closes the cursor; the catch closes it only on failure.
         */
        public KnowledgeBaseEntityDB getBaseEntityByIdSync(Integer itemId) {
            String selection = KnowledgeBaseEntityTable.COLUMN_ITEM_ID.getColumnName() + " IS " + createColumnValueString(String.valueOf(itemId));
            Cursor cursor = null;
            try {
                cursor = BaseTalsaTraApplication.getContext().getContentResolver().query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, null, selection, null, null);

                if (cursor != null) {
                    cursor.getCount();
                }
                List<KnowledgeBaseEntityDB> baseEntityDBS = createBaseEntitiesFromCursorAndCloseIt(cursor);
                if (baseEntityDBS != null && !baseEntityDBS.isEmpty()) {
                    return baseEntityDBS.get(0);
                }
            } catch (Exception e) {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        /**
         * Every helper must return a non-null list. The merged list is sorted by update time,
         * oldest first. Each item needs a non-null getUpdated(), because compareTo on a null value
         * throws.
         */
        public List<KnowledgeBaseEntityDB> getFullEntityItemsBySnippetIdSync(Integer snippetId) {
            List<KnowledgeBaseEntityDB> result = new ArrayList<>();
            List<KnowledgeBaseEntityDB> images = getAllImageItemsByParentIdSync(snippetId);
            List<KnowledgeBaseEntityDB> docs = getAllDocItemsByParentIdSync(snippetId);
            List<KnowledgeBaseEntityDB> audios = getAllAudioItemsByParentIdSync(snippetId);
            List<KnowledgeBaseEntityDB> videos = getAllVideoItemsByParentIdSync(snippetId);
            List<KnowledgeBaseEntityDB> texts = getAllTextItemsByParentIdSync(snippetId);

            result.addAll(images);
            result.addAll(docs);
            result.addAll(audios);
            result.addAll(videos);
            result.addAll(texts);

            Collections.sort(result, new Comparator<KnowledgeBaseEntityDB>() {
                @Override
                public int compare(KnowledgeBaseEntityDB o1, KnowledgeBaseEntityDB o2) {
                    return o1.getUpdated().compareTo(o2.getUpdated());
                }
            });
            return result;
        }

        /**
         * A null or empty list is handed back at once on the caller's thread. Otherwise the
         * callback runs on the UI thread. The same list object is returned, with its image items
         * filled in place.
         */
        public void populateFullImageEntitiesAsync(final ArrayList<KnowledgeBaseEntityDB> items, IOnQueryComplete<ArrayList<KnowledgeBaseEntityDB>> onQueryComplete) {
            if (items == null || items.isEmpty()) {
                onQueryComplete.onQueryComplete(items);
                return;
            }
            mExecutor.execute(() -> {
                List<String> ids = new ArrayList<>();
                for (KnowledgeBaseEntityDB baseEntityDB : items) {

                    // Every item needs a non-null type. Only IMAGE items are looked up.
                    if(baseEntityDB.getType().equals("IMAGE")) {
                        ids.add(String.valueOf(baseEntityDB.getItemId()));
                    }
                }
                List<KnowledgeBaseEntityDB> fullImageEntities = getSelectedImagesByIdSync(ids);
                // When no full images are found, the items are returned unchanged.
                if(fullImageEntities == null || fullImageEntities.isEmpty()) {
                    AndroidUtils.runOnUiThread(() -> onQueryComplete.onQueryComplete(items));
                    return;
                }
                for (KnowledgeBaseEntityDB item : items) {
                    for(KnowledgeBaseEntityDB baseEntityDB : fullImageEntities) {
                        // Both sides must be KnowledgeImageEntityDB. An IMAGE item of another
                        // class keeps its original fields.
                        if(item.getItemId().equals(baseEntityDB.getItemId()) && item instanceof KnowledgeImageEntityDB && baseEntityDB instanceof KnowledgeImageEntityDB) {
                            //Copy the full image data into the given KnowledgeImageEntityDB
                            KnowledgeImageEntityDB dbImageEntity = (KnowledgeImageEntityDB) item;
                            KnowledgeImageEntityDB fullImageEntity = (KnowledgeImageEntityDB) baseEntityDB;
                            dbImageEntity.setAnnotationData(fullImageEntity.getAnnotationData());
                            // The item's uri is taken from the full entity's remote uri.
                            dbImageEntity.setUri(fullImageEntity.getRemoteUri());
                            dbImageEntity.setSize(fullImageEntity.getSize());
                            dbImageEntity.setSubType(fullImageEntity.getSubType());
                            dbImageEntity.setLocation(fullImageEntity.getLocation());
                            dbImageEntity.setLocationTakenTime(fullImageEntity.getLocationTakenTime());
                        }
                    }
                }
                AndroidUtils.runOnUiThread(() -> onQueryComplete.onQueryComplete(items));
            });
        }

        /**
         * Returns full entities grouped by type, not in input order. TEXT items come first and are
         * passed through as given. FOLDER and unknown types are dropped. Every lookup helper must
         * return a non-null list.
         */
        public List<KnowledgeBaseEntityDB> getFullEntitiesSync(List<KnowledgeBaseEntityDB> dbEntities) {

            List<String> videoIds = new ArrayList<>();
            List<String> docsIds = new ArrayList<>();
            List<String> audioIds = new ArrayList<>();
            List<String> imageIds = new ArrayList<>();
            List<String> snippetIds = new ArrayList<>();
            List<String> procIds = new ArrayList<>();
            List<String> assetIds = new ArrayList<>();
            List<KnowledgeBaseEntityDB> allEntities = new ArrayList<>();
            for (KnowledgeBaseEntityDB baseEntityDB : dbEntities) {

                String id = String.valueOf(baseEntityDB.getItemId());
                switch (baseEntityDB.getType()) {
                    case "AUDIO":
                        audioIds.add(id);
                        break;
                    case "IMAGE":
                        imageIds.add(id);
                        break;
                    case "VIDEO":
                        videoIds.add(id);
                        break;
                    case "DOCUMENT":
                        docsIds.add(id);
                        break;
                    case "PROCEDURE":
                        procIds.add(id);
                        break;
                    case "SNIPPET":
                        snippetIds.add(id);
                        break;
                    case "ASSET":
                        assetIds.add(id);
                        break;
                    case "TEXT":
                        allEntities.add(baseEntityDB);
                        break;
                    default:
                        break;
                }
            }

            allEntities.addAll(getSelectedImagesByIdSync(imageIds));
            allEntities.addAll(getSelectedDocsByIdSync(docsIds));
            allEntities.addAll(getSelectedAudiosByIdSync(audioIds));
            allEntities.addAll(getSelectedVideosByIdSync(videoIds));
            allEntities.addAll(getSelectedSnippetByIdSync(snippetIds));
            allEntities.addAll(getSelectedProceduresByIdSync(procIds));
            allEntities.addAll(getSelectedAssetsByIdSync(assetIds));
            return allEntities;
        }

    }
}
