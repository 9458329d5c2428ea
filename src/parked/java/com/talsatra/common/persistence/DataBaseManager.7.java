package com.talsatra.common.persistence;
import android.content.ContentResolver;
import android.database.Cursor;
import androidx.core.util.Pair;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAudioEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAudioTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeDocumentTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeFolderTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeImageTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureActionsTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureStepsTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProceduresTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeSnippetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeVideoTable;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAudioMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeDocumentMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeImageMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProceduresMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeSnippetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeVideoMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts KnowledgeEntitiesManager, a non-static inner class. Each manager instance therefore
 * belongs to one DataBaseManager and calls its query and posting helpers (getValueFromDb,
 * queryTableByColumn, postResultOnHandler) directly.
 */
public class DataBaseManager extends AbsDataBaseManager {


    /* KnowledgeEntities Queries */
    public class KnowledgeEntitiesManager {


        /**
         * One mapper per entity type, created once per manager and reused for every query result.
         */
        private final KnowledgeDocumentMapper mKnowledgeDocumentMapper = new KnowledgeDocumentMapper();
        private final KnowledgeAudioMapper mKnowledgeAudioMapper = new KnowledgeAudioMapper();
        private final KnowledgeVideoMapper mKnowledgeVideoMapper = new KnowledgeVideoMapper();
        private final KnowledgeImageMapper mKnowledgeImageMapper = new KnowledgeImageMapper();
        private final KnowledgeSnippetMapper mKnowledgeSnippetMapper = new KnowledgeSnippetMapper();
        private final KnowledgeProceduresMapper mProceduresMapper = new KnowledgeProceduresMapper();
        /**
         * Unlike the final mappers above, this one is set by initKnowledgeAssetMapper() while the
         * field initializers run, and it can be reassigned later.
         */
        protected KnowledgeAssetMapper mKnowledgeAssetMapper = initKnowledgeAssetMapper();

        /**
         * Reads the listed columns of the cursor's current row and pairs each value with its
         * column. Types are matched by identity against the boxed classes only, so a primitive
         * class such as long.class is skipped like any unsupported type, and the result can then
         * be shorter than columns. A NULL in any column, even one whose type would be skipped,
         * discards the whole row and returns null rather than an empty list. columnsTypes must be
         * at least as long as columns.
         */
        protected List<Pair<Object, TableColumnWithIdx>> getValuesFromColumns(Cursor cursor, List<TableColumnWithIdx> columns, List<Class<?>> columnsTypes) {
            List<Pair<Object, TableColumnWithIdx>> result = new ArrayList<>();
            for (int i=0,length=columns.size();i<length;i++) {
                TableColumnWithIdx column = columns.get(i);
                int columnIndex = column.COLUMN_INDEX;
                if (cursor.isNull(columnIndex))
                    return null;
                Class<?> clas = columnsTypes.get(i);

                Object value = null;
                if (clas == Long.class)
                    value = cursor.getLong(columnIndex);
                else if (clas == String.class)
                    value = cursor.getString(columnIndex);
                else if (clas == Short.class)
                    value = cursor.getShort(columnIndex);
                else if (clas == Integer.class)
                    value = cursor.getInt(columnIndex);
                else if (clas == Float.class)
                    value = cursor.getFloat(columnIndex);
                else if (clas == Double.class)
                    value = cursor.getDouble(columnIndex);
                else
                    continue;
                result.add(new Pair<>(value, column));
            }
            return result;
        }
        /**
         * Reads the containers delta time from the folder row whose item id equals profileId. It
         * returns 0 when no row or value is found, the same as a stored 0.
         */
        public long getFolderDeltaTimeForChildrenSync(final int profileId) {
            String query = KnowledgeFolderTable.COLUMN_ITEM_ID.COLUMN_NAME + " IS " + createColumnValueString(String.valueOf(profileId));
            Long value = (Long) getValueFromDb(
                    TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE,
                    query,
                    KnowledgeFolderTable.COLUMN_DELTA_TIME_FOR_CONTAINERS,
                    Long.class);
            return (value != null)? value : 0;
        }
        /**
         * Same lookup as getFolderDeltaTimeForChildrenSync but reads COLUMN_DELTA_TIME. It also
         * returns 0 when nothing is found.
         */
        public long getFolderDeltaTimeSync(final int profileId) {
            String query = KnowledgeFolderTable.COLUMN_ITEM_ID.COLUMN_NAME + " IS " + createColumnValueString(String.valueOf(profileId));
            Long value = (Long) getValueFromDb(
                    TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE,
                    query,
                    KnowledgeFolderTable.COLUMN_DELTA_TIME,
                    Long.class);
            return (value != null)? value : 0;
        }
        /**
         * Same pattern against the base entity table, with the condition built by
         * createColumnQueryString instead of an inline IS clause.
         */
        public long getLinkedItemsDeltaTimeSync(final int profileId) {
            String query = createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, String.valueOf(profileId));
            Long value = (Long) getValueFromDb(
                    TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    query,
                    KnowledgeBaseEntityTable.COLUMN_DELTA_TIME,
                    Long.class);
            return (value != null)? value : 0;
        }


        /**
         * Earliest delta time among the snippets and procedures whose item id is in arrContainers.
         * Each inner SELECT yields exactly one row, holding NULL when its table has no match, and
         * the outer MIN ignores NULLs. For example, a snippet minimum of 1200 with no matching
         * procedures gives 1200. The whole statement is passed as the selection of a query on the
         * snippet URI rather than run directly.
         */
        public long getOldestContainersDeltaTime(List<Integer> arrContainers) {
            String selectQuery = "SELECT " +
                        "MIN(min_delta_time) as min_delta_time" +
                    " FROM (" +
                            " SELECT " +
                            "MIN(" + KnowledgeSnippetTable.COLUMN_DELTA_TIME.getColumnName() + ") as min_delta_time" +
                            " FROM " +
                            KnowledgeSnippetTable.getTableName() +
                            " WHERE " +
                            createColumnQueryStringForMultiValuesWithoutSeparator(KnowledgeSnippetTable.COLUMN_ITEM_ID, arrContainers) +
                            " UNION ALL" +
                            " SELECT " +
                            "MIN(" + KnowledgeProceduresTable.COLUMN_DELTA_TIME.getColumnName() + ") as min_delta_time" +
                            " FROM " +
                            KnowledgeProceduresTable.getTableName() +
                            " WHERE " +
                            createColumnQueryStringForMultiValuesWithoutSeparator(KnowledgeProceduresTable.COLUMN_ITEM_ID, arrContainers) +
                        ")";

            long minValue = 0;
            Cursor cursor = null;
            try {
                cursor = BaseTalsaTraApplication.getContext().getContentResolver().query(
                        TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE, null, selectQuery, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failed query leaves cursor null, so an error and an empty result both come back as
            // 0.
            if (cursor == null)
                return 0;

            // The column is found by the "min_delta_time" alias, which must stay in step with the
            // alias in the outer SELECT. When neither table matches, the single row holds NULL,
            // and what getLong returns then depends on the Cursor implementation.
            if (cursor.moveToFirst())
                minValue = cursor.getLong(cursor.getColumnIndex("min_delta_time"));

            if (!cursor.isClosed()) {
                cursor.close();
            }

            return minValue;
        }
        /**
         * Unlike getProcedureDeltaTimeSync, this walks every matching row and keeps the value from
         * the last one. It returns 0 when the query fails or finds no rows.
         */
        public long getSnippetDeltaTimeSync(final int itemId) {

            long result = 0;
            Cursor cursor = null;
            ContentResolver cr = BaseTalsaTraApplication.getContext().getContentResolver();
            String query = KnowledgeSnippetTable.COLUMN_ITEM_ID.COLUMN_NAME + " IS " + createColumnValueString(String.valueOf(itemId));
            try {
                cursor = cr.query(TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE, null, query, null, null);
                // Called inside the try so that an exception raised while counting the rows is
                // caught and logged here instead of escaping.
                if (cursor != null)
                    cursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor == null) return 0;
            if (cursor.moveToFirst()) {
                do {
                    result = cursor.getLong(KnowledgeSnippetTable.COLUMN_DELTA_TIME.COLUMN_INDEX);
                }while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return result;
        }
        /**
         * Takes the delta time of the first matching row only. It returns 0 when the query fails
         * or nothing matches.
         */
        public long getProcedureDeltaTimeSync(final int itemId) {

            long result = 0;
            Cursor cursor = null;
            ContentResolver cr = BaseTalsaTraApplication.getContext().getContentResolver();
            String query = KnowledgeProceduresTable.COLUMN_ITEM_ID.COLUMN_NAME + " IS " + createColumnValueString(String.valueOf(itemId));
            try {
                cursor = cr.query(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE, null, query, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor == null) return 0;
            if (cursor.moveToFirst()) {
                result = cursor.getLong(KnowledgeProceduresTable.COLUMN_DELTA_TIME.COLUMN_INDEX);
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
            return result;
        }
        /**
         * Dispatches on the type string and casts entityDB to the matching subclass, so the type
         * string and the runtime class must agree or the cast throws. The listener is passed as a
         * raw IOnQueryComplete to get past the generic bound. A type not listed here falls through
         * without calling the listener at all.
         */
        protected <T extends KnowledgeBaseEntityDB> void getFullDetailedItemByEntityDB(T entityDB, Integer profileId, final IOnQueryComplete<T> listener) {
            switch (entityDB.getType()) {
                case "FOLDER":
                    getFolderEntityDB((KnowledgeFolderEntityDB) entityDB, profileId, (IOnQueryComplete) listener);
                    break;
                case "DOCUMENT":
                    getDocumentEntityDB((KnowledgeDocumentEntityDB) entityDB, profileId, (IOnQueryComplete) listener);
                    break;
                case "IMAGE":
                    getImageEntityDB((KnowledgeImageEntityDB) entityDB, profileId, (IOnQueryComplete) listener);
                    break;
                case "SNIPPET":
                    getSnippetEntityDB((KnowledgeSnippetEntityDB) entityDB, profileId, (IOnQueryComplete) listener);
                    break;
                case "VIDEO":
                    getVideoEntityDB((KnowledgeVideoEntityDB) entityDB, profileId, (IOnQueryComplete) listener);
                    break;
                case "AUDIO":
                    getAudioEntityDB((KnowledgeAudioEntityDB) entityDB, profileId, (IOnQueryComplete) listener);
                    break;
                case "PROCEDURE":
                    getProcedureEntityDB((KnowledgeProcedureEntityDB) entityDB, profileId, (IOnQueryComplete) listener);
                    break;
                case "ASSET":
                    getAssetEntityDB((KnowledgeAssetEntityDB) entityDB, profileId, (IOnQueryComplete) listener);
                    break;
            }

        }

        /**
         * Looks up the audio row whose item id equals profileId and delivers the outcome through
         * postResultOnHandler. A null cursor posts null. An empty cursor posts entityDB unchanged.
         * Otherwise the mapper fills entityDB from the first row. The cursor is closed before
         * posting, so the listener never receives it. The other get*EntityDB methods below keep
         * the same rules with their own table and mapper.
         */
        void getAudioEntityDB(final KnowledgeAudioEntityDB entityDB, int profileId, final IOnQueryComplete<KnowledgeAudioEntityDB> listener) {
            queryTableByColumn(
                    15,
                    TalsatraUriMatcher.URI_KNOWLEDGE_AUDIO_TABLE,
                    KnowledgeAudioTable.COLUMN_ITEM_ID,
                    String.valueOf(profileId), new IOnQueryComplete<Cursor>() {
                        @Override
                        public void onQueryComplete(Cursor result) {
                            if (result == null) {
                                postResultOnHandler(null, listener);
                                return;
                            }
                            KnowledgeAudioEntityDB entityToReturn = entityDB;
                            if (result.moveToFirst())
                                entityToReturn = mKnowledgeAudioMapper.createEntity(result, entityDB);
                            if (!result.isClosed()) result.close();
                            postResultOnHandler(entityToReturn, listener);
                        }
                    });
        }

        void getDocumentEntityDB(final KnowledgeDocumentEntityDB entityDB, int profileId, final IOnQueryComplete<KnowledgeDocumentEntityDB> listener) {
            queryTableByColumn(
                    17,
                    TalsatraUriMatcher.URI_KNOWLEDGE_DOCUMENT_TABLE,
                    KnowledgeDocumentTable.COLUMN_ITEM_ID,
                    String.valueOf(profileId), new IOnQueryComplete<Cursor>() {
                        @Override
                        public void onQueryComplete(Cursor result) {
                            if (result == null) {
                                postResultOnHandler(null, listener);
                                return;
                            }
                            KnowledgeDocumentEntityDB entityToReturn = entityDB;
                            if (result.moveToFirst())
                                entityToReturn = mKnowledgeDocumentMapper.createEntity(result, entityDB);
                            if (!result.isClosed()) result.close();
                            postResultOnHandler(entityToReturn, listener);
                        }
                    });
        }

        void getImageEntityDB(final KnowledgeImageEntityDB entityDB, int profileId, final IOnQueryComplete<KnowledgeImageEntityDB> listener) {
            queryTableByColumn(
                    19,
                    TalsatraUriMatcher.URI_KNOWLEDGE_IMAGE_TABLE,
                    KnowledgeImageTable.COLUMN_ITEM_ID,
                    String.valueOf(profileId), new IOnQueryComplete<Cursor>() {
                        @Override
                        public void onQueryComplete(Cursor result) {
                            if (result == null) {
                                postResultOnHandler(null, listener);
                                return;
                            }
                            KnowledgeImageEntityDB entityToReturn = entityDB;
                            if (result.moveToFirst())
                                entityToReturn = mKnowledgeImageMapper.createEntity(result, entityDB);
                            if (!result.isClosed()) result.close();
                            postResultOnHandler(entityToReturn, listener);

                        }
                    });
        }

        void getSnippetEntityDB(final KnowledgeSnippetEntityDB entityDB, int profileId, final IOnQueryComplete<KnowledgeSnippetEntityDB> listener) {
            queryTableByColumn(
                    21,
                    TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE,
                    KnowledgeSnippetTable.COLUMN_ITEM_ID,
                    String.valueOf(profileId), new IOnQueryComplete<Cursor>() {
                        @Override
                        public void onQueryComplete(Cursor result) {
                            if (result == null) {
                                postResultOnHandler(null, listener);
                                return;
                            }
                            KnowledgeSnippetEntityDB entityToReturn = entityDB;
                            if (result.moveToFirst())
                                entityToReturn = mKnowledgeSnippetMapper.createEntity(result, entityDB);
                            if (!result.isClosed()) result.close();
                            postResultOnHandler(entityToReturn, listener);
                        }
                    });
        }

        void getVideoEntityDB(final KnowledgeVideoEntityDB entityDB, int profileId, final IOnQueryComplete<KnowledgeVideoEntityDB> listener) {
            queryTableByColumn(
                    23,
                    TalsatraUriMatcher.URI_KNOWLEDGE_VIDEO_TABLE,
                    KnowledgeVideoTable.COLUMN_ITEM_ID,
                    String.valueOf(profileId), new IOnQueryComplete<Cursor>() {
                        @Override
                        public void onQueryComplete(Cursor result) {
                            if (result == null) {
                                postResultOnHandler(null, listener);
                                return;
                            }
                            KnowledgeVideoEntityDB entityToReturn = entityDB;
                            if (result.moveToFirst())
                                entityToReturn = mKnowledgeVideoMapper.createEntity(result, entityDB);

                            if (!result.isClosed()) result.close();
                            postResultOnHandler(entityToReturn, listener);
                        }
                    });
        }

        void getAssetEntityDB(KnowledgeAssetEntityDB entityDB, int profileId, final IOnQueryComplete<KnowledgeAssetEntityDB> listener) {
            queryTableByColumn(
                    32,
                    TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE,
                    KnowledgeAssetTable.COLUMN_ITEM_ID,
                    String.valueOf(profileId), new IOnQueryComplete<Cursor>() {
                        @Override
                        public void onQueryComplete(Cursor result) {
                            if (result == null) {
                                postResultOnHandler(null, listener);
                                return;
                            }
                            KnowledgeAssetEntityDB entityToReturn = entityDB;
                            if (result.moveToFirst())
                                entityToReturn = mKnowledgeAssetMapper.createEntity(result, entityDB);

                            if (!result.isClosed()) result.close();
                            postResultOnHandler(entityToReturn, listener);
                        }
                    });
        }

        /**
         * entityDB and profileId are captured by the callback, so both must stay effectively final
         * even without the modifier.
         */
        void getProcedureEntityDB(KnowledgeProcedureEntityDB entityDB, int profileId, final IOnQueryComplete<KnowledgeProcedureEntityDB> listener) {

            queryTableByColumn(
                    29,
                    TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE,
                    KnowledgeProceduresTable.COLUMN_ITEM_ID,
                    String.valueOf(profileId), new IOnQueryComplete<Cursor>() {
                        @Override
                        public void onQueryComplete(Cursor result) {
                            if (result == null) {
                                postResultOnHandler(null, listener);
                                return;
                            }
                            KnowledgeProcedureEntityDB entityToReturn = entityDB;
                            if (result.moveToFirst()) {
                                entityToReturn = mProceduresMapper.createEntity(result, entityDB);
                            }
                            if (!result.isClosed()) result.close();

                            // Runs even when no procedure row was found, so the entity passed in
                            // still gets its steps. The steps are fetched synchronously inside the
                            // callback, after the cursor is closed.
                            entityToReturn.setProcedureSteps(getProcedureSteps(profileId));
                            postResultOnHandler(entityToReturn, listener);
                        }
                    });
        }

        /**
         * Loads the steps whose parent id equals itemId, then fills each step's items. Each step
         * costs six further lookups, so 4 steps mean one step query plus 24 item lookups, all on
         * the calling thread.
         */
        public List<KnowledgeProcedureStepEntityDB> getProcedureSteps(int itemId) {

            List<KnowledgeProcedureStepEntityDB> stepsList = createProcedureStepsEntitiesFromCursor(getCursorForFullItemTableJoin(
                    KnowledgeBaseEntityTable.getTableName(),
                    KnowledgeProcedureStepsTable.getTableName(),
                    KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME + "=" + itemId));
            for (KnowledgeProcedureStepEntityDB stepEntityDB : stepsList) {

                List<KnowledgeBaseEntityDB> listActions = createProcedureStepActionsEntitiesFromCursor(getCursorForFullItemTableJoin(
                        KnowledgeBaseEntityTable.getTableName(),
                        KnowledgeProcedureActionsTable.getTableName(),
                        KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME + "=" + stepEntityDB.getItemId()));
                // Items of every kind go into one list in the order of the addAll calls below:
                // actions, images, documents, audio, video, then text. Reordering these calls
                // changes the order setStepItems receives.
                List<KnowledgeBaseEntityDB> listItems = new ArrayList<>();
                listItems.addAll(listActions);

                List<KnowledgeBaseEntityDB> listImageItems = getAllImageItemsByParentIdSync(stepEntityDB.getItemId());
                listItems.addAll(listImageItems);

                List<KnowledgeBaseEntityDB> listDocItems = getAllDocItemsByParentIdSync(stepEntityDB.getItemId());
                listItems.addAll(listDocItems);

                List<KnowledgeBaseEntityDB> listAudioItems = getAllAudioItemsByParentIdSync(stepEntityDB.getItemId());
                listItems.addAll(listAudioItems);

                List<KnowledgeBaseEntityDB> listVideoItems = getAllVideoItemsByParentIdSync(stepEntityDB.getItemId());
                listItems.addAll(listVideoItems);

                List<KnowledgeBaseEntityDB> listTextItems = getAllTextItemsByParentIdSync(stepEntityDB.getItemId());
                listItems.addAll(listTextItems);
                stepEntityDB.setStepItems(listItems);
            }
            return stepsList;
        }
    }
}
