package com.talsatra.common.persistence;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.entities.ticket.TicketLightFieldData;
import com.talsatra.common.entities.tools.logic.ProcedureData;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.LightField;
import com.talsatra.common.persistence.logic.tables.mappers.LogicProcedureMapper;
import com.talsatra.common.persistence.tables.TicketsTable;
import com.talsatra.common.persistence.tables.mappers.ChatMessageMapper;
import com.talsatra.common.persistence.tables.mappers.ChatMessageMetaDataMapper;
import com.talsatra.common.persistence.tables.mappers.ImageChatMessageRequestMapper;
import com.talsatra.common.persistence.tables.mappers.TicketFieldsValuesMapper;
import com.talsatra.common.persistence.tables.mappers.TicketMapper;
import com.talsatra.common.persistence.tables.mappers.TicketRecipientsMapper;
import com.talsatra.common.persistence.tables.mappers.TicketTaskActionMediaDownloadsMapper;
import com.talsatra.common.persistence.tables.mappers.TicketTaskMapper;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.TicketUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataBaseManager extends AbsDataBaseManager {

    private final static String LOG_TAG = "DataBaseManager";

    protected final static boolean DEBUG_EXTRA_LOGS = false;

    private static final int NUMBER_OF_FAIL_TO_PRINT_LIMIT = 10;

    private static final int MAX_APPLY_BATCH_LIMIT = 100;

    private static DataBaseManager mInstance;

    /**
     * Tokens route async completions to their handlers. Each value must stay unique across this
     * class and any subclass that adds tokens.
     */
    private final static int TOKEN_QUERY_TICKETS = 1;

    private final static int TOKEN_QUERY_MESSAGES = 2;
    private final static int TOKEN_QUERY_REQUESTS = 3;
    private final static int TOKEN_QUERY_MESSAGES_META_DATA = 4;
    private final static int TOKEN_QUERY_TICKET_RECIPIENTS = 5;

    private final static int TOKEN_SPACES = 6;

    private final static int TOKEN_QUERY_SCENES = 7;
    private final static int TOKEN_PROCEDURE = 8;

    private final static int TOKEN_KNOWLEDGE_BASE_ENTITY_LIST = 9;
    private final static int TOKEN_KNOWLEDGE_BASE_ENTITY_ITEM = 10;
    private final static int TOKEN_KNOWLEDGE_FOLDER_LIST = 11;
    private final static int TOKEN_KNOWLEDGE_FOLDER_ITEM = 12;
    private final static int TOKEN_KNOWLEDGE_FOLDER_FILES_LIST = 13;
    private final static int TOKEN_KNOWLEDGE_AUDIO_LIST = 14;
    private final static int TOKEN_KNOWLEDGE_AUDIO_ITEM = 15;
    private final static int TOKEN_KNOWLEDGE_DOCUMENT_LIST = 16;
    private final static int TOKEN_KNOWLEDGE_DOCUMENT_ITEM = 17;
    private final static int TOKEN_KNOWLEDGE_IMAGE_LIST = 18;
    private final static int TOKEN_KNOWLEDGE_IMAGE_ITEM = 19;
    private final static int TOKEN_KNOWLEDGE_SNIPPET_LIST = 20;
    private final static int TOKEN_KNOWLEDGE_SNIPPET_ITEM = 21;
    private final static int TOKEN_KNOWLEDGE_VIDEO_FILES_LIST = 22;
    private final static int TOKEN_KNOWLEDGE_VIDEO_FILES_ITEM = 23;
    private final static int TOKEN_KNOWLEDGE_BASE_ENTITY_IDS = 24;

    private final static int TOKEN_QUERY_MESSAGES_READ_STATE = 25;
    private final static int TOKEN_KNOWLEDGE_PROCEDURE_STEPS_LIST = 26;
    private final static int TOKEN_KNOWLEDGE_PROCEDURE_STEP_ACTIONS_LIST = 27;
    private final static int TOKEN_KNOWLEDGE_PROCEDURES_LIST = 28;
    private final static int TOKEN_KNOWLEDGE_PROCEDURE_ITEM = 29;

    private final static int TOKEN_TICKET_TASKS = 30;
    private final static int TOKEN_KNOWLEDGE_ASSET_LIST = 31;
    private final static int TOKEN_KNOWLEDGE_ASSET_ITEM = 32;
    private final static int TOKEN_KNOWLEDGE_ASSET_SCENES_LIST = 33;
    private final static int TOKEN_KNOWLEDGE_ASSET_SCENE_ITEM = 34;
    private final static int TOKEN_KNOWLEDGE_ASSET_NODES_LIST = 35;
    private final static int TOKEN_KNOWLEDGE_ASSET_NODE_ITEM = 36;
    private final static int TOKEN_SPATIAL_REALTIME_TAGS = 37;

    private final TicketMapper mTicketMapper = new TicketMapper();
    private final TicketFieldsValuesMapper mTicketFieldsValuesMapper = new TicketFieldsValuesMapper();
    private final ImageChatMessageRequestMapper mImageChatMessageRequestMapper = new ImageChatMessageRequestMapper();
    private final ChatMessageMetaDataMapper mChatMessageMetaDataMapper = new ChatMessageMetaDataMapper();
    private final ChatMessageMapper mChatMessageMapper = new ChatMessageMapper();
    private final TicketRecipientsMapper mTicketRecipientsMapper = new TicketRecipientsMapper();
    private final LogicProcedureMapper mLogicProcedureMapper = new LogicProcedureMapper();

    private final TicketTaskMapper mTicketTaskMapper = new TicketTaskMapper();

    private final TicketTaskActionMediaDownloadsMapper mTicketTaskActionMediaDownloadsMapper = new TicketTaskActionMediaDownloadsMapper();

    /**
     * One worker thread keeps cursor-to-entity mapping off the main thread and in order. mHandler
     * posts results back to the main thread.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final ProceduresManager mProceduresManager = new ProceduresManager();

    protected KnowledgeEntitiesManager mKnowledgeEntitiesManager;

    public DataBaseManager(Context context, Uri[] tables) {
        super(context, tables);
        // This runs inside the constructor, so an override of createKnowledgeEntitiesManager runs
        // before the subclass's own fields are initialized.
        mKnowledgeEntitiesManager = createKnowledgeEntitiesManager();
    }

    protected KnowledgeEntitiesManager createKnowledgeEntitiesManager() {
        return new KnowledgeEntitiesManager();
    }

    public static Uri[] getInitialTableList() {
        return new Uri[]{TalsatraUriMatcher.URI_TICKETS_TABLE,
                TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE,
                TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE,
                TalsatraUriMatcher.URI_IMAGE_CHAT_MESSAGES_REQUESTS_TABLE,
                TalsatraUriMatcher.URI_TICKET_RECIPIENTS_TABLE,
                TalsatraUriMatcher.URI_SPACES_TABLE,
                TalsatraUriMatcher.URI_SCENE_TABLE,
                TalsatraUriMatcher.URI_PROCEDURE_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_AUDIO_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_DOCUMENT_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_IMAGE_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_VIDEO_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_STEPS_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_ACTIONS_TABLE,
                TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_REFERENCES_TABLE,
                TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS,
                TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_NODE_TABLE,
                TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_SCENE_TABLE,
                TalsatraUriMatcher.URI_SPATIAL_NODE_COMMENTS_DATA,
                TalsatraUriMatcher.URI_SPATIAL_REALTIME_TAGS_TABLE
        };
    }

    /**
     * This is a lazy singleton built on the application context with the initial table list. It is
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DataBaseManager getInstance() {
        if (mInstance == null) {
            mInstance = new DataBaseManager(BaseTalsaTraApplication.getContext(), getInitialTableList());
        }
        return mInstance;
    }

    private ContentProviderOperation getContentProviderOperation(Uri uri,
                                                                 List<TableColumn> tableColumns,
                                                                 @NonNull Map<String, ?> item) {
        String[] columnValues = new String[tableColumns.size()];
        int index = 0;
        for (TableColumn tableColumn : tableColumns) {
            // Selection args are filled in the same order as tableColumns, so the selection built
            // from that same list below must keep that order. An INTEGER key goes through
            // String.valueOf, a TEXT key is cast, and a column of any other type gets a null arg.
            Object value = item.get(tableColumn.COLUMN_NAME);
            switch (tableColumn.getColumnType()) {
                case "INTEGER":
                    columnValues[index] = String.valueOf(value);
                    break;
                case "TEXT":
                    columnValues[index] = (String) value;
                    break;
                default:
                    columnValues[index] = null;
            }
            index++;
        }

        ContentValues contentValues = new ContentValues();
        // Every non-null entry in the item becomes a new value, including the key columns. A null
        // entry is skipped, so it never clears a column, and values of types not listed below are
        // dropped without notice.
        for (String columnName : item.keySet()) {
            Object value = item.get(columnName);
            if (value == null) continue;
            if (value instanceof Long) {
                contentValues.put(columnName, (long) value);
            } else if (value instanceof Byte) {
                contentValues.put(columnName, (byte) value);
            } else if (value instanceof Short) {
                contentValues.put(columnName, (short) value);
            } else if (value instanceof Integer) {
                contentValues.put(columnName, (int) value);
            } else if (value instanceof Float) {
                contentValues.put(columnName, (float) value);
            } else if (value instanceof Double) {
                contentValues.put(columnName, (double) value);
            } else if (value instanceof Boolean) {
                contentValues.put(columnName, (boolean) value);
            } else if (value instanceof String) {
                contentValues.put(columnName, (String) value);
            }
        }

        return ContentProviderOperation.newUpdate(uri)
                .withSelection(createColumnsQueryString(tableColumns, "AND"), columnValues)
                .withValues(contentValues)
                .build();
    }

    private void updateColumnSync(@NonNull Uri uri, @NonNull TableColumn tableColumn, @NonNull List<Map<String, Object>> items) {
        updateColumnSync(uri, Collections.singletonList(tableColumn), items);
    }

    private void updateColumnSync(@NonNull Uri uri, @NonNull List<TableColumn> tableColumns, @NonNull List<Map<String, Object>> items) {
        // There is one update operation per item, in item order, all sent in a single applyBatch,
        // so result[i] belongs to items.get(i).
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(items.size());
        for (Map<String, Object> item : items) {
            operations.add(getContentProviderOperation(uri, tableColumns, item));
        }

        try {
            ContentProviderResult[] result = BaseTalsaTraApplication.getContext()
                    .getContentResolver()
                    .applyBatch(TalsatraUriMatcher.CONTENT_AUTHORITY, operations);

            int numberOfSuccess = 0;
            int numberOfFailures = 0;
            ArrayList<Integer> failedItemsIndex = new ArrayList<>();
            for (int i = 0; i < result.length; i++) {
                // A count of 0 means no row matched that item's key columns. This is counted as a
                // failure and nothing is inserted in its place.
                if (result[i].count == 0) {
                    numberOfFailures++;
                    // Only the first NUMBER_OF_FAIL_TO_PRINT_LIMIT failing indexes are kept for
                    // logging, while numberOfFailures still counts all of them.
                    if (failedItemsIndex.size() < NUMBER_OF_FAIL_TO_PRINT_LIMIT) {
                        failedItemsIndex.add(i);
                    }
                } else {
                    numberOfSuccess++;
                }
            }

            Log.d(LOG_TAG, "updateColumnSync number of update " + numberOfSuccess);

            if (numberOfFailures > 0) {
                Log.e(LOG_TAG, "updateColumnSync number of items fail to update " + numberOfFailures);
                for (int failedItemIndex : failedItemsIndex) {
                    ContentProviderOperation operation = operations.get(failedItemIndex);
                    // These operations are built without back-references, so resolving against an
                    // empty results array returns the selection args as they were given. Index 0
                    // is the value of the first key column.
                    String[] selectionArg = operation.resolveSelectionArgsBackReferences(new ContentProviderResult[1], 1);
                    Log.e(LOG_TAG, "fail to perform update for id: " + selectionArg[0]);
                }
            }
        } catch (Exception e) {
            // Any failure of the batch is only logged. The caller gets no result and cannot tell
            // how many rows changed.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public void registerToTicketsDbChange(ContentObserver contentObserver) {
        registerToDbChanges(TalsatraUriMatcher.URI_TICKETS_TABLE, contentObserver);
    }

    public void unregisterToTicketsDbChange(ContentObserver contentObserver) {
        // Unregistering takes only the observer, so it removes that observer whichever table it
        // was registered for. The same applies to the chat messages variant.
        unregisterToDbChanges(contentObserver);
    }

    public void registerToChatMessagesDbChange(ContentObserver contentObserver) {
        registerToDbChanges(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE, contentObserver);
    }

    public void unregisterToChatMessagesDbChange(ContentObserver contentObserver) {
        unregisterToDbChanges(contentObserver);
    }

    public class ProceduresManager {

        private void onGetLogicProceduresQueryComplete(Cursor cursor,
                                                       IOnQueryComplete<List<ProcedureData>> onCompleteListener) {
            // Cursor mapping runs on the single worker thread, so results are built in the order
            // the queries completed. They are then handed to postResultOnHandler.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ProcedureData> procedures = new ArrayList<>();
                    // A null cursor still reports back, with an empty list, so the listener is
                    // always called.
                    if (cursor == null) {
                        postResultOnHandler(procedures, onCompleteListener);
                        return;
                    }
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                ProcedureData procedure = mLogicProcedureMapper.createEntity(cursor);
                                procedures.add(procedure);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        // The cursor is closed even if a mapper throws. In that case no result is
                        // posted.
                        cursor.close();
                    }
                    postResultOnHandler(procedures, onCompleteListener);
                }
            });
        }
    }

    /**
     * Local tickets use negative ids; returns one below the lowest one stored.
     */
    public int generateTempTicketId() {
        int id = 0;
        // Only ids whose text starts with "-" are read. For example, with stored ids -3 and -7 the
        // lowest is -7 and -8 is returned. With no negative ids the result is -1.
        Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKETS_TABLE,
                new String[]{TicketsTable.COLUMN_FB_TICKET_ID.COLUMN_NAME},
                createColumnStartsWithString(TicketsTable.COLUMN_FB_TICKET_ID, "-"),
                null,
                null);
        if (cursor == null) {
            // A null cursor gives -1 whether or not negative ids are already stored.
            return -1;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    int ticketId = cursor.getInt(cursor.getColumnIndex(TicketsTable.COLUMN_FB_TICKET_ID.COLUMN_NAME));
                    if (ticketId < id) {
                        id = ticketId;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // If reading fails partway, the lowest id seen so far is still used for the result.
            Log.e(LOG_TAG, "Failed to generate temp ticket id", e);
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return id - 1;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // The cookie is the completion listener passed with the query and is cast without a type
        // check. Its result type must match the handler chosen by the token.
        switch (token) {
            case TOKEN_QUERY_TICKETS: {
                onGetTicketsQueryComplete(cursor, (IOnQueryComplete) cookie);
                break;
            }
            case TOKEN_QUERY_MESSAGES: {
                onGetChatMessagesQueryComplete(cursor, (IOnQueryComplete) cookie);
                break;
            }
            case TOKEN_QUERY_REQUESTS: {
                onGetImageChatMessagesRequestQueryComplete(cursor, (IOnQueryComplete) cookie);
                break;
            }
            case TOKEN_QUERY_MESSAGES_META_DATA: {
                onGetChatMessagesMetaDataQueryComplete(cursor, (IOnQueryComplete) cookie);
                break;
            }
            case TOKEN_QUERY_TICKET_RECIPIENTS: {
                onGetTicketRecipientsQueryComplete(cursor, (IOnQueryComplete) cookie);
                break;
            }
            case TOKEN_PROCEDURE: {
                mProceduresManager.onGetLogicProceduresQueryComplete(cursor, (IOnQueryComplete) cookie);
                break;
            }
            case TOKEN_KNOWLEDGE_BASE_ENTITY_LIST: {
                mKnowledgeEntitiesManager.onGetBaseEntitiesQueryComplete(cursor, (IOnQueryComplete) cookie);
                break;
            }
            case TOKEN_KNOWLEDGE_BASE_ENTITY_ITEM: {
                mKnowledgeEntitiesManager.onGetBaseEntityQueryComplete(cursor, (IOnQueryComplete) cookie);
                break;
            }
            case TOKEN_QUERY_MESSAGES_READ_STATE: {
                onGetChatMessagesReadStateQueryComplete(cursor, (IOnQueryComplete) cookie);
                break;
            }
            // All single-item and id lookups share one generic handler. Their tokens differ only
            // to keep the callers apart.
            case TOKEN_KNOWLEDGE_FOLDER_ITEM:
            case TOKEN_KNOWLEDGE_AUDIO_ITEM:
            case TOKEN_KNOWLEDGE_DOCUMENT_ITEM:
            case TOKEN_KNOWLEDGE_IMAGE_ITEM:
            case TOKEN_KNOWLEDGE_SNIPPET_ITEM:
            case TOKEN_KNOWLEDGE_VIDEO_FILES_ITEM:
            case TOKEN_KNOWLEDGE_BASE_ENTITY_IDS:
            case TOKEN_KNOWLEDGE_PROCEDURE_ITEM:
            case TOKEN_KNOWLEDGE_ASSET_ITEM:
            case TOKEN_KNOWLEDGE_ASSET_SCENE_ITEM:
            case TOKEN_KNOWLEDGE_ASSET_NODE_ITEM: {
                mKnowledgeEntitiesManager.onGetKnowledgeItemsQueryComplete(cursor, (IOnQueryComplete) cookie);
                break;
            }
            case TOKEN_TICKET_TASKS: {
                onGetTicketTasksQueryComplete(cursor, (IOnQueryComplete) cookie);
                break;
            }
            // Tokens not listed here, including list tokens such as TOKEN_SPACES, get no callback
            // from this method.
            default:
                return;
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        Log.d(LOG_TAG, "onDeleteComplete() token = " + token + ", cookie = " + cookie + ", result = " + result);
        String updateAction = null;
        // This mapping is separate from getUpdateActionByToken, so deletes and inserts broadcast
        // different sets of actions. For example, TOKEN_KNOWLEDGE_FOLDER_FILES_LIST is announced
        // only on delete.
        switch (token) {
            case TOKEN_SPACES:
                updateAction = "com.talsatra.common.ACTION_COSMIC_SPACES_UPDATE";
                break;
            case TOKEN_PROCEDURE:
                updateAction = "com.talsatra.common.ACTION_LOGIC_PROCEDURE_UPDATE";
                break;
            case TOKEN_KNOWLEDGE_BASE_ENTITY_LIST:
                updateAction = "com.talsatra.common.ACTION_KNOWLEDGE_BASE_ENTITIES_UPDATE";
                break;
            case TOKEN_KNOWLEDGE_FOLDER_FILES_LIST: {
                updateAction = "com.talsatra.common.ACTION_KNOWLEDGE_FOLDER_FILES_LIST_UPDATE";
                break;
            }
            default:
                break;
        }
        // Deletes for any other token finish silently. The broadcast is local to this app's
        // process.
        if (!TextUtils.isEmpty(updateAction)) {
            Intent intent = new Intent(updateAction);
            LocalBroadcastManager.getInstance(BaseTalsaTraApplication.getContext())
                    .sendBroadcast(intent);
        }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        handleInsertOrUpdateFinished(token);
    }

    @Override
    protected void onBulkInsertComplete(int token, Object cookie, int result) {
        handleInsertOrUpdateFinished(token);
    }

    protected void handleInsertOrUpdateFinished(int token) {
        Log.d(LOG_TAG, "handleInsertOrUpdateFinished() token = " + token);
        // Subclasses can extend getUpdateActionByToken to announce more tables. A null or empty
        // action means nothing is broadcast.
        String updateAction = getUpdateActionByToken(token);
        if (!TextUtils.isEmpty(updateAction)) {
            Intent intent = new Intent(updateAction);
            LocalBroadcastManager.getInstance(BaseTalsaTraApplication.getContext())
                    .sendBroadcast(intent);
        }
    }

    /**
     * The list and item tokens of the same entity map to one action, so listeners refresh the same
     * way after either kind of write.
     */
    protected String getUpdateActionByToken(int token) {
        switch (token) {
            case TOKEN_SPACES:
                return "com.talsatra.common.ACTION_COSMIC_SPACES_UPDATE";
            case TOKEN_PROCEDURE:
                return "com.talsatra.common.ACTION_LOGIC_PROCEDURE_UPDATE";
            case TOKEN_KNOWLEDGE_BASE_ENTITY_LIST:
                return "com.talsatra.common.ACTION_KNOWLEDGE_BASE_ENTITIES_UPDATE";
            case TOKEN_KNOWLEDGE_PROCEDURES_LIST:
            case TOKEN_KNOWLEDGE_PROCEDURE_ITEM:
                return "com.talsatra.common.ACTION_KNOWLEDGE_PROCEDURE_UPDATE";
            case TOKEN_KNOWLEDGE_ASSET_LIST:
            case TOKEN_KNOWLEDGE_ASSET_ITEM:
                return "com.talsatra.common.ACTION_KNOWLEDGE_ASSETS_UPDATE";
            case TOKEN_KNOWLEDGE_ASSET_SCENES_LIST:
            case TOKEN_KNOWLEDGE_ASSET_SCENE_ITEM:
                return "com.talsatra.common.ACTION_KNOWLEDGE_AR_SCENES_UPDATE";
            case TOKEN_KNOWLEDGE_ASSET_NODES_LIST:
            case TOKEN_KNOWLEDGE_ASSET_NODE_ITEM:
                return "com.talsatra.common.ACTION_KNOWLEDGE_AR_SCENE_NODES_UPDATE";
            case TOKEN_SPATIAL_REALTIME_TAGS:
                return "com.talsatra.common.ACTION_SPATIAL_REALTIME_TAGS_UPDATE";
            default:
                return null;
        }
    }

    public <T extends CustomFieldsHolder> void insertKnowledgeFieldValuesSync(List<T> entities) {
        // Every entity's fields are stored with the parent entity "snippet", whatever the entity's
        // type.
        for (T entity : entities) {
            insertFieldValuesSync(TicketUtils.convertBaseToLightFields(entity.getFields()),
                    entity.getHolderId(), "snippet");
        }
    }

    private void insertFieldValuesSync(List<LightField> ticketCustomFields, int holderId, String parentEntity) {
        List<TicketLightFieldData> ticketFields = new ArrayList<>();
        // Only LightField entries are stored, and any other field is skipped. An empty list still
        // issues a bulkInsert with an empty array.
        for (BaseField field : ticketCustomFields) {
            if (field instanceof LightField) {
                ticketFields.add(new TicketLightFieldData(holderId, parentEntity, (LightField) field));
            }
        }
        ContentValues[] contentValuesArray = new ContentValues[ticketFields.size()];
        for (int i = 0; i < ticketFields.size(); i++) {
            contentValuesArray[i] = mTicketFieldsValuesMapper.getContentValues(ticketFields.get(i));
        }

        Uri uri = new Uri.Builder()
                .scheme(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE.getScheme())
                .authority(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE.getAuthority())
                .path(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE.getPath())
                .appendQueryParameter("update", String.valueOf(false))
                .build();

        mContentResolver.bulkInsert(uri, contentValuesArray);
    }
}
