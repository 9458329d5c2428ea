package com.talsatra.common.persistence;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.SystemClock;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeArSceneNode;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetArScene;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.entities.ChatMsgMetaData;
import com.talsatra.common.entities.tools.logic.ProcedureData;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeFolderTable;
import com.talsatra.common.persistence.knowledge.tables.helper.BaseEntityUpdateValuesBuilder;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetArSceneMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetNodeMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAudioMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeDocumentMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityDbMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeFolderMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeImageMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProcedureActionsMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProcedureStepsMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProceduresMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeSnippetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeVideoMapper;
import com.talsatra.common.persistence.logic.tables.mappers.LogicProcedureMapper;
import com.talsatra.common.persistence.tables.ChatMessagesTable;
import com.talsatra.common.persistence.tables.TicketsTable;
import com.talsatra.common.persistence.tables.mappers.ChatMessageMetaDataMapper;
import com.talsatra.common.persistence.tables.mappers.TicketMapper;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataBaseManager extends AbsDataBaseManager {

    private static final String LOG_TAG;

    private final TicketMapper mTicketMapper = new TicketMapper();
    /**
     * A single thread, so the async updates and the procedure mapping run one at a time, in the
     * order they were submitted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private final ChatMessageMetaDataMapper mChatMessageMetaDataMapper = new ChatMessageMetaDataMapper();

    private final LogicProcedureMapper mLogicProcedureMapper = new LogicProcedureMapper();

    /**
     * The factory is overridable and runs during field initialisation. An override therefore runs
     * before a subclass's own fields and constructor body are set.
     */
    protected KnowledgeEntitiesManager mKnowledgeEntitiesManager = createKnowledgeEntitiesManager();

    /**
     * A null ID returns null without querying. The ID is escaped and quoted with sqlEscapeString
     * before it is put into the selection. Unlike getTicketByTicketId, custom fields are not
     * filled in.
     */
    @Nullable
    public Ticket getTicketByDialogID(String aDialogID) {
        if (aDialogID == null) {
            return null;
        }

        String selection = String.format("%s=%s",
                TicketsTable.COLUMN_QB_DIALOG_ID.getColumnName(), DatabaseUtils.sqlEscapeString(aDialogID));

        Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKETS_TABLE, null, selection, null,
                "LIMIT 1");

        if (cursor != null) {
            try {

                if (cursor.moveToFirst()) {
                    return mTicketMapper.createEntity(cursor);
                }
            } finally {
                cursor.close();
            }

        }
        return null;
    }

    @Nullable
    public Ticket getTicketByTicketId(int aTicketId) {

        // An ID of 0 is treated as "no ticket" and never queried.
        if (aTicketId == 0)
            return null;

        String args = TicketsTable.COLUMN_FB_TICKET_ID.getColumnName() + " = " + aTicketId;

        Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKETS_TABLE, null, args, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Ticket ticket = mTicketMapper.createEntity(cursor);
                    // Custom fields are loaded synchronously on the caller's thread before the
                    // ticket is returned. Only the first matching row is used.
                    populateTicketWithCustomFieldsSync(ticket);
                    return ticket;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    @Nullable
    public ChatMsgMetaData getMessageById(String aMessageId) {
        String args = ChatMessagesTable.COLUMN_QB_MESSAGE_ID.getColumnName() + " = " + createColumnValueString(aMessageId);

        Cursor c = mContentResolver.query(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE, null, args, null, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            } else {
                return mChatMessageMetaDataMapper.createEntity(c);
            }
        } finally {
            c.close();
        }
    }

    /**
     * The first branch handles an active ticket that no longer exists, so the second branch can
     * safely call a method on updatedTicket. An inactive ticket always goes to onTicketAlive, even
     * when the lookup returns null.
     */
    public void getUpdatedTicketStatus(Ticket ticket, TicketStatusCallback callback) {
        Ticket updatedTicket = getInstance().getTicketByTicketId(ticket.getTicketId());
        if(ticket.isActive() && updatedTicket == null){
            callback.onTicketReassigned();
        } else if(ticket.isActive() && !updatedTicket.isActive()) {
            callback.onTicketClosed();
        }else{
            callback.onTicketAlive(updatedTicket);
        }
    }

    /**
     * A ticket missing from the database counts as inactive.
     */
    public boolean isTicketActive(int ticketId){
        Ticket ticket = getInstance().getTicketByTicketId(ticketId);
        if(ticket == null){
            return false;
        }
        return ticket.isActive();
    }

    /**
     * Maps and bulk-inserts the list in batches of 100 rows, so 250 entities take three calls of
     * 100, 100 and 50. The returned count is the sum of what bulkInsert reports, which can be
     * lower than the list size. Listeners for aUriID are notified even when the list is empty.
     */
    protected <T> Pair<Integer, String> insertBulkEntitiesSync(int aUriID, DbEntityMapper<T, ?> aMapper, List<T> aEntitiesList, Uri aUri, String methodOriginator) {
        if (aEntitiesList.isEmpty()) {
            handleInsertOrUpdateFinished(aUriID);
            return new Pair<>(0, "nothing to insert into " + methodOriginator);
        }

        SystemClock.elapsedRealtime();
        int totalNumberOfDBRowsInserted = 0;

        // insert in batches of 100 rows
        for (int start = 0; start < aEntitiesList.size(); start += 100) {
            int end = Math.min(start + 100, aEntitiesList.size());

            List<T> subset = aEntitiesList.subList(start, end);

            ContentValues[] contentValues = new ContentValues[subset.size()];
            int index = 0;
            for (T entity : subset) {
                contentValues[index] = aMapper.getContentValues(entity);
                index++;
            }
            int numberOfItemsInserted = BaseTalsaTraApplication.getContext().getContentResolver().bulkInsert(aUri, contentValues);
            totalNumberOfDBRowsInserted += numberOfItemsInserted;
        }

        handleInsertOrUpdateFinished(aUriID);

        final String msg = totalNumberOfDBRowsInserted + " rows was insert into " + methodOriginator;

        return new Pair<>(totalNumberOfDBRowsInserted, msg);
    }

    public KnowledgeEntitiesManager getKnowledgeEntitiesDbManager(){
        return mKnowledgeEntitiesManager;
    }

    public class ProceduresManager {

        /**
         * Maps the rows on the executor instead of the caller's thread. A null cursor still
         * delivers an empty list to the callback.
         */
        private void onGetLogicProceduresQueryComplete(Cursor aCursor, IOnQueryComplete<List<ProcedureData>> aCompleteCallback) {

            mExecutor.execute(() -> {
                final ArrayList<ProcedureData> procedures = new ArrayList<>();
                if (aCursor == null) {
                    postResultOnHandler(procedures, aCompleteCallback);
                    return;
                }

                try {

                    if (aCursor.moveToFirst()) {
                        do {
                            ProcedureData entity = mLogicProcedureMapper.createEntity(aCursor);
                            procedures.add(entity);
                        } while (aCursor.moveToNext());
                    }
                } finally {
                    //release the cursor at the end
                    aCursor.close();
                }

                postResultOnHandler(procedures, aCompleteCallback);
            });
        }


    }


    /**
     * A non-static inner class, so it shares the outer content resolver and executor. Mapper
     * factories run during field initialisation, before any subclass constructor body.
     */
    public class KnowledgeEntitiesManager {
        protected KnowledgeEntityMapper mKnowledgeBaseEntityMapper = initKnowledgeBaseEntityMapper();

        private final KnowledgeEntityDbMapper mKnowledgeEntityDbMapper = new KnowledgeEntityDbMapper();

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

        protected KnowledgeAssetMapper initKnowledgeAssetMapper() {
            return new KnowledgeAssetMapper();
        }

        protected KnowledgeEntityMapper initKnowledgeBaseEntityMapper() { return new KnowledgeEntityMapper(); }

        public KnowledgeEntityMapper getKnowledgeBaseEntityMapper() { return mKnowledgeBaseEntityMapper; }
        public KnowledgeProceduresMapper getProceduresMapper() { return mProceduresMapper; }
        public KnowledgeFolderMapper getKnowledgeFolderMapper() { return mKnowledgeFolderMapper; }
        public KnowledgeDocumentMapper getKnowledgeDocumentMapper() { return mKnowledgeDocumentMapper; }
        public KnowledgeAudioMapper getKnowledgeAudioMapper() { return mKnowledgeAudioMapper; }
        public KnowledgeImageMapper getKnowledgeImageMapper() { return mKnowledgeImageMapper; }
        public KnowledgeSnippetMapper getKnowledgeSnippetMapper() { return mKnowledgeSnippetMapper; }
        public KnowledgeVideoMapper getKnowledgeVideoMapper() { return mKnowledgeVideoMapper; }
        public KnowledgeProcedureStepsMapper getProcedureStepsMapper() { return mProcedureStepsMapper; }
        public KnowledgeProcedureActionsMapper getProcedureActionsMapper() { return mProcedureActionsMapper; }

        public Pair<Integer, String> insertKnowledgeBaseEntitiesSync(List<KnowledgeBaseEntity> aKnowledgeBaseEntities) {
            return insertBulkEntitiesSync(9, mKnowledgeBaseEntityMapper, aKnowledgeBaseEntities, TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, "KnowledgeBaseEntity");
        }

        /**
         * Adds the base entity row first, then a row in the matching media table. The type match
         * is case-sensitive, and any other type gets only the base row.
         */
        public void insertKnowledgeItemIdSync(int itemId, String type){
            mContentResolver.insert(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, mKnowledgeEntityDbMapper.getContentValuesForItemIdInsert(itemId, type));

            switch (type){
                case "IMAGE": mContentResolver.insert(TalsatraUriMatcher.URI_KNOWLEDGE_IMAGE_TABLE, mKnowledgeImageMapper.getContentValuesForItemIdInsert(itemId)); break;
                case "VIDEO": mContentResolver.insert(TalsatraUriMatcher.URI_KNOWLEDGE_VIDEO_TABLE, mKnowledgeVideoMapper.getContentValuesForItemIdInsert(itemId)); break;
                case "AUDIO": mContentResolver.insert(TalsatraUriMatcher.URI_KNOWLEDGE_AUDIO_TABLE, mKnowledgeAudioMapper.getContentValuesForItemIdInsert(itemId)); break;
                case "DOCUMENT": mContentResolver.insert(TalsatraUriMatcher.URI_KNOWLEDGE_DOCUMENT_TABLE, mKnowledgeDocumentMapper.getContentValuesForItemIdInsert(itemId)); break;
            }
        }

        public Pair<Integer, String> insertKnowledgeBaseEntitySync(KnowledgeBaseEntity aEntity) {
            return insertKnowledgeBaseEntitiesSync(Collections.singletonList(aEntity));
        }

        public Integer generateTempKnowledgeItemID() {
            Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, new String[]{"MIN(" + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME + ") AS min_id"}, null, null, null);
            if (cursor == null) {
                return -1;
            } else {
                try {
                    cursor.moveToFirst();
                    int min = cursor.getInt(cursor.getColumnIndex("min_id"));
                    // Temporary IDs count downward below the smallest stored ID. A minimum of -3
                    // gives -4, and a minimum of 0 gives -1. A positive minimum also gives -1, so
                    // the result is never positive.
                    return (min <= 0) ? (min - 1) : -1;
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }

        public void updateKnowledgeBaseEntityActionASync(int aItemId, String aColumn, boolean aNewValue){
            mExecutor.execute(() -> updateKnowledgeBaseEntityActionSync(aItemId, aColumn, aNewValue));
        }

        /**
         * Reads the whole row, changes one flag or counter in memory, and writes the full row back
         * through the bulk insert path. A missing row or a failed query returns a count of 0 and
         * writes nothing. An unrecognised aColumn still rewrites the row unchanged.
         */
        public Pair<Integer, String> updateKnowledgeBaseEntityActionSync(int aItemId, String aColumn, boolean aNewValue){

            ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();

            // Builds the item-id selection for the single row that will be read and rewritten.
            String args = KnowledgeFolderTable.COLUMN_ITEM_ID.COLUMN_NAME + " IS " + createColumnValueString(String.valueOf(aItemId));

            KnowledgeBaseEntityDB entityDb = null;
            try (Cursor cursor = contentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, null, args, null, null)) {

                if (cursor != null) {

                    cursor.getCount();

                    if (cursor.moveToFirst()) {
                        entityDb = mKnowledgeEntityDbMapper.createEntity(cursor);
                    }
                }

                if (entityDb == null) {
                    return new Pair<>(0, "can't update " + aColumn + ", for id "+ aItemId+" newValue "+aNewValue);
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to updateKnowledgeBaseEntityActionSync", e);
                return new Pair<>(0, "can't update " + aColumn + ", for id "+ aItemId+" newValue "+aNewValue);
            }

            switch (aColumn){
                case "SAVE_OFFLINE": entityDb.setSelfSavedOffline(aNewValue); break;
                case "LIKE":
                    // Adds or removes one like, but never goes below 0. With 0 likes, an unlike
                    // keeps it at 0.
                    entityDb.setLikesCount(entityDb.getLikesCount() + (aNewValue?1:-1) >= 0 ? entityDb.getLikesCount() + (aNewValue?1:-1) : 0);
                    entityDb.setSelfLiked(aNewValue); break;
                case "FAVORITE": entityDb.setMyFavorite(aNewValue); break;
                case "VIEW":
                    // Views are counted only on the first view. With 4 views and isSelfViewed
                    // false the count becomes 5, and once it is already viewed it stays at 4.
                    entityDb.setViewsCount(entityDb.isSelfViewed() ? entityDb.getViewsCount() : entityDb.getViewsCount() + 1);
                    entityDb.setSelfViewed(aNewValue); break;
            }

            return insertBulkEntitiesSync(9, mKnowledgeEntityDbMapper, Collections.singletonList(entityDb), TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, "KnowledgeBaseEntity");
        }

        /**
         * Builds one value map per item, all with the same owner, and applies them in one column
         * update keyed by item ID.
         */
        public void updateKnowledgeBaseEntitiesOwnerStateSync(int[] aItemIds, int aOwnerID, String aRealName) {
            List<Map<String, Object>> valuesList = new ArrayList<>();
            for (int itemId : aItemIds) {
                BaseEntityUpdateValuesBuilder builder = new BaseEntityUpdateValuesBuilder(itemId);
                builder.setItemOwner(aOwnerID, aRealName);
                Map<String, Object> values = builder.build();
                valuesList.add(values);
            }

            DataBaseManager.getInstance().updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    KnowledgeBaseEntityTable.COLUMN_ITEM_ID, valuesList);
            AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
        }

        public void updateKnowledgeBaseEntitiesWithActionAsync(int[] aItemIds, String aAction, boolean aNewVal) {
            mExecutor.execute(() -> updateKnowledgeBaseEntitiesWithActionSync(aItemIds, aAction, aNewVal));
        }
        public void updateKnowledgeBaseEntitiesWithActionSync(int[] aItemIds, String aAction, boolean aNewVal) {
            updateKnowledgeBaseEntitiesWithActionSync(aItemIds, 0L, aAction, aNewVal);
        }
        /**
         * Only "SAVE_OFFLINE" adds a field to the builder. A timestamp of 0 or less leaves the
         * stored update time untouched, which is what the shorter overload relies on.
         */
        public void updateKnowledgeBaseEntitiesWithActionSync(int[] aItemIds, long aServerUpdateTimestamp, String aAction, boolean aNewVal) {
            List<Map<String, Object>> valuesList = new ArrayList<>();
            for (int itemId : aItemIds) {
                BaseEntityUpdateValuesBuilder builder = new BaseEntityUpdateValuesBuilder(itemId);

                switch (aAction) {
                    case "SAVE_OFFLINE": builder.setIsSavedOffline(aNewVal);
                                         if (aServerUpdateTimestamp > 0) builder.setUpdateTimestamp(aServerUpdateTimestamp);
                                         break;
                }
                Map<String, Object> values = builder.build();
                valuesList.add(values);
            }
            DataBaseManager.getInstance().updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    KnowledgeBaseEntityTable.COLUMN_ITEM_ID, valuesList);
            // The completion notice is posted to the UI thread only after the synchronous update
            // returns.
            AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
        }

        /**
         * Runs synchronously on the caller's thread. Only the completion notice is moved to the UI
         * thread.
         */
        public void updateKnowledgeBaseEntitiesWithParentName(int[] aItemIds, String aParentName) {
            List<Map<String, Object>> valuesList = new ArrayList<>();
            for (int itemId : aItemIds) {
                BaseEntityUpdateValuesBuilder builder = new BaseEntityUpdateValuesBuilder(itemId);
                builder.setParentName(aParentName);
                Map<String, Object> values = builder.build();
                valuesList.add(values);
            }
            DataBaseManager.getInstance().updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    KnowledgeBaseEntityTable.COLUMN_ITEM_ID, valuesList);
            AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
        }
    }

    /**
     * Callback for a ticket lookup in the database: found, with the ticket, or not found.
     */
    public interface OnDBTicketFoundListener {
        void onTicketFound(@Nullable Ticket aTicket);

        void onTicketNotFound();
    }

    public interface OnDatabaseOperationFinishedListener {
        void onOperationFinished();
    }

    public interface OnDBTicketPopulatedWithFieldsListener {
        void onTicketPopulated(Ticket aTicket);
    }

    /**
     * Outcome of re-reading a ticket in getUpdatedTicketStatus.
     */
    public interface TicketStatusCallback {
        void onTicketClosed();

        void onTicketReassigned();

        void onTicketAlive(Ticket ticket);
    }

}
