package com.talsatra.common.persistence;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SparseArrayCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.util.CollectionUtils;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeArSceneNode;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAssetArScene;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAudio;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeCustomFieldsHolderItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDocument;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeFolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeItemInterface;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedure;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureAction;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeProcedureStep;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSnippet;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeVideo;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAudioEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeDocumentEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeVideoEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.ticketServerInterface.responses.TicketRecipient;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.values.TicketTaskActionMediaDownloadItem;
import com.talsatra.common.entities.ChatMsgMetaData;
import com.talsatra.common.entities.ticket.TicketLightFieldData;
import com.talsatra.common.entities.tools.logic.ProcedureData;
import com.talsatra.common.knowledge.offline.enums.OfflineDownloadStatus;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.LightField;
import com.talsatra.common.persistence.knowledge.KnowledgeLinkingTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeArSceneNodeTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetArSceneTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAudioTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeDocumentTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeEntitiesProcedureReferencesTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeFolderTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeImageTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureActionsTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProcedureStepsTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeProceduresTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeSnippetTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeVideoTable;
import com.talsatra.common.persistence.knowledge.tables.entities.FolderDeltasProjectionEntity;
import com.talsatra.common.persistence.knowledge.tables.helper.BaseEntityUpdateValuesBuilder;
import com.talsatra.common.persistence.knowledge.tables.helper.FolderEntityUpdateValuesBuilder;
import com.talsatra.common.persistence.knowledge.tables.helper.SnippetEntityUpdateValuesBuilder;
import com.talsatra.common.persistence.knowledge.tables.mappers.AbsKnowledgeMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetArSceneMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAssetNodeMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeAudioMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeDocumentMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityDbMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeFolderMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeImageMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeLinkingMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProcedureActionsMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProcedureStepsMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeProceduresMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeSnippetMapper;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeVideoMapper;
import com.talsatra.common.persistence.logic.tables.mappers.LogicProcedureMapper;
import com.talsatra.common.persistence.tables.ChatMessagesTable;
import com.talsatra.common.persistence.tables.ImageChatMessagesRequestsTable;
import com.talsatra.common.persistence.tables.TicketFieldsValuesTable;
import com.talsatra.common.persistence.tables.TicketsTable;
import com.talsatra.common.persistence.tables.mappers.ChatMessageMapper;
import com.talsatra.common.persistence.tables.mappers.ChatMessageMetaDataMapper;
import com.talsatra.common.persistence.tables.mappers.ImageChatMessageRequestMapper;
import com.talsatra.common.persistence.tables.mappers.TicketFieldsValuesMapper;
import com.talsatra.common.persistence.tables.mappers.TicketMapper;
import com.talsatra.common.persistence.tables.mappers.TicketRecipientsMapper;
import com.talsatra.common.persistence.tables.mappers.TicketTaskActionMediaDownloadsMapper;
import com.talsatra.common.persistence.tables.mappers.TicketTaskMapper;
import com.talsatra.common.persistence.tables.ticket_task.TicketTaskActionMediaDownloadsTable;
import com.talsatra.common.persistence.tables.ticket_task.TicketTasksTable;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;
import com.talsatra.common.quickBlox.messages.image.AnnotationUtils;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessageSendRequest;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.common.utils.logic.TicketTaskFileUtils;
import com.talsatra.common.utils.s3uploader.BitmapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Used app-wide through getInstance. Subclasses can replace the knowledge manager through
 * createKnowledgeEntitiesManager and the broadcast mapping through getUpdateActionByToken.
 */
public class DataBaseManager extends AbsDataBaseManager {

    private final static String LOG_TAG = "DataBaseManager";

    /**
     * Protected so subclasses can read the same switch for verbose logging; nothing in this class
     * reads it.
     */
    protected final static boolean DEBUG_EXTRA_LOGS = false;

    /**
     * Caps how many failed batch indexes updateColumnSync keeps for logging; failures past the cap
     * are only counted, so a batch with 500 misses logs the count and ten ids.
     */
    private static final int NUMBER_OF_FAIL_TO_PRINT_LIMIT = 10;

    /**
     * Holds 100, the same chunk size that insertBulkEntitiesSync and the folder delta update write
     * as literals.
     */
    private static final int MAX_APPLY_BATCH_LIMIT = 100;

    /**
     * Created on the first getInstance call and guarded by the class lock of that synchronized
     * method.
     */
    private static DataBaseManager mInstance;

    /**
     * Tokens tag each async operation so onQueryComplete, onDeleteComplete and the insert
     * callbacks can tell results apart. Several methods pass the raw numbers, for example
     * queryTableByColumn(1, ...) for tickets, so a changed value here must be matched at those
     * calls.
     */
    private final static int TOKEN_QUERY_TICKETS = 1;

    private final static int TOKEN_QUERY_MESSAGES = 2;
    private final static int TOKEN_QUERY_REQUESTS = 3;
    private final static int TOKEN_QUERY_MESSAGES_META_DATA = 4;
    private final static int TOKEN_QUERY_TICKET_RECIPIENTS = 5;

    /**
     * Has no case in onQueryComplete; only deletes and inserts with this token lead to a
     * broadcast.
     */
    private final static int TOKEN_SPACES = 6;

    private final static int TOKEN_QUERY_SCENES = 7;
    private final static int TOKEN_PROCEDURE = 8;

    /**
     * Knowledge tokens come in list and item pairs; only the item tokens, plus the id token, route
     * a raw cursor to onGetKnowledgeItemsQueryComplete, and the list tokens mostly serve the
     * broadcast mapping.
     */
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

    /**
     * Routes to onGetChatMessagesReadStateQueryComplete, which yields a map of message id to read
     * flag instead of message objects.
     */
    private final static int TOKEN_QUERY_MESSAGES_READ_STATE = 25;
    private final static int TOKEN_KNOWLEDGE_PROCEDURE_STEPS_LIST = 26;
    private final static int TOKEN_KNOWLEDGE_PROCEDURE_STEP_ACTIONS_LIST = 27;
    private final static int TOKEN_KNOWLEDGE_PROCEDURES_LIST = 28;
    private final static int TOKEN_KNOWLEDGE_PROCEDURE_ITEM = 29;

    /**
     * Tokens from 31 upward cover ticket tasks, assets, AR scenes, scene nodes and realtime tags;
     * only 30 is routed by onQueryComplete, the rest feed getUpdateActionByToken.
     */
    private final static int TOKEN_TICKET_TASKS = 30;
    private final static int TOKEN_KNOWLEDGE_ASSET_LIST = 31;
    private final static int TOKEN_KNOWLEDGE_ASSET_ITEM = 32;
    private final static int TOKEN_KNOWLEDGE_ASSET_SCENES_LIST = 33;
    private final static int TOKEN_KNOWLEDGE_ASSET_SCENE_ITEM = 34;
    private final static int TOKEN_KNOWLEDGE_ASSET_NODES_LIST = 35;
    private final static int TOKEN_KNOWLEDGE_ASSET_NODE_ITEM = 36;
    private final static int TOKEN_SPATIAL_REALTIME_TAGS = 37;

    /**
     * Each mapper converts between cursors or entities and ContentValues for one table; one
     * instance serves every call of this object, on whichever thread the call runs.
     */
    private final TicketMapper mTicketMapper = new TicketMapper();
    private final TicketFieldsValuesMapper mTicketFieldsValuesMapper = new TicketFieldsValuesMapper();
    private final ImageChatMessageRequestMapper mImageChatMessageRequestMapper = new ImageChatMessageRequestMapper();
    private final ChatMessageMetaDataMapper mChatMessageMetaDataMapper = new ChatMessageMetaDataMapper();
    private final ChatMessageMapper mChatMessageMapper = new ChatMessageMapper();
    private final TicketRecipientsMapper mTicketRecipientsMapper = new TicketRecipientsMapper();
    private final LogicProcedureMapper mLogicProcedureMapper = new LogicProcedureMapper();

    private final TicketTaskMapper mTicketTaskMapper = new TicketTaskMapper();

    /**
     * Maps rows of the media download table, which holds pending downloads keyed by a download
     * reference id.
     */
    private final TicketTaskActionMediaDownloadsMapper mTicketTaskActionMediaDownloadsMapper = new TicketTaskActionMediaDownloadsMapper();

    /**
     * Single worker thread: tasks run one at a time in submission order, so a write queued before
     * a read finishes before that read starts. Several handlers queue a second task from inside a
     * first one.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Delivers results on the main thread; postResultOnHandler and the ticket task completion
     * listeners go through it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the cursor handler for logic procedures, reached through TOKEN_PROCEDURE.
     */
    private final ProceduresManager mProceduresManager = new ProceduresManager();

    /**
     * Assigned in the constructor through the overridable factory, so subclasses can supply a
     * subtype.
     */
    protected KnowledgeEntitiesManager mKnowledgeEntitiesManager;

    /**
     * Passes the table URIs to the base class, then builds the knowledge manager.
     * createKnowledgeEntitiesManager runs inside this constructor, so an override in a subclass
     * runs before that subclass's own field initializers have run.
     */
    public DataBaseManager(Context context, Uri[] tables) {
        super(context, tables);
        mKnowledgeEntitiesManager = createKnowledgeEntitiesManager();
    }

    /**
     * Factory hook for subclasses that need a KnowledgeEntitiesManager subtype with other mappers
     * or other type handling.
     */
    protected KnowledgeEntitiesManager createKnowledgeEntitiesManager() {
        return new KnowledgeEntitiesManager();
    }

    /**
     * Table URIs handed to AbsDataBaseManager when getInstance builds the singleton; the
     * procedures and linking table URIs used further down are not in this list.
     */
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
     * Builds the instance on the first call with the application context and the initial table
     * list. The method is synchronized, so concurrent first calls still build one instance.
     * Several knowledge manager methods call this singleton rather than their enclosing instance.
     */
    public static synchronized DataBaseManager getInstance() {
        if (mInstance == null) {
            mInstance = new DataBaseManager(BaseTalsaTraApplication.getContext(), getInitialTableList());
        }
        return mInstance;
    }

    /**
     * Builds one update operation for the row identified by the given key columns. Key values are
     * read from item by column name and become selection arguments in the order of tableColumns;
     * every non-null entry of item, the key columns included, becomes an update value.
     */
    private ContentProviderOperation getContentProviderOperation(Uri uri,
                                                                 List<TableColumn> tableColumns,
                                                                 @NonNull Map<String, ?> item) {
        String[] columnValues = new String[tableColumns.size()];
        int index = 0;
        // INTEGER keys go through String.valueOf, so a missing key becomes the text null; TEXT
        // keys are cast, which throws for a non-String value; keys of any other column type bind
        // null.
        for (TableColumn tableColumn : tableColumns) {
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
        // Only the boxed types listed below are copied. Null values and any other type, such as
        // byte arrays, are skipped, so this path can neither clear a column nor write a blob.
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

        // createColumnsQueryString receives the same column list, so its placeholders follow the
        // order of columnValues built above.
        return ContentProviderOperation.newUpdate(uri)
                .withSelection(createColumnsQueryString(tableColumns, "AND"), columnValues)
                .withValues(contentValues)
                .build();
    }

    /**
     * Single-key form: the usual call keys each row by its item id column.
     */
    private void updateColumnSync(@NonNull Uri uri, @NonNull TableColumn tableColumn, @NonNull List<Map<String, Object>> items) {
        updateColumnSync(uri, Collections.singletonList(tableColumn), items);
    }

    /**
     * Applies all updates as one batch under the provider authority and logs how many rows
     * matched. A result count of 0 means no row had those key values; such operations count as
     * failures, and up to ten of their indexes are kept to log each one's first selection
     * argument. Exceptions from applyBatch are logged and swallowed, so callers get no signal of
     * failure.
     */
    private void updateColumnSync(@NonNull Uri uri, @NonNull List<TableColumn> tableColumns, @NonNull List<Map<String, Object>> items) {
        // One operation per map, in list order, so result index i belongs to items.get(i).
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
                // count is the number of rows the update touched; zero means the key matched
                // nothing.
                if (result[i].count == 0) {
                    numberOfFailures++;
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
                    // resolveSelectionArgsBackReferences is used only to read back the operation's
                    // selection arguments; with no back references set it returns them as built.
                    // Only the first argument, the first key column, is logged.
                    String[] selectionArg = operation.resolveSelectionArgsBackReferences(new ContentProviderResult[1], 1);
                    Log.e(LOG_TAG, "fail to perform update for id: " + selectionArg[0]);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Observers registered here hear about changes to the tickets table URI.
     */
    public void registerToTicketsDbChange(ContentObserver contentObserver) {
        registerToDbChanges(TalsatraUriMatcher.URI_TICKETS_TABLE, contentObserver);
    }

    /**
     * Unregistering takes only the observer; the URI it was registered for is not needed.
     */
    public void unregisterToTicketsDbChange(ContentObserver contentObserver) {
        unregisterToDbChanges(contentObserver);
    }

    public void registerToChatMessagesDbChange(ContentObserver contentObserver) {
        registerToDbChanges(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE, contentObserver);
    }

    public void unregisterToChatMessagesDbChange(ContentObserver contentObserver) {
        unregisterToDbChanges(contentObserver);
    }

    /**
     * Inner class so it can reach the outer mapper, executor and handler.
     */
    public class ProceduresManager {

        /**
         * Maps every row to a ProcedureData on mExecutor and posts the list to the main thread; a
         * null cursor yields an empty list rather than no callback. The cursor is closed in
         * finally, and if a mapper throws no result is posted.
         */
        private void onGetLogicProceduresQueryComplete(Cursor cursor,
                                                       IOnQueryComplete<List<ProcedureData>> onCompleteListener) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ProcedureData> procedures = new ArrayList<>();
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
        // Only ids whose text starts with a minus sign are read. Example: stored ids -1 and -4
        // give a minimum of -4 and a result of -5; with no negative ids the minimum stays 0 and
        // the result is -1.
        Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKETS_TABLE,
                new String[]{TicketsTable.COLUMN_FB_TICKET_ID.COLUMN_NAME},
                createColumnStartsWithString(TicketsTable.COLUMN_FB_TICKET_ID, "-"),
                null,
                null);
        // Without a cursor the existing temp ids are unknown and the method falls back to -1.
        if (cursor == null) {
            return -1;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    // The id column is read by name on each row, so the projection above must keep
                    // that column.
                    int ticketId = cursor.getInt(cursor.getColumnIndex(TicketsTable.COLUMN_FB_TICKET_ID.COLUMN_NAME));
                    if (ticketId < id) {
                        id = ticketId;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure part-way keeps the lowest id read so far, and the result is still one
            // below it.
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
        // Dispatches each finished async query by its token. The cookie is the listener the caller
        // supplied, cast raw, so a listener of the wrong generic type fails only when it uses the
        // value. Tokens without a case, including the list tokens for folders, audio, documents
        // and the like, fall to default and produce no callback.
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
                // Procedures go through the inner manager, which keeps the mapping off the thread
                // that delivered the cursor.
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
            // Single-item and id tokens all hand the raw cursor to the listener, which must read
            // and close it; the getXEntityDB methods below do both.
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
            default:
                return;
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        Log.d(LOG_TAG, "onDeleteComplete() token = " + token + ", cookie = " + cookie + ", result = " + result);
        String updateAction = null;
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
        // The intent carries no extras: receivers learn only which kind of data changed and must
        // query again.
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

    /**
     * Shared by the async completions and by the sync writers below, which call it on their own
     * thread or wrap it in runOnUiThread. Nothing is sent when the token has no action.
     */
    protected void handleInsertOrUpdateFinished(int token) {
        Log.d(LOG_TAG, "handleInsertOrUpdateFinished() token = " + token);
        String updateAction = getUpdateActionByToken(token);
        if (!TextUtils.isEmpty(updateAction)) {
            Intent intent = new Intent(updateAction);
            LocalBroadcastManager.getInstance(BaseTalsaTraApplication.getContext())
                    .sendBroadcast(intent);
        }
    }

    /**
     * Maps a token to a broadcast action, or null for none. Protected so subclasses can add
     * actions. Sync writers pass raw numbers: 9 is TOKEN_KNOWLEDGE_BASE_ENTITY_LIST and announces
     * base entity changes, while 10 and 12 have no case and stay silent.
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

    /**
     * Writes each holder's fields with the holder type "snippet", whatever the entity's real kind;
     * the knowledge field read and delete methods use the same string, so all knowledge items
     * share it. Old rows are not removed here; the callers delete them first.
     */
    public <T extends CustomFieldsHolder> void insertKnowledgeFieldValuesSync(List<T> entities) {
        for (T entity : entities) {
            insertFieldValuesSync(TicketUtils.convertBaseToLightFields(entity.getFields()),
                    entity.getHolderId(), "snippet");
        }
    }

    /**
     * Turns fields into rows keyed by holder id and holder type and inserts them in one bulkInsert
     * call. The instanceof test also drops null elements. An empty field list still makes a
     * bulkInsert call with an empty array.
     */
    private void insertFieldValuesSync(List<LightField> ticketCustomFields, int holderId, String parentEntity) {
        List<TicketLightFieldData> ticketFields = new ArrayList<>();
        for (BaseField field : ticketCustomFields) {
            if (field instanceof LightField) {
                ticketFields.add(new TicketLightFieldData(holderId, parentEntity, (LightField) field));
            }
        }
        ContentValues[] contentValuesArray = new ContentValues[ticketFields.size()];
        for (int i = 0; i < ticketFields.size(); i++) {
            contentValuesArray[i] = mTicketFieldsValuesMapper.getContentValues(ticketFields.get(i));
        }

        // The URI adds an update query parameter set to false to the plain fields table URI;
        // ticket tasks and media downloads use the same pattern.
        Uri uri = new Uri.Builder()
                .scheme(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE.getScheme())
                .authority(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE.getAuthority())
                .path(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE.getPath())
                .appendQueryParameter("update", String.valueOf(false))
                .build();

        mContentResolver.bulkInsert(uri, contentValuesArray);
    }

    /**
     * Runs on the caller's thread, unlike the ticket task updates below, which go through
     * mExecutor.
     */
    public void insertTicketTask(TicketTask ticketTask) {
        Uri uri = new Uri.Builder().scheme(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE.getScheme())
                .authority(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE.getAuthority())
                .path(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE.getPath())
                .appendQueryParameter("update", String.valueOf(false))
                .build();

        mContentResolver.insert(uri, mTicketTaskMapper.getContentValues(ticketTask));
    }

    /**
     * Queries on mExecutor and hands the cursor to onGetTicketTasksQueryComplete, which queues a
     * second task on the same executor to map it. When the query returns null the listener gets an
     * empty list directly on the executor thread, not on the main thread.
     */
    public void getTicketTasks(int ticketId, IOnQueryComplete<List<TicketTask>> onQueryComplete) {
        mExecutor.execute(() -> {
            Cursor cursor = mContentResolver
                .query(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
                    null,
                    createColumnQueryString(TicketTasksTable.COLUMN_TICKET_ID),
                    new String[]{String.valueOf(ticketId)},
                    null);
            if (cursor == null) {
                onQueryComplete.onQueryComplete(Collections.emptyList());
                return;
            }
            onGetTicketTasksQueryComplete(cursor, onQueryComplete);
        });
    }

    /**
     * Returns the first task with this uuid, or null when none matches or there is no cursor.
     * Before returning it refreshes the task's offline media status, which may write the task body
     * back to the table.
     */
    public TicketTask getTicketTaskByUuidSync(String taskUuid) {
        Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            null,
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {String.valueOf(taskUuid)},
            "LIMIT 1");
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                TicketTask ticketTask = mTicketTaskMapper.createEntity(cursor);
                updateTicketTaskMediaDownloadStatus(ticketTask);
                return ticketTask;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * 0 stands both for an unknown uuid and for a missing cursor.
     */
    public int getTicketTaskIdByUuidSync(String taskUuid) {
        Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
                new String[]{TicketTasksTable.COLUMN_TASK_ID.COLUMN_NAME},
                createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
                new String[] {String.valueOf(taskUuid)},
                "LIMIT 1");
        if (cursor == null) {
            return 0;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(TicketTasksTable.COLUMN_TASK_ID.COLUMN_NAME));
            }
        } finally {
            cursor.close();
        }
        return 0;
    }

    /**
     * Answers whether any task belongs to one of the procedure ids and is in one of
     * ProcedureState's active states. The listener runs on the executor thread. Procedure ids go
     * into the selection unquoted and states in quotes; no selection arguments are bound.
     */
    public void checkRelevantTicketTasksForProcedures(List<Integer> procedureIds, IOnQueryComplete<Boolean> onQueryComplete) {
        mExecutor.execute(() -> {
            List<String> selectionColumns = new ArrayList<>();
            selectionColumns.add(createColumnQueryStringForMultiValuesWithoutSeparator(TicketTasksTable.COLUMN_PROCEDURE_ID, procedureIds));
            selectionColumns.add(createColumnQueryStringForMultiValuesWrappedInQuotesWithoutSeparator(TicketTasksTable.COLUMN_TASK_STATE, ProcedureState.getActiveProcedureStates()));

            String selection = createSelectionQueryString(selectionColumns, "AND");

            try (Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
                    new String[]{TicketTasksTable.COLUMN_ID.COLUMN_NAME},
                    selection,
                    null,
                    "LIMIT 1")) {
                // A null cursor counts as no match; try-with-resources skips closing a null
                // resource.
                onQueryComplete.onQueryComplete(cursor != null && cursor.getCount() > 0);
            }
        });
    }

    /**
     * The write runs on mExecutor and the optional listener is posted to the main thread after it,
     * so the listener always sees the update done.
     */
    public void updateTicketTaskBody(TicketTask ticketTask, OnDatabaseOperationFinishedListener onDatabaseOperationFinishedListener) {
        mExecutor.execute(() -> {
            updateTicketTaskBodySync(ticketTask);
            if (onDatabaseOperationFinishedListener != null) {
                mHandler.post(onDatabaseOperationFinishedListener::onOperationFinished);
            }
        });
    }

    /**
     * Updates the row with this task uuid using the mapper's body values. No row matches when the
     * task was never inserted, and nothing is reported then.
     */
    public void updateTicketTaskBodySync(TicketTask ticketTask) {
        mContentResolver.update(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            mTicketTaskMapper.getBodyUpdatedContentValues(ticketTask),
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()});
    }

    /**
     * Same flow as updateTicketTaskBody but writes the state together with its time.
     */
    public void updateTicketTaskState(TicketTask ticketTask, OnDatabaseOperationFinishedListener onDatabaseOperationFinishedListener) {
        mExecutor.execute(() -> {
            updateTicketTaskStateSync(ticketTask);
            if (onDatabaseOperationFinishedListener != null) {
                mHandler.post(onDatabaseOperationFinishedListener::onOperationFinished);
            }
        });
    }

    /**
     * Selected by uuid, like every task write here, so the numeric task id may still be unset.
     */
    public void updateTicketTaskStateSync(TicketTask ticketTask) {
        mContentResolver.update(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            mTicketTaskMapper.getTaskStateWithTimeContentValues(ticketTask),
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()});
    }

    /**
     * Fire-and-forget update on mExecutor with no completion signal; the next two methods differ
     * only in the mapper values they write.
     */
    public void updateTicketTaskProcedureUrl(TicketTask ticketTask) {
        mExecutor.execute(() -> mContentResolver.update(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            mTicketTaskMapper.getTaskProcedureUrlContentValues(ticketTask),
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()}));
    }

    /**
     * Writes the task id and procedure URL together, keyed by uuid, so a task first stored without
     * its id can receive it later.
     */
    public void updateTicketTaskIdAndProcedureUrl(TicketTask ticketTask) {
        mExecutor.execute(() -> mContentResolver.update(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            mTicketTaskMapper.getTaskIdAndProcedureUrlContentValues(ticketTask),
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()}));
    }

    /**
     * Runs on mExecutor after any task writes queued earlier.
     */
    public void updateTicketTaskSyncTime(TicketTask ticketTask) {
        mExecutor.execute(() -> mContentResolver.update(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            mTicketTaskMapper.getTaskSyncTimeContentValues(ticketTask),
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()}));
    }

    /**
     * The listener must not be null: the method reference is evaluated on the executor thread and
     * throws for null.
     */
    public void deleteTicketTask(TicketTask ticketTask, OnDatabaseOperationFinishedListener onDatabaseOperationFinishedListener) {
        mExecutor.execute(() -> {
            deleteTicketTaskSync(ticketTask);
            mHandler.post(onDatabaseOperationFinishedListener::onOperationFinished);
        });
    }

    /**
     * Removes only the task row; its media download and reference rows stay until cleared
     * separately.
     */
    public void deleteTicketTaskSync(TicketTask ticketTask) {
        mContentResolver.delete(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()});
    }

    /**
     * Empties the task table together with the media download and procedure reference tables.
     */
    public void clearTicketTasksOnReconnect() {
        clearTables(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS,
            TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_REFERENCES_TABLE);
    }

    /**
     * Reads the task, lets TicketTaskFileUtils point the action at its local file and writes the
     * body back, all in one executor task, so no other queued write runs between the read and the
     * write.
     */
    public void updateTicketTaskMediaActionWithLocalData(String taskUuid, int actionId) {
        mExecutor.execute(() -> {
            TicketTask task = getTicketTaskByUuidSync(taskUuid);
            TicketTaskFileUtils.updateTicketTaskActionInstanceWithLocalDataFile(task, actionId);
            updateTicketTaskBodySync(task);
        });
    }

    /**
     * Records a pending media download for a task action so its completion can be matched later by
     * reference id.
     */
    public void insertTicketTaskActionMediaDownload(TicketTaskActionMediaDownloadItem item) {
        Uri uri = new Uri.Builder().scheme(TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS.getScheme())
                .authority(TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS.getAuthority())
                .path(TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS.getPath())
                .appendQueryParameter("update", String.valueOf(false))
                .build();

        mContentResolver.insert(uri, mTicketTaskActionMediaDownloadsMapper.getContentValues(item));
    }


    /**
     * Finds a pending download by reference id and consumes it: the item is posted to the main
     * thread and its row is deleted, so a second call for the same id gets null. The null result
     * for no cursor or no row arrives on the executor thread.
     */
    public void getTicketTaskActionMediaDownloadByRefId(long downloadRefId,
        IOnQueryComplete<TicketTaskActionMediaDownloadItem> onQueryComplete) {
        mExecutor.execute(() -> {
            Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS,
                null,
                createColumnQueryString(TicketTaskActionMediaDownloadsTable.COLUMN_DOWNLOAD_REF),
                new String[] {String.valueOf(downloadRefId)},
                "LIMIT 1");
            if (cursor == null) {
                onQueryComplete.onQueryComplete(null);
                return;
            }
            try {
                if (cursor.moveToFirst()) {
                    TicketTaskActionMediaDownloadItem item = mTicketTaskActionMediaDownloadsMapper.createEntity(cursor);
                    mHandler.post(() -> onQueryComplete.onQueryComplete(item));
                    deleteTicketTaskActionMediaDownload(downloadRefId);
                } else {
                    onQueryComplete.onQueryComplete(null);
                }
            } finally {
                cursor.close();
            }
        });
    }

    /**
     * Same consume-once pattern keyed by task uuid and action id: the reference id is posted to
     * the main thread, then the row is deleted. Null results arrive on the executor thread.
     */
    public void getDownloadRefIdAndDeleteIfPresent(String taskUuid, int actionId, IOnQueryComplete<Long> onQueryComplete) {
        mExecutor.execute(() -> {
            List<String> selectionColumns = new ArrayList<>();
            selectionColumns.add(createColumnQueryString(TicketTaskActionMediaDownloadsTable.COLUMN_TASK_UUID));
            selectionColumns.add(createColumnQueryString(TicketTaskActionMediaDownloadsTable.COLUMN_ACTION_ID));

            String selection = createSelectionQueryString(selectionColumns, "AND");
            Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS,
                new String[]{TicketTaskActionMediaDownloadsTable.COLUMN_DOWNLOAD_REF.getColumnName()},
                selection,
                new String[]{String.valueOf(taskUuid), String.valueOf(actionId)},
                "LIMIT 1");
            if (cursor == null) {
                onQueryComplete.onQueryComplete(null);
                return;
            }
            try {
                if (cursor.moveToFirst()) {
                    final long downloadRefId = cursor.getLong(cursor.getColumnIndex(TicketTaskActionMediaDownloadsTable.COLUMN_DOWNLOAD_REF.getColumnName()));
                    mHandler.post(() -> onQueryComplete.onQueryComplete(downloadRefId));
                    deleteTicketTaskActionMediaDownload(downloadRefId);
                } else {
                    onQueryComplete.onQueryComplete(null);
                }
            } finally {
                cursor.close();
            }
        });
    }

    /**
     * Collects every download reference of a task, deletes all of them in one statement, then
     * posts the list to the main thread; the empty-list results arrive on the executor thread.
     */
    public void getDownloadRefIdsForProcedureAndDeleteIfPresent(String taskUuid, IOnQueryComplete<List<Long>> onQueryComplete) {
        mExecutor.execute(() -> {
            Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS,
                new String[]{TicketTaskActionMediaDownloadsTable.COLUMN_DOWNLOAD_REF.getColumnName()},
                createColumnQueryString(TicketTaskActionMediaDownloadsTable.COLUMN_TASK_UUID),
                new String[]{String.valueOf(taskUuid)},
                null);
            if (cursor == null) {
                onQueryComplete.onQueryComplete(Collections.emptyList());
                return;
            }
            try {
                if (cursor.moveToFirst()) {
                    List<Long> refIds = new ArrayList<>();
                    do {
                        refIds.add(cursor.getLong(cursor.getColumnIndex(TicketTaskActionMediaDownloadsTable.COLUMN_DOWNLOAD_REF.getColumnName())));
                    } while (cursor.moveToNext());
                    // Deleted before posting, so the listener can assume the rows are already
                    // gone.
                    deleteTicketTaskActionMediaDownloads(refIds);
                    mHandler.post(() -> onQueryComplete.onQueryComplete(refIds));
                } else {
                    onQueryComplete.onQueryComplete(Collections.emptyList());
                }
            } finally {
                cursor.close();
            }
        });
    }

    /**
     * Removes one pending download row by its reference id.
     */
    private void deleteTicketTaskActionMediaDownload(long downloadRefId) {
        mContentResolver.delete(TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS,
            createColumnQueryString(TicketTaskActionMediaDownloadsTable.COLUMN_DOWNLOAD_REF),
            new String[] {String.valueOf(downloadRefId)});
    }

    /**
     * The ids go into the selection as a multi-value filter with no bound arguments.
     */
    private void deleteTicketTaskActionMediaDownloads(List<Long> downloadRefIds) {
        mContentResolver.delete(TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS,
            createColumnQueryStringForMultiValuesWithoutSeparator(TicketTaskActionMediaDownloadsTable.COLUMN_DOWNLOAD_REF, downloadRefIds),
            null);
    }

    /**
     * Maps rows on mExecutor and refreshes each task's offline media status, which can issue one
     * update per task. There is no null check, so the cursor passed in must exist.
     */
    private void onGetTicketTasksQueryComplete(Cursor cursor, IOnQueryComplete<List<TicketTask>> onQueryComplete) {
        mExecutor.execute(() -> {

            List<TicketTask> ticketTaskList = new ArrayList<>();
            try {
                if (cursor.moveToFirst()) {
                    do {
                        TicketTask ticketTask = mTicketTaskMapper.createEntity(cursor);
                        updateTicketTaskMediaDownloadStatus(ticketTask);
                        ticketTaskList.add(ticketTask);
                    } while (cursor.moveToNext());
                }
                Log.d(LOG_TAG, "onGetTicketTasksQueryComplete(): ");
            } finally {
                cursor.close();
            }
            postResultOnHandler(ticketTaskList, onQueryComplete);
        });
    }

    /**
     * Only offline tasks are checked. For each media item the task still lists as not downloaded,
     * the base entity's stored status is read; an item whose status equals COMPLETE gets that
     * status copied in, and the task body is rewritten once if any item changed. Items whose
     * entity is missing or has no status stay as they are.
     */
    public void updateTicketTaskMediaDownloadStatus(TicketTask ticketTask) {
        boolean isUpdated = false;
        if (ticketTask.isOffline()) {
            List<KnowledgeBaseUriEntityDB> notDownloadedKnowledgeMediaItems = ticketTask.getNotDownloadedKnowledgeMediaItems();
            for (KnowledgeBaseUriEntityDB notDownloadedKnowledgeMediaItem : notDownloadedKnowledgeMediaItems) {
                KnowledgeBaseEntityDB knowledgeBaseEntityDB = mKnowledgeEntitiesManager.getEntityForOfflineStatus(notDownloadedKnowledgeMediaItem.getItemId());
                if (knowledgeBaseEntityDB != null && knowledgeBaseEntityDB.getOfflineDownloadStatus() != null) {
                    int downloadStatus = knowledgeBaseEntityDB.getOfflineDownloadStatus();
                    // 2 marks a finished offline download
                    if (downloadStatus == OfflineDownloadStatus.COMPLETE) {
                        isUpdated = true;
                        notDownloadedKnowledgeMediaItem.setOfflineDownloadStatus(knowledgeBaseEntityDB.getOfflineDownloadStatus());
                    }
                }
            }
            // One write for all changed items, so several finished downloads cost a single update.
            if (isUpdated) {
                updateTicketTaskBodySync(ticketTask);
            }
        }
    }

    /**
     * Token 1 is TOKEN_QUERY_TICKETS, so rows come through onGetTicketsQueryComplete, sorted and
     * filled with custom fields, and the listener runs on the main thread. Only the first matching
     * ticket is reported.
     */
    public void getTicketByTicketId(int ticketId, OnDBTicketFoundListener onDBTicketFoundListener) {
        queryTableByColumn(1, TalsatraUriMatcher.URI_TICKETS_TABLE, TicketsTable.COLUMN_FB_TICKET_ID,
                String.valueOf(ticketId), (IOnQueryComplete<List>) list -> {
                    if (list != null && list.size() > 0) {
                        onDBTicketFoundListener.onTicketFound((Ticket) list.get(0));
                    } else {
                        onDBTicketFoundListener.onTicketNotFound();
                    }
                });
    }

    /**
     * Looks the ticket up synchronously on the calling thread; an unknown id or id 0 does nothing.
     */
    public void removeAllTicketUnsentMessages(int ticketId) {
        removeAllTicketUnsentMessages(getTicketByTicketId(ticketId));
    }

    /**
     * Loads the dialog's messages asynchronously; in the callback, on the main thread, every
     * message not sent successfully is deleted one by one and its pending image requests are
     * removed in a single delete. A null ticket does nothing.
     */
    public void removeAllTicketUnsentMessages(Ticket ticket) {
        Log.d(LOG_TAG, "removeAllTicketUnsentMessages() ");
        if (ticket != null) {
            getChatMessagesForDialog(ticket.getRoomId(), new IOnQueryComplete<ArrayList<AbsChatMessage>>() {
                @Override
                public void onQueryComplete(ArrayList<AbsChatMessage> result) {
                    List<AbsChatMessage> idsToDelete = new ArrayList<>();
                    for (AbsChatMessage message:result) {
                        if (message.getMessageSendStatus() != AbsChatMessage.MessageSendStatus.SentSuccessfully) {
                            idsToDelete.add(message);
                            DataBaseManager.this.deleteChatMessage(message.getMessageQBId());
                        }
                    }
                    DataBaseManager.this.deleteAllRequestsForGivenMessages(idsToDelete);
                }
            });
        }
    }

    /**
     * Removes only the ticket row; messages, requests and field values stay. The id goes into the
     * selection as a literal number.
     */
    public void deleteTicketSimple(int ticketId) {
        String selection;
        selection = TicketsTable.COLUMN_FB_TICKET_ID.getColumnName() + " = " + ticketId;
        deleteEntity(TalsatraUriMatcher.URI_TICKETS_TABLE, selection);
    }

    /**
     * One delete per holder, on the calling thread, for rows with that holder id and the holder
     * type "snippet".
     */
    private <T extends CustomFieldsHolder> void deleteKnowledgeItemsFieldsSync(List<T> items){
        for (CustomFieldsHolder item : items) {
            mContentResolver.delete(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE,
                    createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID) + " AND " + createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_TYPE),
                    new String[]{String.valueOf(item.getHolderId()), "snippet"});
        }
    }

    /**
     * Same selection as the synchronous knowledge variant, sent through deleteEntity and with
     * holder type "ticket".
     */
    private void deleteTicketFieldsAsync(int ticketId) {
        deleteEntity(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE,
                createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID) + " AND " + createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_TYPE),
                new String[]{String.valueOf(ticketId), "ticket"});
    }

    /**
     * Sent through deleteEntity with holder type "snippet", matching what
     * insertKnowledgeFieldValuesSync writes.
     */
    private void deleteKnowledgeFieldsAsync(int knowledgeId) {
        deleteEntity(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE,
                createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID) + " AND " + createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_TYPE),
                new String[]{String.valueOf(knowledgeId), "snippet"});
    }

    /**
     * Reads the ticket synchronously first because deleteTicket needs its room id; unknown ids are
     * ignored.
     */
    public void deleteTicket(int ticketId) {
        Ticket ticket = getTicketByTicketId(ticketId);
        if (ticket != null) {
            deleteTicket(ticket);
        }
    }

    /**
     * Order: cached files whose names start with ticket_ and the id go first, then unsent messages
     * are cleared through their own async query, and in a second dialog query's callback the image
     * requests of the remaining messages, the messages, the ticket row and its field values are
     * removed. The last four deletes wait for that callback, so the ticket row still exists when
     * this returns.
     */
    private void deleteTicket(Ticket ticket) {
        final int ticketId = ticket.getTicketId();
        Log.d(LOG_TAG, "deleteTicket(), ticket id: " + ticketId);
        BitmapUtil.deleteAllFilesWhichStartWithPrefix(FileUtils.getCacheFolder(), "ticket_" + ticketId);
        removeAllTicketUnsentMessages(ticket);
        getChatMessagesForDialog(ticket.getRoomId(), list -> {
            deleteAllRequestsForGivenMessages(list);
            // Removes every message row of the dialog, including rows flagged deleted, which the
            // query above leaves out.
            String selection = ChatMessagesTable.COLUMN_QB_DIALOG_ID.getColumnName() + " IS " + createColumnValueString(ticket.getRoomId());
            deleteEntity(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE, selection);
            deleteTicketSimple(ticketId);
            deleteTicketFieldsAsync(ticketId);
        });
    }

    /**
     * The descending closing-time order asked for here is replaced, because
     * onGetTicketsQueryComplete re-sorts with Ticket.msLastMessageTimeComparator.
     */
    public void getAllTickets(IOnQueryComplete<List<Ticket>> onQueryComplete) {
        Log.d(LOG_TAG, "getAllTickets(): ");
        queryEntireTable(1, TalsatraUriMatcher.URI_TICKETS_TABLE,
                TicketsTable.COLUMN_CLOSING_TIME.getColumnName() + " DESC", onQueryComplete);
    }

    /**
     * Called on the main thread by the ticket task methods that take it.
     */
    public interface OnDatabaseOperationFinishedListener {
        void onOperationFinished();
    }

    /**
     * Exactly one of the two methods is called per lookup.
     */
    public interface OnDBTicketFoundListener {
        void onTicketFound(Ticket ticket);

        void onTicketNotFound();
    }


    /**
     * Posts the callback to the main looper, so the listener runs after the current executor task
     * and sees the value passed here.
     */
    protected
    <T> void postResultOnHandler(T list, IOnQueryComplete<T> complete)
    {
        mHandler.post(() -> complete.onQueryComplete(list));
    }

    /**
     * Holder type "ticket" is the one written by the ticket field insert path.
     */
    public
    List<TicketLightFieldData> getTicketFieldsValuesSortedByTicketIdSync()
    {
        return getCustomFieldsValuesSortedByHolderIdSync("ticket");
    }

    /**
     * Knowledge items of every kind are stored under the holder type "snippet", so this returns
     * field rows of all of them.
     */
    public
    List<TicketLightFieldData> getKnowledgeFieldsValuesSortedByItemIdSync()
    {
        return getCustomFieldsValuesSortedByHolderIdSync("snippet");
    }

    /**
     * Reads holder id, field id, type and values for one holder type, sorted by holder id
     * descending so rows of one holder are adjacent, which
     * populateCustomFieldsHoldersWithFieldsValues needs. A query failure is printed and yields an
     * empty list.
     */
    private
    List<TicketLightFieldData> getCustomFieldsValuesSortedByHolderIdSync(String holderType)
    {
        Cursor cursor = null;
        try
        {
            ContentResolver cr = BaseTalsaTraApplication.getContext().getContentResolver();
            String[] projection = new String[]{
                    TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID.COLUMN_NAME,
                    TicketFieldsValuesTable.COLUMN_FIELD_ID.COLUMN_NAME,
                    TicketFieldsValuesTable.COLUMN_FIELD_TYPE.COLUMN_NAME,
                    TicketFieldsValuesTable.COLUMN_FIELD_VALUES.COLUMN_NAME
            };
            String selection = TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_TYPE.getColumnName() + "=?";
            String sortOrder = TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID.COLUMN_NAME + " DESC";
            cursor = cr.query(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE, projection, selection, new String[]{ holderType }, sortOrder);
            if (cursor != null)
            {
                // getCount makes the cursor run its query here, inside the try, instead of later
                // while mapping.
                cursor.getCount();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            cursor = null;
        }
        return createListOfTicketFieldsValuesFromCursorAndCloseIt(cursor);
    }

    /**
     * Closes the cursor in all cases and returns an empty list, never null, for a null or empty
     * cursor.
     */
    private
    List<TicketLightFieldData> createListOfTicketFieldsValuesFromCursorAndCloseIt(Cursor cursor)
    {
        if (cursor == null)
        {
            return new ArrayList<>();
        }

        List<TicketLightFieldData> ticketLightFieldDataList = null;
        try
        {
            if (cursor.moveToFirst())
            {
                // The count sizes the list once so adding rows does not grow it.
                int size = cursor.getCount();
                ticketLightFieldDataList = new ArrayList<>(size);
                do
                {
                    ticketLightFieldDataList.add(mTicketFieldsValuesMapper.createEntity(cursor, false));
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }
        if (ticketLightFieldDataList == null)
        {
            ticketLightFieldDataList = new ArrayList<>();
        }
        return ticketLightFieldDataList;
    }

    /**
     * Only items that implement CustomFieldsHolder are filled, and each of them gets setFields,
     * with null when no row exists. The whole knowledge field table is read on each call.
     */
    public
    void populateKnowledgeItemsWithCustomFields(List<KnowledgeBaseEntityDB> knowledgeItems)
    {
        List<CustomFieldsHolder> customFieldsHolders = new ArrayList<>();
        for (KnowledgeBaseEntityDB knowledgeBaseEntityDB : knowledgeItems)
        {
            if (knowledgeBaseEntityDB instanceof CustomFieldsHolder)
            {
                customFieldsHolders.add((CustomFieldsHolder) knowledgeBaseEntityDB);
            }
        }
        // Read after the holders are picked, so a list with no holders still costs one full table
        // read.
        List<TicketLightFieldData> ticketLightFieldDataList = getKnowledgeFieldsValuesSortedByItemIdSync();
        populateCustomFieldsHoldersWithFieldsValues(customFieldsHolders, ticketLightFieldDataList);
    }

    /**
     * Wraps one ticket in a list; the full ticket field table is still read.
     */
    public
    void populateTicketWithCustomFieldsSync(Ticket ticket)
    {
        populateTicketsListWithCustomFieldsSync(Collections.singletonList(ticket));
    }

    /**
     * Loads all ticket field rows, not only those of the given tickets, and attaches them by
     * holder id.
     */
    public
    void populateTicketsListWithCustomFieldsSync(List<Ticket> tickets)
    {
        List<TicketLightFieldData> ticketLightFieldDataList = getTicketFieldsValuesSortedByTicketIdSync();
        populateCustomFieldsHoldersWithFieldsValues(tickets, ticketLightFieldDataList);
    }

    /**
     * The executor only starts the async ticket query; onTicketFound then runs on the main thread,
     * and so does the synchronous field read inside it. When no ticket is found the listener is
     * never called.
     */
    public
    void getTicketWithCustomFieldsByID(final int ticketId, final OnDBTicketPopulatedWithFieldsListener listener)
    {
        mExecutor.execute(() -> getTicketByTicketId(ticketId, new OnDBTicketFoundListener()
        {
            @Override
            public
            void onTicketFound(Ticket ticket)
            {
                populateTicketWithCustomFieldsSync(ticket);
                AndroidUtils.runOnUiThread(() -> listener.onTicketPopulated(ticket));
            }

            @Override
            public
            void onTicketNotFound()
            {
                Log.d(LOG_TAG, "onTicketNotFound(), ");
            }
        }));
    }

    /**
     * Groups consecutive rows by holder id into a sparse array, then gives each holder its list or
     * null. Rows must be sorted so equal ids are adjacent; if an id appears again after another
     * id, its later group replaces the earlier one.
     */
    private
    <T extends CustomFieldsHolder> void populateCustomFieldsHoldersWithFieldsValues(List<T> holders, List<TicketLightFieldData> ticketLightFieldDataList)
    {
        SparseArrayCompat<List<BaseField>> customFieldsValuesSortedByHolderId = new SparseArrayCompat<>(holders.size());
        List<BaseField> lightFields = new ArrayList<>();
        TicketLightFieldData prevTLFD = null;

        int index = 0;
        int size = ticketLightFieldDataList.size();
        while (index < size)
        {
            TicketLightFieldData ticketLightFieldData = ticketLightFieldDataList.get(index);
            int holderId = ticketLightFieldData.getTicketOrSnippetId();
            LightField lightField = ticketLightFieldData.getLightField();

            // Example with ids 7, 7, 5 and fields a, b, c: a and b join one list; at c the id
            // changes, so 7 maps to [a, b] and a new list [c] starts; c is the last row, so 5 maps
            // to [c].
            if (prevTLFD != null && prevTLFD.getTicketOrSnippetId() != holderId)
            {
                customFieldsValuesSortedByHolderId.put(prevTLFD.getTicketOrSnippetId(), lightFields);
                lightFields = new ArrayList<>();
                lightFields.add(lightField);
                // The last row has to be stored here because the loop ends before any later id
                // change could flush its group.
                if (index == size - 1)
                {
                    customFieldsValuesSortedByHolderId.put(holderId, lightFields);
                }
            }
            else
            {
                lightFields.add(lightField);
                // A single row, or a run of equal ids at the end, is flushed by the same
                // last-index check; an empty row list stores nothing.
                if (index == size - 1)
                {
                    customFieldsValuesSortedByHolderId.put(holderId, lightFields);
                }
            }

            index++;
            prevTLFD = ticketLightFieldData;
        }

        for (T holder : holders)
        {
            // Holders with no row get null from get, so an earlier field list is cleared rather
            // than kept.
            holder.setFields(customFieldsValuesSortedByHolderId.get(holder.getHolderId()));
        }
    }

    /**
     * Image messages lose their empty annotation layers in place before insertion, so the caller's
     * object changes too.
     */
    public
    void insertChatMessage(ChatMsgMetaData messageMetaData)
    {
        Log.d(LOG_TAG, "insertChatMessage()");
        AbsChatMessage message = messageMetaData.getAbsChatMessage();
        if (message instanceof ImageChatMessage)
        {
            AnnotationUtils.removeEmptyLayers((ImageChatMessage) message);
        }
        insertChatMessages(Collections.singletonList(messageMetaData));
    }

    /**
     * Checks existence by message id through the async message query and inserts only when absent;
     * the insert runs in that callback on the main thread.
     */
    public
    void insertChatMessageWithoutOverridingOldRow(final ChatMsgMetaData newMetaData)
    {
        isMessageInDataBase(newMetaData.getQbMessageId(), isInDb -> {
            if (!isInDb)
            {
                insertChatMessage(newMetaData);
            }
        });
    }

    /**
     * Reads and rewrites the message inside a transaction on the messages URI, so the read and the
     * update form one unit. Only attachment messages change; another type or an unknown id still
     * commits the empty transaction. endTransaction in finally runs even when the update throws.
     */
    public
    void updateChatMessageWithMediaUrlSync(final String qbMessageId, final String attachmentUrl, final String localUri)
    {
        startTransaction(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE);
        try
        {
            ChatMsgMetaData existingMessageMetaData = getMessageById(qbMessageId);
            if (existingMessageMetaData != null)
            {
                AbsChatMessage message = existingMessageMetaData.getAbsChatMessage();
                if (message instanceof AttachmentChatMessage)
                {
                    ((AttachmentChatMessage) message).setAttachmentUrl(attachmentUrl);
                    ((AttachmentChatMessage) message).setLocalUri(localUri);
                    // Only the body values are rebuilt, so other columns of the row keep their
                    // stored values.
                    ContentValues values = mChatMessageMapper.getMessageBodyContentValues(message);
                    final String whereClause = ChatMessagesTable.COLUMN_QB_MESSAGE_ID.getColumnName()
                            + " = " + createColumnValueString(qbMessageId);
                    mContentResolver.update(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE, values, whereClause, null);
                }
            }
            setTransactionSuccessful(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE);
        }
        finally
        {
            endTransaction(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE);
        }
    }

    /**
     * Delegates to the base class bulk insert with the message mapper; existing rows with the same
     * id are not checked here.
     */
    public
    void insertChatMessages(List<ChatMsgMetaData> newMetaDataList)
    {
        insertBulkEntities(mChatMessageMapper, newMetaDataList, TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE);
    }

    public
    void deleteChatMessage(String qbMessageId)
    {
        deleteChatMessage(qbMessageId, true);
    }

    /**
     * The flag travels as the update query parameter of the delete URI; the public overload always
     * sets it to true.
     */
    private
    void deleteChatMessage(String qbMessageId, boolean updateDiaolog)
    {
        String where = ChatMessagesTable.COLUMN_QB_MESSAGE_ID.getColumnName() + " IS " + createColumnValueString(qbMessageId);
        Uri deleteUri = new Uri.Builder()
                .scheme(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE.getScheme())
                .authority(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE.getAuthority())
                .path(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE.getPath())
                .appendQueryParameter("update", String.valueOf(updateDiaolog))
                .build();
        deleteEntity(deleteUri, where);
    }

    /**
     * Queues the sync update on mExecutor with no completion signal.
     */
    public
    void updateTicketLastMessageTimeAndUnreadMessageCountAsync(final int ticketId, final long lastMessageTime, final int unreadMessageCount)
    {
        mExecutor.execute(() -> updateTicketLastMessageTimeAndUnreadMessageCountSync(ticketId, lastMessageTime, unreadMessageCount));
    }

    /**
     * A count of -1 leaves the unread count unchanged and writes only the last message time. The
     * update URI carries update=true.
     */
    public
    void updateTicketLastMessageTimeAndUnreadMessageCountSync(int ticketId, long lastMessageTime, int unreadMessageCount)
    {
        Log.d(LOG_TAG, "updateTicketLastMessageTimeAndUnreadMessageCountSync() called with: ticketId = [" + ticketId + "], lastMessageTime = [" + lastMessageTime + "], unreadMessageCount = [" + unreadMessageCount + "]");
        ContentValues cv = new ContentValues();
        cv.put(TicketsTable.COLUMN_LAST_MESSAGE_TIME.getColumnName(), lastMessageTime);
        if (unreadMessageCount != -1)
        {
            cv.put(TicketsTable.COLUMN_UNREAD_MESSAGES_COUNT.getColumnName(), unreadMessageCount);
        }
        String columnFBTicketIdName = TicketsTable.COLUMN_FB_TICKET_ID.getColumnName();
        String whereClause = columnFBTicketIdName + "=?";
        String[] whereArgs = new String[]{String.valueOf(ticketId)};
        Uri updateUri = new Uri.Builder()
                .scheme(TalsatraUriMatcher.URI_TICKETS_TABLE.getScheme())
                .authority(TalsatraUriMatcher.URI_TICKETS_TABLE.getAuthority())
                .path(TalsatraUriMatcher.URI_TICKETS_TABLE.getPath())
                .appendQueryParameter("update", String.valueOf(true))
                .build();
        mContentResolver.update(updateUri, cv, whereClause, whereArgs);
    }

    /**
     * Token 2 routes the cursor to onGetChatMessagesQueryComplete, so the listener gets a list on
     * the main thread; rows flagged deleted are left out.
     */
    public
    void getChatMessagesForDialog(final String qbDialogId, final IOnQueryComplete<ArrayList<AbsChatMessage>> complete)
    {
        Log.d(LOG_TAG, "getChatMessagesForDialog(): dialogId: " + qbDialogId);
        StringBuilder selection = new StringBuilder();
        selection.append(ChatMessagesTable.COLUMN_QB_DIALOG_ID.getColumnName());
        selection.append("=?");
        selection.append(" AND ");
        selection.append(ChatMessagesTable.COLUMN_IS_DELETED.getColumnName());
        selection.append("=0");
        queryTable(2, TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE, selection.toString(), new String[]{qbDialogId}, complete);
    }

    /**
     * Builds: dialog id = ? AND type != Control AND not deleted AND type is one of HQImage, Image
     * or Diagram. Only the dialog id is bound as an argument; the type names are inlined as
     * values.
     */
    public
    void getImageMessagesForDialog(final String qbDialogId, final IOnQueryComplete<ArrayList<AbsChatMessage>> complete)
    {
        Log.d(LOG_TAG, "getImageMessagesForDialog(): dialogId: " + qbDialogId);
        StringBuilder selection = new StringBuilder();
        selection.append(ChatMessagesTable.COLUMN_QB_DIALOG_ID.getColumnName());
        selection.append("=?");
        selection.append(" AND ");
        selection.append(ChatMessagesTable.COLUMN_TYPE.getColumnName());
        selection.append("!=");
        selection.append(createColumnValueString(AbsChatMessage.MessageType.Control.toString()));
        selection.append(" AND ");
        selection.append(ChatMessagesTable.COLUMN_IS_DELETED.getColumnName());
        selection.append("=0");
        selection.append(" AND (");
        selection.append(ChatMessagesTable.COLUMN_TYPE.getColumnName());
        selection.append("=");
        selection.append(createColumnValueString(AbsChatMessage.MessageType.HQImage.toString()));
        selection.append(" OR ");
        selection.append(ChatMessagesTable.COLUMN_TYPE.getColumnName());
        selection.append("=");
        selection.append(createColumnValueString(AbsChatMessage.MessageType.Image.toString()));
        selection.append(" OR ");
        selection.append(ChatMessagesTable.COLUMN_TYPE.getColumnName());
        selection.append("=");
        selection.append(createColumnValueString(AbsChatMessage.MessageType.Diagram.toString()));
        selection.append(")");
        queryTable(2, TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE, selection.toString(), new String[]{qbDialogId}, complete);
    }

    /**
     * Reuses the message query, so matching rows are fully mapped only to be counted; the callback
     * runs on the main thread.
     */
    public
    void isMessageInDataBase(String qbMessageId, IOnQueryComplete<Boolean> callback)
    {
        queryTableByColumn(2, TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE, ChatMessagesTable.COLUMN_QB_MESSAGE_ID, qbMessageId, (IOnQueryComplete<ArrayList>) result -> {
            boolean isInDb = result.size() > 0;
            callback.onQueryComplete(isInDb);
        });
    }

    /**
     * Delete all requests from Image chat messages request table, which messages
     * located in given list
     */
    public
    void deleteAllRequestsForGivenMessages(List<AbsChatMessage> toDelete)
    {
        Log.d(LOG_TAG, "deleteAllRequestsForGivenMessages()");
        // An empty list returns early; without it deleteEntity would receive an empty selection.
        if (toDelete.isEmpty())
        {
            return;
        }
        String selection = getRequestSelectionForGivenMessages(toDelete);
        deleteEntity(TalsatraUriMatcher.URI_IMAGE_CHAT_MESSAGES_REQUESTS_TABLE, selection);
    }

    /**
     * Example: messages with ids v1 and v2 give (col=v1 OR col=v2), each value written by
     * createColumnValueString; the substring cuts the four characters of the trailing " OR ".
     */
    private
    <T extends AbsChatMessage> String getRequestSelectionForGivenMessages(Collection<T> toDelete)
    {
        String selection = "";
        if (toDelete.size() > 0)
        {
            selection = "(";
            for (AbsChatMessage message : toDelete)
            {
                selection += String.format("%s=%s", ImageChatMessagesRequestsTable.COLUMN_QB_MESSAGE_ID.getColumnName(), createColumnValueString(message.getMessageQBId()));
                selection += " OR ";
            }
            selection = selection.substring(0, selection.length() - 4);
            selection += ")";
        }
        return selection;
    }

    /**
     * Maps every row to an AbsChatMessage on mExecutor, closes the cursor and posts the list to
     * the main thread. The cursor must not be null.
     */
    private
    void onGetChatMessagesQueryComplete(final Cursor cursor, final IOnQueryComplete<ArrayList<AbsChatMessage>> complete)
    {
        Log.d(LOG_TAG, "onGetChatMessagesQueryComplete(): ");
        mExecutor.execute(() -> {
            final ArrayList<AbsChatMessage> list = new ArrayList<>();
            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        list.add(mChatMessageMapper.createEntity(cursor));
                    }
                    while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
            postResultOnHandler(list, complete);
        });
    }

    /**
     * Builds a map from message id to read flag, where any non-zero stored value counts as read; a
     * repeated id keeps the flag of its last row.
     */
    private
    void onGetChatMessagesReadStateQueryComplete(final Cursor cursor, final IOnQueryComplete<Map<String, Boolean>> complete)
    {
        Log.d(LOG_TAG, "onGetChatMessagesReadStateQueryComplete(): ");
        mExecutor.execute(() -> {
            final Map<String, Boolean> list = new HashMap<>();
            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        final String qbMessageId = cursor.getString(cursor.getColumnIndex(ChatMessagesTable.COLUMN_QB_MESSAGE_ID.getColumnName()));
                        final int readState = cursor.getInt(cursor.getColumnIndex(ChatMessagesTable.COLUMN_IS_READ.getColumnName()));
                        list.put(qbMessageId, readState != 0);
                    }
                    while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
            postResultOnHandler(list, complete);
        });
    }

    /**
     * Uses submit rather than execute, so an exception thrown while mapping stays in the returned
     * Future, which is discarded, and the listener is not called.
     */
    private
    void onGetChatMessagesMetaDataQueryComplete(final Cursor cursor, final IOnQueryComplete<ArrayList<ChatMsgMetaData>> complete)
    {
        mExecutor.submit(() -> {
            final ArrayList<ChatMsgMetaData> list = new ArrayList<>();
            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        list.add(mChatMessageMetaDataMapper.createEntity(cursor));
                    }
                    while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
            postResultOnHandler(list, complete);
        });
    }

    /**
     * Maps pending image send requests; same executor and main-thread flow as the message handler.
     */
    private
    void onGetImageChatMessagesRequestQueryComplete(
            final Cursor cursor,
            final IOnQueryComplete<ArrayList<ImageChatMessageSendRequest>> complete)
    {
        mExecutor.execute(() -> {
            final ArrayList<ImageChatMessageSendRequest> list = new ArrayList<>();
            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        list.add(mImageChatMessageRequestMapper.createEntity(cursor));
                    }
                    while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
            postResultOnHandler(list, complete);
        });
    }

    /**
     * Recipients of a ticket, mapped off the delivering thread and posted to the main thread.
     */
    private
    void onGetTicketRecipientsQueryComplete(final Cursor cursor, final IOnQueryComplete<List<TicketRecipient>> complete)
    {
        mExecutor.execute(() -> {
            final ArrayList<TicketRecipient> list = new ArrayList<>();
            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        list.add(mTicketRecipientsMapper.createEntity(cursor));
                    }
                    while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }
            postResultOnHandler(list, complete);
        });
    }

    /**
     * Besides mapping rows it sorts tickets with Ticket.msLastMessageTimeComparator and fills
     * their custom fields from one full read of the ticket field table, all before posting to the
     * main thread.
     */
    private
    void onGetTicketsQueryComplete(final Cursor cursor, final IOnQueryComplete<List<Ticket>> complete)
    {
        mExecutor.execute(() -> {
            final List<Ticket> list = new ArrayList<>();
            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        list.add(mTicketMapper.createEntity(cursor));
                    }
                    while (cursor.moveToNext());
                }
                Log.d(LOG_TAG, "queryTickets(): ");
                // Sorted before the fields are attached; attaching matches by holder id, so the
                // order does not matter there.
                Collections.sort(list, Ticket.msLastMessageTimeComparator);

                List<TicketLightFieldData> ticketLightFieldDataList = getTicketFieldsValuesSortedByTicketIdSync();
                populateCustomFieldsHoldersWithFieldsValues(list, ticketLightFieldDataList);
            }
            finally
            {
                cursor.close();
            }

            postResultOnHandler(list, complete);
        });
    }

    /**
     * Sums the positive unread counts of all tickets with a full SELECT passed as the selection of
     * a tickets query. The callback runs on the executor thread and is not called at all when no
     * cursor comes back.
     */
    public
    void getTicketsTotalMessagesCount(final IOnQueryComplete<Integer> complete)
    {
        mExecutor.execute(() -> {

            String query = "SELECT SUM(" + TicketsTable.COLUMN_UNREAD_MESSAGES_COUNT +
                    ") as unreadTotal FROM " + TicketsTable.getTableName() +
                    " WHERE " + TicketsTable.COLUMN_UNREAD_MESSAGES_COUNT + " > 0";
            Cursor cursor = null;
            try
            {
                cursor = BaseTalsaTraApplication.getContext().getContentResolver().query(
                        TalsatraUriMatcher.URI_TICKETS_TABLE,
                        null,
                        query,
                        null,
                        null
                        );
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            int totalCount = 0;
            if (cursor == null)
            {
                return;
            }

            if (cursor.moveToFirst())
            {
                // The alias unreadTotal names the single aggregate column, so it is read by that
                // name.
                totalCount = cursor.getInt(cursor.getColumnIndex("unreadTotal"));
            }
            if (!cursor.isClosed())
            {
                cursor.close();
            }

            complete.onQueryComplete(totalCount);
        });
    }

    public
    interface OnDBTicketPopulatedWithFieldsListener
    {
        void onTicketPopulated(Ticket ticket);
    }

    /**
     * The dialog id is quoted and escaped with DatabaseUtils.sqlEscapeString, so quotes inside it
     * cannot break the selection. Custom fields are not loaded here, unlike
     * getTicketByTicketId(int).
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

    /**
     * 0 is treated as no ticket and returns null without a query. The found ticket gets its custom
     * fields from a full field table read, on the calling thread.
     */
    @Nullable
    public Ticket getTicketByTicketId(int aTicketId) {

        if (aTicketId == 0)
            return null;

        String args = TicketsTable.COLUMN_FB_TICKET_ID.getColumnName() + " = " + aTicketId;

        Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKETS_TABLE, null, args, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Ticket ticket = mTicketMapper.createEntity(cursor);
                    populateTicketWithCustomFieldsSync(ticket);
                    return ticket;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the full metadata form of the message, not only the message, or null when missing.
     */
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
     * Compares the given ticket with its stored copy: an active ticket with no stored row is
     * reported as reassigned, an active ticket whose row is no longer active as closed, and
     * everything else as alive. When the given ticket is not active, onTicketAlive may get null if
     * the row is gone. The lookup is synchronous.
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
     * A missing ticket counts as inactive.
     */
    public boolean isTicketActive(int ticketId){
        Ticket ticket = getInstance().getTicketByTicketId(ticketId);
        if(ticket == null){
            return false;
        }
        return ticket.isActive();
    }

    /**
     * Writes entities in chunks of 100 rows, one bulkInsert per chunk, sums the inserted counts
     * and broadcasts once for the token. Example: 250 entities give chunks 0-100, 100-200 and
     * 200-250. An empty list returns 0 but still broadcasts. Runs on the calling thread.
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

            // subList is a view of the caller's list, so the list must not change while this runs.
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

        // Broadcast after the last chunk, so receivers see all rows at once.
        handleInsertOrUpdateFinished(aUriID);

        final String msg = totalNumberOfDBRowsInserted + " rows was insert into " + methodOriginator;

        return new Pair<>(totalNumberOfDBRowsInserted, msg);
    }

    public KnowledgeEntitiesManager getKnowledgeEntitiesDbManager(){
        return mKnowledgeEntitiesManager;
    }


    /**
     * Inner class, so it reaches the outer resolver, executor, handler and query helpers.
     * Knowledge items are one base row plus, for most types, one detail row with the same item id;
     * the methods here write, delete and read both halves. Mappers are protected or built through
     * init methods so subclasses can swap them.
     */
    public class KnowledgeEntitiesManager {
        /**
         * Built through the overridable init method while the inner object is constructed.
         */
        protected KnowledgeEntityMapper mKnowledgeBaseEntityMapper = initKnowledgeBaseEntityMapper();

        /**
         * Maps base rows including user-action fields and the partial download-status projection.
         */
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
        /**
         * Typed to the scene classes so it can map both raw scenes and DB scenes with their node
         * lists.
         */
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

        /**
         * Token 9 is TOKEN_KNOWLEDGE_BASE_ENTITY_LIST, so after the chunked insert the base
         * entities update action is broadcast.
         */
        public Pair<Integer, String> insertKnowledgeBaseEntitiesSync(List<KnowledgeBaseEntity> aKnowledgeBaseEntities) {
            return insertBulkEntitiesSync(9, mKnowledgeBaseEntityMapper, aKnowledgeBaseEntities, TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, "KnowledgeBaseEntity");
        }

        /**
         * Inserts a placeholder base row for the id and type and, for IMAGE, VIDEO, AUDIO and
         * DOCUMENT, a matching detail row. Other types get only the base row, so joins with a
         * detail table will not find them.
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

        /**
         * Reads the smallest item id. Example: a minimum of -3 gives -4; a positive minimum such
         * as 12 gives -1, as does a missing cursor. Unlike generateTempTicketId, positive ids are
         * read too.
         */
        public Integer generateTempKnowledgeItemID() {
            Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, new String[]{"MIN(" + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME + ") AS min_id"}, null, null, null);
            if (cursor == null) {
                return -1;
            } else {
                try {
                    // An aggregate without GROUP BY always yields one row, so moveToFirst is not
                    // checked.
                    cursor.moveToFirst();
                    int min = cursor.getInt(cursor.getColumnIndex("min_id"));
                    return (min <= 0) ? (min - 1) : -1;
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }

        /**
         * Queues the sync update on mExecutor and drops its result pair.
         */
        public void updateKnowledgeBaseEntityActionASync(int aItemId, String aColumn, boolean aNewValue){
            mExecutor.execute(() -> updateKnowledgeBaseEntityActionSync(aItemId, aColumn, aNewValue));
        }

        /**
         * Reads the entity, changes one user-action field in memory according to aColumn and
         * writes the whole row back through a single-item bulk insert with token 9. A missing
         * entity or failed query returns 0 with a message. An unknown aColumn writes the row back
         * unchanged.
         */
        public Pair<Integer, String> updateKnowledgeBaseEntityActionSync(int aItemId, String aColumn, boolean aNewValue){

            ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();

            // Selects by the folder table's item id column name against the base entity table.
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
                    // Likes move by one and stop at zero. Example: 0 likes and an unlike give -1,
                    // which becomes 0; 4 likes and a like give 5.
                    entityDb.setLikesCount(entityDb.getLikesCount() + (aNewValue?1:-1) >= 0 ? entityDb.getLikesCount() + (aNewValue?1:-1) : 0);
                    entityDb.setSelfLiked(aNewValue); break;
                case "FAVORITE": entityDb.setMyFavorite(aNewValue); break;
                case "VIEW":
                    // The view count grows only on the first view: an entity already marked viewed
                    // keeps its count.
                    entityDb.setViewsCount(entityDb.isSelfViewed() ? entityDb.getViewsCount() : entityDb.getViewsCount() + 1);
                    entityDb.setSelfViewed(aNewValue); break;
            }

            return insertBulkEntitiesSync(9, mKnowledgeEntityDbMapper, Collections.singletonList(entityDb), TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, "KnowledgeBaseEntity");
        }

        /**
         * Builds one key-plus-values map per id and applies them as one batch; the broadcast for
         * token 9 is posted to the UI thread afterwards.
         */
        public void updateKnowledgeBaseEntitiesOwnerStateSync(int[] aItemIds, int aOwnerID, String aRealName) {
            List<Map<String, Object>> valuesList = new ArrayList<>();
            for (int itemId : aItemIds) {
                BaseEntityUpdateValuesBuilder builder = new BaseEntityUpdateValuesBuilder(itemId);
                builder.setItemOwner(aOwnerID, aRealName);
                Map<String, Object> values = builder.build();
                valuesList.add(values);
            }

            // Goes through getInstance, so with a subclass instance the update still runs on the
            // singleton, which writes through the same application content resolver.
            DataBaseManager.getInstance().updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    KnowledgeBaseEntityTable.COLUMN_ITEM_ID, valuesList);
            AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
        }

        public void updateKnowledgeBaseEntitiesWithActionAsync(int[] aItemIds, String aAction, boolean aNewVal) {
            mExecutor.execute(() -> updateKnowledgeBaseEntitiesWithActionSync(aItemIds, aAction, aNewVal));
        }
        /**
         * Passes 0 as the timestamp, which leaves the stored update time as it is.
         */
        public void updateKnowledgeBaseEntitiesWithActionSync(int[] aItemIds, String aAction, boolean aNewVal) {
            updateKnowledgeBaseEntitiesWithActionSync(aItemIds, 0L, aAction, aNewVal);
        }
        /**
         * Only SAVE_OFFLINE has a case; any other action builds maps that carry only the id key.
         * The server timestamp is written only when positive.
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
            AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
        }

        /**
         * Same batch pattern; every listed item gets the same parent name.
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


        /**
         * Single-row rename keyed by item id, followed by the base entity broadcast on the UI
         * thread.
         */
        public void updateKnowledgeBaseEntityWithNameSync(int itemId, String name) {
            BaseEntityUpdateValuesBuilder builder = new BaseEntityUpdateValuesBuilder(itemId);
            builder.setItemName(name);
            getInstance().updateColumnSync(
                    TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    KnowledgeBaseEntityTable.COLUMN_ITEM_ID,
                    Collections.singletonList(builder.build())
            );
            AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
        }

        /**
         * Single-row description update with the same broadcast.
         */
        public void updateKnowledgeBaseEntityWithDescriptionSync(int itemId, String description) {
            BaseEntityUpdateValuesBuilder builder = new BaseEntityUpdateValuesBuilder(itemId);
            builder.setItemDescription(description);
            getInstance().updateColumnSync(
                    TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    KnowledgeBaseEntityTable.COLUMN_ITEM_ID,
                    Collections.singletonList(builder.build())
            );
            AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
        }


        /**
         * Token 29 is TOKEN_KNOWLEDGE_PROCEDURE_ITEM, which maps to the procedure update action.
         */
        public void onProcedureUpdated() {
            handleInsertOrUpdateFinished(29);
        }

        /**
         * Collects every step of the procedure and each step's items and deletes them through
         * deleteKnowledgeEntitiesSync; the procedure's own rows are removed by the caller. Items
         * are listed before steps, but the delete groups them by type anyway.
         */
        private void deleteProcedureData(int procedureId) {
            List itemsToDelete = new ArrayList<>();
            List<KnowledgeProcedureStepEntityDB> procedureSteps = getProcedureSteps(procedureId);
            for (KnowledgeProcedureStepEntityDB step : procedureSteps) {
                itemsToDelete.addAll(step.getStepItems());
            }
            itemsToDelete.addAll(procedureSteps);

            deleteKnowledgeEntitiesSync(itemsToDelete);

        }


        /**
         * Each typed insert passes its list token so the matching action, if
         * getUpdateActionByToken has one, is broadcast; 11 for folders has none in the base
         * mapping.
         */
        private Pair<Integer, String> insertKnowledgeFolderListSync(final ArrayList<KnowledgeFolder> knowledgeFolders) {
            return insertBulkEntitiesSync(
                    11,
                    mKnowledgeFolderMapper,
                    knowledgeFolders,
                    TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE,
                    "KnowledgeFolder"
            );
        }

        /**
         * Token 16, documents, has no broadcast action in the base mapping.
         */
        private Pair<Integer, String> insertKnowledgeDocumentListSync(final ArrayList<KnowledgeDocument> knowledgeDocuments) {
            return insertBulkEntitiesSync(
                    16,
                    mKnowledgeDocumentMapper,
                    knowledgeDocuments,
                    TalsatraUriMatcher.URI_KNOWLEDGE_DOCUMENT_TABLE,
                    "KnowledgeDocumentTable"
            );
        }

        private Pair<Integer, String> insertKnowledgeVideoSync(final ArrayList<KnowledgeVideo> knowledgeVideos) {
            return insertBulkEntitiesSync(
                    22,
                    mKnowledgeVideoMapper,
                    knowledgeVideos,
                    TalsatraUriMatcher.URI_KNOWLEDGE_VIDEO_TABLE,
                    "KnowledgeVideoTable"
            );
        }



        /**
         * Token 31 maps to the assets update action.
         */
        protected Pair<Integer, String> insertKnowledgeAssetSync(final List<KnowledgeAsset> assetList) {
            return insertBulkEntitiesSync(
                    31,
                    mKnowledgeAssetMapper,
                    assetList,
                    TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE,
                    "KnowledgeAssetTable"
            );
        }

        /**
         * Token 33 maps to the AR scenes update action.
         */
        protected Pair<Integer, String> insertKnowledgeAssetScenesSync(final List<KnowledgeAssetArScene> sceneList) {
            return insertBulkEntitiesSync(
                    33,
                    mSceneMapper,
                    sceneList,
                    TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_SCENE_TABLE,
                    "KnowledgeAssetSceneTable"
            );
        }

        /**
         * Token 35 maps to the AR scene nodes update action.
         */
        protected Pair<Integer, String> insertKnowledgeAssetNodesSync(final List<KnowledgeArSceneNode> nodeList) {
            return insertBulkEntitiesSync(
                    35,
                    mSceneNodesMapper,
                    nodeList,
                    TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_NODE_TABLE,
                    "KnowledgeAssetNodeTable"
            );
        }

        /**
         * Converts the DB form back to the raw node and writes both halves: the base row first,
         * then the node row through type grouping.
         */
        public void insertAssetNodeEntityDBSync(final KnowledgeAssetSceneNodeEntityDB assetNodeEntityDB) {
            KnowledgeArSceneNode arSceneDBEntity = mSceneNodesMapper.fromDBEntityToRaw(assetNodeEntityDB);
            insertKnowledgeBaseEntitiesSync(Collections.singletonList(arSceneDBEntity));
            insertKnowledgeEntitiesSync(Collections.singletonList(arSceneDBEntity));
        }


        /**
         * Token 26 has no broadcast action in the base mapping.
         */
        private Pair<Integer, String> insertProcedureStepsSync(final ArrayList<KnowledgeProcedureStep> steps) {
            return insertBulkEntitiesSync(
                    26,
                    mProcedureStepsMapper,
                    steps,
                    TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_STEPS_TABLE,
                    "KnowledgeProcedureStepsTable"
            );
        }

        private Pair<Integer, String> insertProcedureStepActionsSync(final ArrayList<KnowledgeProcedureAction> actions) {
            return insertBulkEntitiesSync(
                    27,
                    mProcedureActionsMapper,
                    actions,
                    TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_ACTIONS_TABLE,
                    "KnowledgeProcedureActionsTable"
            );
        }

        /**
         * Token 28 maps to the procedure update action.
         */
        private Pair<Integer, String> insertProceduresSync(final ArrayList<KnowledgeProcedure> procedures) {
            return insertBulkEntitiesSync(
                    28,
                    mProceduresMapper,
                    procedures,
                    TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE,
                    "KnowledgeProceduresTable"
            );
        }



        /**
         * Token 20, snippets, has no broadcast action in the base mapping.
         */
        private Pair<Integer, String> insertKnowledgeKnowledgeSnippetSync(final ArrayList<KnowledgeSnippet> knowledgeSnippetList) {
            return insertBulkEntitiesSync(
                    20,
                    mKnowledgeSnippetMapper,
                    knowledgeSnippetList,
                    TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE,
                    "KnowledgeSnippetTable"
            );
        }

        private Pair<Integer, String> insertKnowledgeKnowledgeImageSync(final ArrayList<KnowledgeImage> knowledgeImages) {
            return insertBulkEntitiesSync(
                    18,
                    mKnowledgeImageMapper,
                    knowledgeImages,
                    TalsatraUriMatcher.URI_KNOWLEDGE_IMAGE_TABLE,
                    "KnowledgeImageTable"
            );
        }

        private Pair<Integer, String> insertKnowledgeAudioListSync(final ArrayList<KnowledgeAudio> knowledgeAudioArrayList) {
            return insertBulkEntitiesSync(
                    14,
                    mKnowledgeAudioMapper,
                    knowledgeAudioArrayList,
                    TalsatraUriMatcher.URI_KNOWLEDGE_AUDIO_TABLE,
                    "KnowledgeAudioTable"
            );
        }



        /**
         * On mExecutor, subtracts one from the stored reference count for each occurrence of a
         * procedure resource id of the task and writes the counts back; ids without a row are
         * logged and skipped. Example: stored {4: 2, 7: 1} and ids [4, 7] become {4: 1, 7: 0};
         * rows at zero are updated, not deleted. The map is posted to the main thread.
         */
        public void decrementProcedureKnowledgeEntitiesUsages(final TicketTask ticketTask,
                                                                                                                      final IOnQueryComplete<Map<Integer, Integer>> listener) {
            mExecutor.execute(() -> {

                    final List<Integer> proceduresItemsId = ticketTask.getKnowledgeProcedureResourcesIds();
                    Map<Integer, Integer> proceduresRCMap = getProcedureReferencesCount(proceduresItemsId);
                    for (Integer id : proceduresItemsId) {
                        if (proceduresRCMap.containsKey(id)) {
                            proceduresRCMap.put(id, proceduresRCMap.get(id) - 1);
                            continue;
                        }

                        Log.logRemoteAndLocal(LOG_TAG, "decrementProcedureKnowledgeEntitiesUsages: " +
                                "reference wasn't found -> references storing is incorrect");
                    }

                    // No inserts on decrement, so an empty list is passed for them.
                    updateProceduresReferenceCount(proceduresRCMap, Collections.emptyList());
                    postResultOnHandler(proceduresRCMap, listener);

            });

        }

        /**
         * Adds one per occurrence to existing counts and inserts a row with count 1 for each
         * missing id. Example: stored {4: 1} and ids [4, 4, 9] update 4 to 3 and insert 9 with 1.
         * A missing id listed twice produces two inserts. No completion signal.
         */
        public void incrementProcedureKnowledgeEntitiesUsages(final TicketTask ticketTask) {
            mExecutor.execute(() -> {

                    List<Integer> proceduresItemsId = ticketTask.getKnowledgeProcedureResourcesIds();
                    Map<Integer, Integer> proceduresRCMap = getProcedureReferencesCount(proceduresItemsId);
                    List<Integer> insertingIds = new ArrayList<>();

                    for (Integer id : proceduresItemsId) {
                        if (proceduresRCMap.containsKey(id)) {
                            proceduresRCMap.put(id, proceduresRCMap.get(id) + 1);
                            continue;
                        }

                        insertingIds.add(id);
                    }

                    updateProceduresReferenceCount(proceduresRCMap, insertingIds);
            });
        }

        /**
         * Returns a map of item id to stored count for the ids that have a row; absent ids are
         * simply missing. An exception is logged and returns what was read so far; no cursor gives
         * an empty map.
         */
        private Map<Integer, Integer> getProcedureReferencesCount(List<Integer> references) {
            Map<Integer, Integer> referenceMap = new HashMap<>();

            Cursor cursor = null;

            try {
                ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();
                String selection = createColumnQueryStringForMultiValuesWithoutSeparator(
                        KnowledgeEntitiesProcedureReferencesTable.COLUMN_ITEM_ID, references
                );
                cursor = contentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_REFERENCES_TABLE, null,
                        selection, null, null);
                if (cursor == null) {
                    return new HashMap<>();
                }

                if (cursor.moveToFirst()) {
                    do {
                        int idColumnIndex = cursor.getColumnIndex(KnowledgeEntitiesProcedureReferencesTable.COLUMN_ITEM_ID.getColumnName());
                        int rcColumnIndex = cursor.getColumnIndex(KnowledgeEntitiesProcedureReferencesTable.COLUMN_REFERENCES_COUNT.getColumnName());

                        referenceMap.put(cursor.getInt(idColumnIndex), cursor.getInt(rcColumnIndex));

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "DataBaseManager.getProcedureReferencesCount() failed!", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return referenceMap;
        }

        /**
         * Sends updates for the counted ids and inserts for the new ones in one applyBatch; a
         * failure is only logged.
         */
        private void updateProceduresReferenceCount(Map<Integer, Integer> referenceMap,
                                                                                                List<Integer> referencesForInsert) {
            ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>(referenceMap.size());
            if (!referenceMap.isEmpty()) {
                Iterator<Map.Entry<Integer, Integer>> entries = referenceMap.entrySet().iterator();
                ContentValues itemValues;
                while (entries.hasNext()) {
                    Map.Entry<Integer, Integer> entry = entries.next();
                    itemValues = new ContentValues();
                    itemValues.put(KnowledgeEntitiesProcedureReferencesTable.COLUMN_REFERENCES_COUNT.getColumnName(),
                            entry.getValue());
                    ContentProviderOperation operation = ContentProviderOperation.newUpdate(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_REFERENCES_TABLE)
                            .withSelection(createColumnQueryString(KnowledgeEntitiesProcedureReferencesTable.COLUMN_ITEM_ID), new String[]{
                            String.valueOf(entry.getKey())
                    }).withValues(itemValues).build();

                    batchOperations.add(operation);

                }
            }

            if (!referencesForInsert.isEmpty()) {
                ContentValues itemValues;
                for (Integer r : referencesForInsert) {
                    itemValues = new ContentValues();
                    itemValues.put(KnowledgeEntitiesProcedureReferencesTable.COLUMN_REFERENCES_COUNT.getColumnName(),
                            1);
                    itemValues.put(KnowledgeEntitiesProcedureReferencesTable.COLUMN_ITEM_ID.getColumnName(),
                            r);

                    ContentProviderOperation operation = ContentProviderOperation.newInsert(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_REFERENCES_TABLE)
                            .withValues(itemValues).build();

                    batchOperations.add(operation);
                }
            }


            try {
                BaseTalsaTraApplication.getContext().getContentResolver().applyBatch(TalsatraUriMatcher.CONTENT_AUTHORITY, batchOperations);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }


        /**
         * Runs on the calling thread and sends no broadcast.
         */
        public void updateKnowledgeItemBodyUrl(int itemId, String url) {
            mContentResolver.update(
                    TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    mKnowledgeBaseEntityMapper.createContentValuesForBodyUrlUpdate(url),
                    createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_ITEM_ID),
                    new String[]{
                            String.valueOf(itemId)
                    }
            );
        }

        /**
         * Writes the image URL to the asset detail table, keyed by item id, on the calling thread.
         */
        public void updateAssetImageUrl(int itemId, String url) {
            mContentResolver.update(
                    TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE,
                    mKnowledgeAssetMapper.getContentValuesForImageUpdate(url),
                    createColumnQueryString(KnowledgeAssetTable.COLUMN_ITEM_ID),
                    new String[]{
                            String.valueOf(itemId)
                    }
            );
        }

        /**
         * Groups entities into per-type lists keyed by type string; types outside the list in
         * doSelectionForKnowledgeItemBasedOnType are dropped. Iterating an ArrayMap follows its
         * internal hash order, so groups are not processed in the order types first appear.
         */
        private <T extends KnowledgeBaseEntity> ArrayMap<String, ArrayList<T>> getKnowledgeBaseEntityMapping(List<T> entities){
            ArrayMap<String, ArrayList<T>> result = new ArrayMap<>();
            for (T entity : entities) {
                doSelectionForKnowledgeItemBasedOnType(result, entity, entity.getType());
            }

            return result;
        }

        /**
         * Protected so a subclass can accept more types; the default drops, for example, TEXT
         * items.
         */
        protected <T extends KnowledgeBaseEntity> void doSelectionForKnowledgeItemBasedOnType(
                        ArrayMap<String, ArrayList<T>> result, T entity, String type) {
            switch (type) {
                case "ASSET":
                case "SPATIAL_SCENE":
                case "SPATIAL_NODE":
                case "DOCUMENT":
                case "IMAGE":
                case "AUDIO":
                case "VIDEO":
                case "DATAPULSE":
                case "SNIPPET":
                case "FOLDER":
                case "PROCEDURE":
                case "PROCEDURE_STEP":
                case "PROCEDURE_ACTION":
                    addKnowledgeItemToSpecificList(result, entity, type);
                    break;

                default:
                    break;
            }
        }

        /**
         * Creates the list for a type on first use, so every key in the map has at least one item.
         */
        protected <T extends KnowledgeBaseEntity> void addKnowledgeItemToSpecificList(ArrayMap<String, ArrayList<T>> selectedItems,
                                                                                                                                                              T item, String listType) {
            ArrayList<T> items = selectedItems.get(listType);
            if (items == null) {
                items = new ArrayList<>();
                selectedItems.put(listType, items);
            }

            items.add(item);

        }


        /**
         * For each type group, custom field rows are replaced first when the group's first item is
         * a custom-fields holder, then the detail table is updated. Only detail tables are written
         * here; base rows go through updateKnowledgeBaseEntitiesSync.
         */
        public <T extends KnowledgeBaseEntity> void updateKnowledgeEntitiesSync(final List<T> entities) {

            Log.d(LOG_TAG, "updateKnowledgeEntitiesSync() entities size = " + entities.size());

            ArrayMap<String, ArrayList<T>> knowledgeBaseEntityMapping = getKnowledgeBaseEntityMapping(entities);
            for (String type : knowledgeBaseEntityMapping.keySet()) {
                ArrayList<T> items = knowledgeBaseEntityMapping.get(type);
                if (items == null || items.isEmpty()) {
                    continue;
                }

                // Only the first item is tested, so the whole group is treated as holders or not.
                if (items.get(0) instanceof KnowledgeCustomFieldsHolderItem) {
                    deleteKnowledgeItemsFieldsSync((ArrayList) items);
                    insertKnowledgeFieldValuesSync((ArrayList) items);
                }

                updateKnowledgeItemsBasedOnType(type, items);

            }

        }

        /**
         * SPATIAL_NODE and SPATIAL_SCENE broadcast right after their update with tokens 35 and 33;
         * the other types broadcast nothing here. ASSET uses a URI with update=true in place of
         * the plain table URI. DATAPULSE and unknown types are ignored.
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
                    handleInsertOrUpdateFinished(35);
                    break;
                case "SPATIAL_SCENE":
                    updateColumnSync(TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_SCENE_TABLE, items, mSceneMapper);
                    handleInsertOrUpdateFinished(33);
                    break;
                case "DATAPULSE":
                default:
                    break;
            }
        }

        /**
         * Inserts detail rows only, grouped by type; base rows are written separately, as
         * insertAssetNodeEntityDBSync and insertKnowledgeProcedureAsync show. Returns the summed
         * inserted counts and one message line per group. An empty list returns at once, without a
         * broadcast.
         */
        public <T extends KnowledgeBaseEntity> Pair<Integer, String> insertKnowledgeEntitiesSync(List<T> entities) {
            Log.d(LOG_TAG, "insertKnowledgeEntities() entities size = " + entities.size());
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

                if (items.get(0) instanceof KnowledgeCustomFieldsHolderItem) {
                    deleteKnowledgeItemsFieldsSync((ArrayList) items);
                    insertKnowledgeFieldValuesSync((ArrayList) items);
                }

                Pair<Integer, String> insertResult = insertKnowledgeItemListSync(type, items);
                if (insertResult != null) {
                    errorStringBuilderTotal.append(insertResult.second).append("\n");
                    insertVal += insertResult.first;
                }
            }

            return new Pair<>(insertVal, errorStringBuilderTotal.toString());
        }

        /**
         * Unchecked casts: each group's items must be the raw class named in its case, or the
         * mapper fails. Returns null for a type without a case, which the caller skips.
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
         * Writes the base row, then the procedure row, and calls the listener on the executor
         * thread, not the main thread, with the DB form built from the raw procedure.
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

        /**
         * Lets callers that wrote entities elsewhere fire the base entity broadcast on the UI
         * thread.
         */
        public void onKnowledgeEntitiesUpdated() {
            AndroidUtils.runOnUiThread(() -> handleInsertOrUpdateFinished(9));
        }

        /**
         * With these arguments the filter reads: (COLUMN_OFFLINE_DOWNLOAD_STATUS IS NULL OR it =
         * 0) AND ((COLUMN_IS_SAVE_OFFLINE = 1) OR (COLUMN_REFERENCES_COUNT > 0)), that is items
         * with no or zero status that are saved offline or referenced by a procedure.
         */
        public List<KnowledgeBaseEntityDB> getBaseEntitiesThatTurnedOfflineSync() {
            return getBaseEntitiesBasedOnOfflineState(true,
                    0,
                    true,
                    ">0",
                    false);
        }

        /**
         * With these arguments the filter reads: (COLUMN_TYPE IS NULL OR status = 2) AND ((save =
         * 0 OR save IS NULL) AND (references IS NULL OR references < 1)), that is items with
         * status 2 that are neither saved offline nor referenced.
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
            // The LEFT JOIN keeps entities without a reference row; their count is then NULL,
            // which is why the second caller adds the IS NULL test.
            try {
                ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();

                String columnOffline = KnowledgeBaseEntityTable.COLUMN_OFFLINE_DOWNLOAD_STATUS.getColumnName();
                String columnIsSaveOffline = KnowledgeBaseEntityTable.COLUMN_IS_SAVE_OFFLINE.getColumnName();
                String columnType = KnowledgeBaseEntityTable.COLUMN_TYPE.getColumnName();
                String columnReferencesCount = KnowledgeEntitiesProcedureReferencesTable.COLUMN_REFERENCES_COUNT.getColumnName();

                String selectionStatusNotOffline = "("
                        + ((isOfflineDownload ? columnOffline + " IS NULL OR " : columnType + " IS NULL OR ") + columnOffline + "=" + offlineDownloadStatusColumn)
                        + ") AND (("
                        + columnIsSaveOffline + "=" + (isSaveOffline ? "1" : "0")
                        + (isSaveOffline ? "" : " OR " + columnIsSaveOffline + " IS NULL")
                        + (isSaveOffline ? ") OR (" : ") AND (")
                        + (queryForIsNull ? columnReferencesCount + " IS NULL OR " : "") + columnReferencesCount + referenceCountSelection + "))";

                String selectQuery;
                selectQuery = "SELECT * FROM " + KnowledgeBaseEntityTable.getTableName()
                        + " " + KnowledgeBaseEntityTable.getTableName()
                        + " LEFT JOIN " + KnowledgeEntitiesProcedureReferencesTable.getTableName()
                        + " " + KnowledgeEntitiesProcedureReferencesTable.getTableName()
                        + " ON " + KnowledgeBaseEntityTable.getTableName() + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME
                        + " = " + KnowledgeEntitiesProcedureReferencesTable.getTableName() + "." + KnowledgeEntitiesProcedureReferencesTable.COLUMN_ITEM_ID.COLUMN_NAME
                        + " WHERE " + selectionStatusNotOffline;
                // The whole statement goes in the selection slot of a base table query; any error
                // returns an empty list.
                Cursor cursor = contentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, null, selectQuery, null, null);
                if (cursor != null) {
                    cursor.getCount();
                }
                return createBaseEntitiesFromCursorAndCloseIt(cursor);
            } catch (Exception e) {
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
                // Matches rows whose COLUMN_BODY_IS_URL is anything but 0; a failed query gives an
                // empty list, never null.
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
         * Both conditions must hold: the type is one of types, written quoted, and the download
         * reference is one of downloadRefIds, written unquoted. A failed query gives an empty
         * list.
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
                Log.e(LOG_TAG, "error while query knowledge itemd based on offline download ref", e);
                cursor = null;
            }

            return createBaseEntitiesFromCursorAndCloseIt(cursor);
        }

        /**
         * True when the item has no reference row or its count is below 1; the listener runs on
         * the executor thread.
         */
        public void checkKnowledgeEntityFileIsSafeToDelete(int itemId, IOnQueryComplete<Boolean> listener) {
            mExecutor.execute(() -> {
                Map<Integer, Integer> referencesCount = getProcedureReferencesCount(Collections.singletonList(itemId));
                listener.onQueryComplete(referencesCount.isEmpty() || !referencesCount.containsKey(itemId) || (referencesCount.get(itemId) < 1));
            });
        }

        /**
         * Token 10 is TOKEN_KNOWLEDGE_BASE_ENTITY_ITEM, so the first row arrives through
         * onGetBaseEntityQueryComplete with its custom fields, posted to the main thread.
         */
        private void getKnowledgeBaseEntityItemById(Integer itemId, IOnQueryComplete<KnowledgeBaseEntityDB> listener) {
            Log.d(LOG_TAG, "getKnowledgeBaseEntityItemById() itemId = " + itemId);
            queryTableByColumn(10, TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, KnowledgeBaseEntityTable.COLUMN_ITEM_ID, String.valueOf(itemId), listener);
        }

        /**
         * Same single-item route as the id lookup, keyed by the offline download reference.
         */
        public void getKnowledgeBaseEntityItemByDownloadRefId(long downloadRefId, IOnQueryComplete<KnowledgeBaseEntityDB> listener) {
            Log.d(LOG_TAG, "getKnowledgeBaseEntityItemByDownloadRefId() called with: downloadRefId = [" + downloadRefId + "], listener = [" + listener + "]");
            queryTableByColumn(10, TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, KnowledgeBaseEntityTable.COLUMN_OFFLINE_DOWNLOAD_REF_ID, String.valueOf(downloadRefId), listener);
        }

        /**
         * With an item at hand only its detail row is read; otherwise the base row is loaded first
         * through token 10, and a missing base row yields null.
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
         * Returns the first column value of the first row, or null for no cursor, no rows, a NULL
         * column or an unsupported class.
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
         * Returns one list per row, or null for no cursor or no rows. Column positions come from
         * TableColumnWithIdx.COLUMN_INDEX, not from the cursor, so the query uses a null
         * projection and the cursor's layout must match those indexes.
         */
        protected List<List<Pair<Object, TableColumnWithIdx>>> getValuesFromDb(Uri uri, String selection, List<TableColumnWithIdx> returnColumns, List<Class<?>> returnClasses) {
            ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();
            Cursor cursor;
            try {
                cursor = contentResolver.query(uri, null, selection, null, null);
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

            List<List<Pair<Object, TableColumnWithIdx>>> userItems = null;
            if (cursor.moveToFirst()) {
                userItems = new ArrayList<>();
                do {
                    List<Pair<Object, TableColumnWithIdx>> list = getValuesFromColumns(cursor, returnColumns, returnClasses);
                    userItems.add(list);
                }
                while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return userItems;
        }

        /**
         * A NULL in any requested column makes the whole row null; a column whose class has no
         * case is skipped, so the result can be shorter than columns.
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
         * A missing folder or NULL value reads as 0, so any positive time counts as newer.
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
         * The folder's own delta time, read the same way and 0 when absent.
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
         * Reads the linked-items delta from the base table row of the given id.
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
         * Takes the smallest delta time over the given snippets and procedures: each UNION ALL
         * branch yields its own minimum and the outer MIN picks the lower. Example: snippet
         * minimum 300 and procedure minimum 200 give 200. MIN skips NULL, so a branch with no
         * match does not hide the other. The statement rides in a snippet table query.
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

            if (cursor == null)
                return 0;

            if (cursor.moveToFirst())
                minValue = cursor.getLong(cursor.getColumnIndex("min_delta_time"));

            if (!cursor.isClosed()) {
                cursor.close();
            }

            return minValue;
        }
        /**
         * Reads the delta column by its fixed index from every matching row and keeps the last one
         * read; with a unique item id that is the only row. 0 when nothing matches.
         */
        public long getSnippetDeltaTimeSync(final int itemId) {

            long result = 0;
            Cursor cursor = null;
            ContentResolver cr = BaseTalsaTraApplication.getContext().getContentResolver();
            String query = KnowledgeSnippetTable.COLUMN_ITEM_ID.COLUMN_NAME + " IS " + createColumnValueString(String.valueOf(itemId));
            try {
                cursor = cr.query(TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE, null, query, null, null);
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
         * Reads only the first matching row by the column's fixed index; 0 when nothing matches.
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
         * Reads the per-type detail row and merges it into entityDB. TEXT needs no detail table.
         * Types without a case, such as SPATIAL_SCENE or PROCEDURE_STEP, never call the listener.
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
                case "TEXT":
                    // a text item has no table of its own: the base entity is the full item
                    postResultOnHandler(entityDB, listener);
                    break;
            }

        }

        /**
         * Token 15 routes the raw cursor back to this callback through
         * onGetKnowledgeItemsQueryComplete, and the callback closes it. Without a detail row the
         * base entity is returned as it was; with no cursor the result is null. The other
         * getXEntityDB methods follow the same steps with their own tokens and tables.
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

        /**
         * Token 17 routes the document cursor back here.
         */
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

        /**
         * Token 19 routes the image cursor back here.
         */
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

        /**
         * Token 21 routes the snippet cursor back here.
         */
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

        /**
         * Token 23 routes the video cursor back here.
         */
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

        /**
         * Token 32 routes the asset cursor back here.
         */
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
         * Token 29 routes the procedure cursor back here; the callback also loads all steps and
         * their items synchronously, on whatever thread delivers it.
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

                            // Steps are attached even when no procedure row was found, using the
                            // base entity.
                            entityToReturn.setProcedureSteps(getProcedureSteps(profileId));
                            postResultOnHandler(entityToReturn, listener);
                        }
                    });
        }

        /**
         * Steps are the base rows whose parent is the procedure, joined with the steps table. For
         * each step its actions are read first, then its image, document, audio, video and text
         * children, and that concatenation becomes the step's items. Costs one query for steps
         * plus six per step.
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

        /**
         * Search DB for FolderEntityDB objects by item ID.
         */
        void getFolderEntityDB(final KnowledgeFolderEntityDB folderEntityDB, final int itemId, final IOnQueryComplete<KnowledgeFolderEntityDB> l) {
            // Token 12 routes the cursor back to this callback; without a folder row the passed
            // entity is returned.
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

        /**
         * Queues the sync update on mExecutor; null arguments leave their columns unchanged.
         */
        public void updateOfflineStatusAndDownloadRefIdAsync(final Integer itemId, final Integer status, final Long ref, final Boolean isSavedOffline) {
            mExecutor.execute(() -> updateOfflineStatusAndDownloadRefIdSync(itemId, status, ref, isSavedOffline));
        }

        /**
         * Writes only the fields that are non-null; with all three null nothing is written or
         * broadcast. After a write the base entity action is broadcast from the UI thread.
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
                List<Map<String, Object>> contentValues = Collections.singletonList(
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

        /**
         * Updates only the status, leaving the reference id and saved-offline flag as stored.
         */
        public void updateOfflineDownloadStatusAsync(final Integer itemId, final Integer status) {
            updateOfflineStatusAndDownloadRefIdAsync(itemId, status, null, null);
        }

        /**
         * Builds one update per entity keyed by its id, with all mapper values, and applies them
         * in one batch. Failed indexes are collected but only the success count is logged;
         * exceptions are logged and swallowed.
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

        /**
         * Stamps one delta time on many snippet rows in one statement.
         */
        public void updateDeltaTimeForSnippets(long deltaTime, List<Integer> itemIds) {
            updateDeltaTimeForChildren(TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE, KnowledgeSnippetTable.COLUMN_DELTA_TIME, deltaTime,
                    KnowledgeSnippetTable.COLUMN_ITEM_ID, itemIds);
        }

        /**
         * Same for procedure rows.
         */
        public void updateDeltaTimeForProcedures(long deltaTime, List<Integer> itemIds) {
            updateDeltaTimeForChildren(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE, KnowledgeProceduresTable.COLUMN_DELTA_TIME, deltaTime,
                    KnowledgeProceduresTable.COLUMN_ITEM_ID, itemIds);
        }

        /**
         * Sets one delta value on all listed items in a single update statement; errors are logged
         * only.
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
         * Moves a folder's delta time only forward. Example: stored 100 and new 150 write 150; a
         * new value of 90 is ignored. A missing folder reads as 0, so any positive time is
         * attempted and the update matches no row.
         */
        public void updateDeltaTimeInFolderIfRequired(Integer folderId, long deltaTime) {
            if (deltaTime > getFolderDeltaTimeSync(folderId)) {
                FolderEntityUpdateValuesBuilder builder = new FolderEntityUpdateValuesBuilder(folderId);
                builder.setDeltaTime(deltaTime);
                updateFolderTable(builder);
            }
        }

        /**
         * Same forward-only rule for the linked-items delta in the base table; no broadcast is
         * sent.
         */
        public void updateDeltaTimeForLinkedItemsIfRequired(Integer folderId, long deltaTime) {
            if (deltaTime > getLinkedItemsDeltaTimeSync(folderId)) {
                BaseEntityUpdateValuesBuilder builder = new BaseEntityUpdateValuesBuilder(folderId);
                builder.setLinkedItemsDeltaTime(deltaTime);
                final DataBaseManager dataBaseHelper = DataBaseManager.getInstance();
                List<Map<String, Object>> contentValues = Collections.singletonList(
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
         * When the new time is later than the folder's children delta, stores it and stamps it on
         * the listed snippets and procedures; other child types are left alone.
         * getBaseEntitiesByIds runs its callback synchronously, so all writes finish before this
         * returns.
         */
        public void updateDeltaTimeForChildrenInFolder(Integer folderId, List<String> ids, Long deltaTime) {
            long currentDeltaTimeForChildren = getFolderDeltaTimeForChildrenSync(folderId);
            if (deltaTime > currentDeltaTimeForChildren) {
                FolderEntityUpdateValuesBuilder builder = new FolderEntityUpdateValuesBuilder(folderId);
                builder.setDeltaTimeForContainers(deltaTime);
                updateFolderTable(builder);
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
         * Forward-only, like the folder version; the snippet update then uses token 10.
         */
        public void updateDeltaTimeForSnippetIfRequired(Integer forId, long deltaTime) {
            if (deltaTime > getSnippetDeltaTimeSync(forId)) {
                SnippetEntityUpdateValuesBuilder builder = new SnippetEntityUpdateValuesBuilder(forId);
                builder.setDeltaTime(deltaTime);
                updateSnippetTable(builder);
            }
        }

        /**
         * Forward-only, written straight to the procedures table without a broadcast.
         */
        public void updateDeltaTimeForProcedureIfRequired(int itemId, long deltaTime) {
            if (deltaTime > getProcedureDeltaTimeSync(itemId)) {
                updateDeltaTimeForChildren(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE, KnowledgeProceduresTable.COLUMN_DELTA_TIME,
                        deltaTime, KnowledgeProceduresTable.COLUMN_ITEM_ID, Collections.singletonList(itemId));
            }
        }

        /**
         * Token 12 has no action in getUpdateActionByToken, so the base mapping sends no broadcast
         * here; a subclass override can add one.
         */
        private void updateFolderTable(FolderEntityUpdateValuesBuilder builder) {
            final DataBaseManager dataBaseHelper = DataBaseManager.getInstance();
            List<Map<String, Object>> contentValues = Collections.singletonList(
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
         * Token 10 also has no action in the base mapping, so this broadcast is silent unless a
         * subclass adds one.
         */
        private void updateSnippetTable(SnippetEntityUpdateValuesBuilder builder) {
            final DataBaseManager dataBaseHelper = DataBaseManager.getInstance();
            List<Map<String, Object>> contentValues = Collections.singletonList(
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
         * Picks folders whose chosen delta, the children delta when updateDeltaTimeForSnippets is
         * set and the folder's own otherwise, is older than deltaTime, or all folders when
         * checkForUpdate is false, and updates them in chunks of 100. Example: 230 folders give
         * batches of 100, 100 and 30.
         */
        public void updateDeltaTimeOrDeltaTimeForSnippetsInAllFoldersSync(final long deltaTime, final boolean updateDeltaTimeForSnippets, boolean checkForUpdate) {
            List<FolderDeltasProjectionEntity> foldersDeltasProjectionEntities = getFoldersDeltasProjectionEntities();
            if (foldersDeltasProjectionEntities == null || foldersDeltasProjectionEntities.isEmpty()) {
                //if there's no folders locally, there's no reason to run the following code
                return;
            }
            List<String> itemIds = new ArrayList<>(foldersDeltasProjectionEntities.size());

            if (checkForUpdate) {
                for (FolderDeltasProjectionEntity entity : foldersDeltasProjectionEntities) {
                    // With 0 stored for a folder, any positive deltaTime selects it.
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
                List<String> subList = itemIds.subList(start, Math.min(next, itemIds.size()));

                updateFolderIdsWithDeltaTimeSync(deltaTime, subList, updateDeltaTimeForSnippets);
                start = start + 100;
            }
        }

        /**
         * Each operation sets one column, picked by the flag, for one folder id. Failures are rows
         * not found; they are counted and up to ten ids are logged.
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
                        // Reads back the folder id the operation was built with, its only
                        // selection argument.
                        String[] resolvedSelectionArgs = operation.resolveSelectionArgsBackReferences(new ContentProviderResult[1], 1);
                        Log.e(LOG_TAG, "fail to perform update folder deltaTime with folderId: " + resolvedSelectionArgs[0]);
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        /**
         * For each image: if a saved-offline copy with a different URI is stored, its files are
         * dropped and the new URI is queued for download; only when that did not apply is a
         * thumbnail change checked. Other entities are skipped.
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
         * Looks for a saved-offline image row with this id whose stored URI differs from the new
         * one; the two placeholders bind the new URI and the id in that order. Returns true only
         * after queuing the download.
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
                        // Order: delete the old offline files, then set the new thumbnail and URI
                        // on the loaded entity, then enqueue it for download.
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
         * A null thumbnail is ignored. Arguments bind in selection order: "1" for saved offline,
         * the new thumbnail for the not-equal test, then the id.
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
                    // The old thumbnail file is removed before the new thumbnail is set and
                    // fetched.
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
            // The callback runs synchronously on the calling thread, before this method returns.
            onQueryComplete.onQueryComplete(getBaseEntitiesByIds(ids));
        }

        /**
         * Search DB for KnowledgeBaseEntityDB objects by item IDs.
         */
        public List<KnowledgeBaseEntityDB> getBaseEntitiesByIds(final List<String> ids) {

            // The ids go into the selection as a multi-value filter without selection arguments;
            // an absent id is simply not returned.
            final String selection = createColumnQueryStringForMultiValuesWithoutSeparator(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);

            Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    null, /* projection */
                    selection, /* selection */
                    null, /* selection args */
                    null /* order by */);

            return createBaseEntitiesFromCursorAndCloseIt(cursor);
        }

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
            // Runs on the calling thread and sends no broadcast.
            int rowsDeleted = BaseTalsaTraApplication.getContext().getContentResolver().delete(uri, selection, null);
            String responseLog = rowsDeleted + " rows was deleted from " + tableClassName;
            return new Pair<>(rowsDeleted, responseLog);
        }

        /**
         * Each per-type delete skips the query for an empty list and returns a zero pair instead.
         */
        private Pair<Integer, String> deleteKnowledgeVideoSync(List<String> videoIds) {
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

        /**
         * Only the saved-offline condition has a placeholder, bound to "1"; the ids are written
         * into the selection.
         */
        public List<KnowledgeBaseEntityDB> getBaseEntitiesByIdsAvailableOffline(List<String> itemIds) {
            String[] selections = new String[2];
            selections[0] = createColumnQueryStringForMultiValuesWithoutSeparator(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, itemIds);
            selections[1] = createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_IS_SAVE_OFFLINE);
            String selection = createSelectionQueryString(Arrays.asList(selections), "AND");
            return createBaseEntitiesFromCursorAndCloseIt(mContentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    null, selection, new String[]{"1"}, null));
        }

        /**
         * Reads only the download-status projection, so the entities returned are partial; an
         * error returns what was read so far.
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
         * Returns the partial status entity for one item, or null when missing or on error.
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

        /**
         * Deletes procedure steps and step items along with any procedure.
         */
        public <T extends KnowledgeItemInterface> Pair<Integer, String> deleteKnowledgeEntitiesSync(List<T> knowledgeEntitiesItems) {
            return deleteKnowledgeEntitiesSync(knowledgeEntitiesItems, true);
        }

        /**
         * Sorts items by type into id lists, then deletes field values, base rows, folder trees
         * and each detail table. With deleteProcedureData set, procedures lose their steps and
         * step items first, inside the loop, before any table below is touched. Types without a
         * case lose only their base row and, if holders, field values. Callers receive 0 and an
         * empty message whatever was removed.
         */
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
                Integer knowledgeEntityItemId = knowledgeEntityItem.getKnowledgeEntityItemId();
                String knowledgeEntityItemStingId = String.valueOf(knowledgeEntityItemId);
                knowledgeBaseEntityToDeleteIds.add(knowledgeEntityItemStingId);

                if (knowledgeEntityItem instanceof CustomFieldsHolder) {
                    knowledgeEntityCustomFieldItemsToDeleteIds.add(knowledgeEntityItemId);
                }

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


            // Field values go through deleteKnowledgeFieldsAsync while the tables below are
            // deleted synchronously.
            for (int id_for_delete : knowledgeEntityCustomFieldItemsToDeleteIds) {
                deleteKnowledgeFieldsAsync(id_for_delete);
            }
            // Base rows of all items go in one statement; folders then recurse into their children
            // through the parent id column.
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

            return new Pair<>(0, response.toString());
        }

        /**
         * Null when the query fails or gives no cursor, an empty list when there are no folders.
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
         * Updates base rows, one operation per entity in one batch; failures are rows not found,
         * counted and logged with up to ten ids.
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
                    if (result.count == 0) {
                        failCounts++;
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
                        String[] itemIds = list.get(index).resolveSelectionArgsBackReferences(new ContentProviderResult[1], 1);
                        String failedToUpdateItem = itemIds[0];
                        Log.e(LOG_TAG, "fail to perform update item with id: " + failedToUpdateItem);
                    }
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        private Pair<Integer, String> deleteKnowledgeSnippetSync(List<String> snippetIds) {
            if (!snippetIds.isEmpty()) {
                String selection = createColumnQueryStringForMultiValues(KnowledgeSnippetTable.COLUMN_ITEM_ID, snippetIds);
                return deleteEntitySync(20, TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE, selection, "KnowledgeSnippetTable");
            }
            return new Pair<>(0, "nothing to remove from KnowledgeSnippetTable");
        }

        /**
         * One statement for all base rows; an empty list skips the query.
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
                // Folder rows go first, then their direct children are read by parent id from the
                // base table. Example: deleting folder 1 holding folder 2 and snippet 3 removes
                // folder row 1, then base rows 2 and 3, snippet row 3, and recurses into 2.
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
                if (c == null) {
                    // Without a cursor the method stops after the folder rows, and the children
                    // stay.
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
                                // A procedure's steps and step items are removed right away,
                                // before the procedure rows.
                                deleteProcedureData(itemId);
                                fieldOwnerIds.add(itemId);
                                break;
                            case "FOLDER":
                                subFolderIds.add(id);
                                break;
                            default:
                                break;
                        }
                    } while (c.moveToNext());
                }
                if (!c.isClosed()) {
                    c.close();
                }
                for (Integer fieldOwnerId : fieldOwnerIds) {
                    deleteKnowledgeFieldsAsync(fieldOwnerId);
                }
                // Sub-folder recursion starts after the direct children's base rows are gone; an
                // empty child list ends it.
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
         * Replaces a parent's links: all rows for parentId are deleted, then one row per child id
         * is bulk-inserted. An empty or null list only clears them. Token 9 broadcasts either way,
         * on the calling thread.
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
         * One placeholder per parent id, with the ids bound as arguments. The caller owns and must
         * close the cursor; null on failure.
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

                // The ids of whitelisted folders are inlined in the filter, only the timestamp is
                // bound.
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
         * Read on mExecutor, delivered through runOnUiThread.
         */
        public void getFullEntityItemsBySnippetIdAsync(Integer snippetId, IOnQueryComplete<List<KnowledgeBaseEntityDB>> callback) {
            mExecutor.execute(() -> {
                List<KnowledgeBaseEntityDB> result = getFullEntityItemsBySnippetIdSync(snippetId);
                AndroidUtils.runOnUiThread(() -> callback.onQueryComplete(result));
            });
        }

        /**
         * Read on mExecutor, delivered through runOnUiThread; null when the item is missing.
         */
        public void getKnowledgeBaseEntityByIdAsync(Integer itemId, IOnQueryComplete<KnowledgeBaseEntityDB> callback) {
            mExecutor.execute(() -> {
                KnowledgeBaseEntityDB result = getBaseEntityByIdSync(itemId);
                AndroidUtils.runOnUiThread(() -> callback.onQueryComplete(result));
            });
        }

        /**
         * Steps and their items are built on mExecutor and delivered on the UI thread.
         */
        public void getProcedureStepsByProcedureIdAsync(Integer procedureId, IOnQueryComplete<List<KnowledgeProcedureStepEntityDB>> callback) {
            mExecutor.execute(() -> {
                List<KnowledgeProcedureStepEntityDB> result = getProcedureSteps(procedureId);
                AndroidUtils.runOnUiThread(() -> callback.onQueryComplete(result));
            });
        }

        /**
         * Returns the first row mapped as a base entity, or null; exceptions are swallowed.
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
         * Gathers a snippet's image, document, audio, video and text children and sorts them by
         * updated time, oldest first.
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
         * A null or empty list is returned at once on the caller's thread. Otherwise full image
         * rows are read for the IMAGE items and their fields copied into the matching items in
         * place; the same list is delivered on the UI thread.
         */
        public void populateFullImageEntitiesAsync(final ArrayList<KnowledgeBaseEntityDB> items, IOnQueryComplete<ArrayList<KnowledgeBaseEntityDB>> onQueryComplete) {
            if (items == null || items.isEmpty()) {
                onQueryComplete.onQueryComplete(items);
                return;
            }
            mExecutor.execute(() -> {
                List<String> ids = new ArrayList<>();
                for (KnowledgeBaseEntityDB baseEntityDB : items) {

                    if(baseEntityDB.getType().equals("IMAGE")) {
                        ids.add(String.valueOf(baseEntityDB.getItemId()));
                    }
                }
                List<KnowledgeBaseEntityDB> fullImageEntities = getSelectedImagesByIdSync(ids);
                if(fullImageEntities == null || fullImageEntities.isEmpty()) {
                    AndroidUtils.runOnUiThread(() -> onQueryComplete.onQueryComplete(items));
                    return;
                }
                for (KnowledgeBaseEntityDB item : items) {
                    for(KnowledgeBaseEntityDB baseEntityDB : fullImageEntities) {
                        if(item.getItemId().equals(baseEntityDB.getItemId()) && item instanceof KnowledgeImageEntityDB && baseEntityDB instanceof KnowledgeImageEntityDB) {
                            //Copy the full image data into the given KnowledgeImageEntityDB
                            KnowledgeImageEntityDB dbImageEntity = (KnowledgeImageEntityDB) item;
                            KnowledgeImageEntityDB fullImageEntity = (KnowledgeImageEntityDB) baseEntityDB;
                            dbImageEntity.setAnnotationData(fullImageEntity.getAnnotationData());
                            // The remote URI of the stored row becomes the item's URI.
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
         * Re-reads each item through its detail-table join. TEXT items are kept as given; folders,
         * scenes, nodes and other types are dropped. The result is grouped, TEXT first then
         * images, documents, audio, videos, snippets, procedures and assets, not in input order.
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

        /**
         * Work runs on mExecutor; the list is delivered through runOnUiThread.
         */
        public void getFullProceduresEntitiesAsync(final List<KnowledgeProcedureEntityDB> proceduresToPopulate,
                                                   final AbsDataBaseManager.IOnQueryComplete<ArrayList<KnowledgeProcedureEntityDB>> onTransactionCompleteCallback) {
            mExecutor.execute(() -> {
                ArrayList<KnowledgeProcedureEntityDB> allItems = getFullProceduresEntities(proceduresToPopulate);
                AndroidUtils.runOnUiThread(() -> onTransactionCompleteCallback.onQueryComplete(allItems));
            });
        }

        /**
         * Attaches steps and custom fields to fresh copies read from the tables, not to the given
         * objects; procedures without a procedure row are missing from the result.
         */
        public ArrayList<KnowledgeProcedureEntityDB> getFullProceduresEntities(final List<KnowledgeProcedureEntityDB> proceduresToPopulate) {
            ArrayList<KnowledgeProcedureEntityDB> allItems;
            List<String> ids = new ArrayList<>(proceduresToPopulate.size());
            for (KnowledgeProcedureEntityDB item : proceduresToPopulate) {
                ids.add(String.valueOf(item.getItemId()));
            }

            allItems = (ArrayList<KnowledgeProcedureEntityDB>) getSelectedProceduresByIdSync(ids);

            for (KnowledgeProcedureEntityDB procedureEntityDB : allItems) {
                procedureEntityDB.setProcedureSteps(getProcedureSteps(procedureEntityDB.getItemId()));
            }

            populateCustomFieldsHoldersWithFieldsValues(allItems, getKnowledgeFieldsValuesSortedByItemIdSync());
            return allItems;
        }

        /**
         * A missing procedure is reported as null directly on the executor thread; a found one is
         * posted to the main thread with its steps.
         */
        public void getFullProcedureEntityById(final int procedureId, final AbsDataBaseManager.IOnQueryComplete<KnowledgeProcedureEntityDB> onTransactionCompleted) {
            mExecutor.execute(() -> {
                List<KnowledgeProcedureEntityDB> selectedProceduresByIdSync = getSelectedProceduresByIdSync(Collections.singletonList(String.valueOf(procedureId)));

                if (CollectionUtils.isEmpty(selectedProceduresByIdSync)) {
                    onTransactionCompleted.onQueryComplete(null);
                    return;
                }

                KnowledgeProcedureEntityDB procedureEntityDB = selectedProceduresByIdSync.get(0);
                procedureEntityDB.setProcedureSteps(getProcedureSteps(procedureId));
                postResultOnHandler(procedureEntityDB, onTransactionCompleted);
            });
        }

        /**
         * Loads the full entities of the given items on the background executor and sorts them with the
         * comparator, if one is given. When sortChildren is set, each snippet is replaced by its child items,
         * ordered by their order index. The result is delivered on the UI thread.
         */
        public void
        getFullEntityItemsByItemIdAsync(final List<KnowledgeBaseEntityDB> knowledgeBaseEntityDBList,
                final boolean sortChildren,
                final AbsDataBaseManager.IOnQueryComplete<List<KnowledgeBaseEntityDB>> onTransactionCompleteCallback,
                @Nullable final Comparator<? super KnowledgeBaseEntityDB> comparator) {

            mExecutor.execute(() -> {
                List<KnowledgeBaseEntityDB> toReturn;
                toReturn = getFullEntitiesSync(knowledgeBaseEntityDBList);

                // The comparator sorts the whole result before snippets are expanded, so children
                // keep their own order inside that sorted list.
                if (comparator != null) {
                    Collections.sort(toReturn, comparator);
                }

                List<KnowledgeBaseEntityDB> list = new ArrayList<>();
                for (KnowledgeBaseEntityDB entityDB : toReturn) {
                    // Compared ignoring case, unlike the exact type checks elsewhere. A missing
                    // order index counts as 0, and a snippet with no children disappears from the
                    // list.
                    if (entityDB.getType().equalsIgnoreCase("SNIPPET")) {
                        if (sortChildren) {
                            List<KnowledgeBaseEntityDB> fullEntityItemsBySnippetIdSync = getFullEntityItemsBySnippetIdSync(entityDB.getItemId());
                            Collections.sort(fullEntityItemsBySnippetIdSync, new Comparator<KnowledgeBaseEntityDB>() {
                                @Override
                                public int compare(KnowledgeBaseEntityDB o1, KnowledgeBaseEntityDB o2) {
                                    return Integer.valueOf(o1.getOrderIndex() != null ? o1.getOrderIndex() : 0)
                                            .compareTo((o2.getOrderIndex() != null ? o2.getOrderIndex() : 0));
                                }
                            });
                            list.addAll(fullEntityItemsBySnippetIdSync);
                        } else {
                            list.add(entityDB);
                        }
                    } else {
                        list.add(entityDB);
                    }
                }

                AndroidUtils.runOnUiThread(() -> onTransactionCompleteCallback.onQueryComplete(list));
            });
        }

        /**
         * Fills the given objects in place with steps and custom fields, then delivers the same
         * list on the UI thread.
         */
        public void populateProceduresWithStepsDataAndCustomFields(final ArrayList<KnowledgeProcedureEntityDB> procedures,
                                                                   final AbsDataBaseManager.IOnQueryComplete<ArrayList<KnowledgeProcedureEntityDB>> onTransactionCompleteCallback) {
            mExecutor.execute(() -> {
                for (KnowledgeProcedureEntityDB procedureEntityDB : procedures) {
                    procedureEntityDB.setProcedureSteps(getProcedureSteps(procedureEntityDB.getItemId()));
                }
                populateCustomFieldsHoldersWithFieldsValues(procedures, getKnowledgeFieldsValuesSortedByItemIdSync());
                AndroidUtils.runOnUiThread(() -> onTransactionCompleteCallback.onQueryComplete(procedures));
            });
        }

        /**
         * Each selected-by-id read joins the base table with one detail table and filters base
         * item ids; items lacking a detail row are left out.
         */
        public List<KnowledgeBaseEntityDB> getSelectedSnippetByIdSync(final List<String> ids) {
            String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeSnippetTable.getTableName(), where);
            return createSnippetEntitiesFromCursor(cursor);
        }

        /**
         * Returns an ArrayList, which getFullProceduresEntities casts to.
         */
        public List<KnowledgeProcedureEntityDB> getSelectedProceduresByIdSync(final List<String> ids) {
            String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeProceduresTable.getTableName(), where);
            return createProcedureEntitiesFromCursor(cursor);
        }

        public List<KnowledgeBaseEntityDB> getSelectedVideosByIdSync(final List<String> ids) {
            String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeVideoTable.getTableName(), where);
            return createVideoEntitiesFromCursor(cursor);
        }

        public List<KnowledgeBaseEntityDB> getSelectedAudiosByIdSync(final List<String> ids) {
            String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeAudioTable.getTableName(), where);
            return createAudioEntitiesFromCursor(cursor);
        }

        public List<KnowledgeBaseEntityDB> getSelectedImagesByIdSync(final List<String> ids) {
            String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeImageTable.getTableName(), where);
            return createImageEntitiesFromCursor(cursor);
        }

        public List<KnowledgeAssetEntityDB> getSelectedAssetsByIdSync(final List<String> ids) {
            String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeAssetTable.getTableName(), where);
            return createAssetEntitiesFromCursor(cursor);
        }

        public List<KnowledgeBaseEntityDB> getSelectedDocsByIdSync(final List<String> ids) {
            String where = KnowledgeBaseEntityTable.getTableName() + "." + createColumnQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_ITEM_ID, ids);
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeDocumentTable.getTableName(), where);
            return createDocEntitiesFromCursor(cursor);
        }

        public Cursor getCursorForFullItemTableJoin(final String baseTable, final String inheritingTable, final String where) {
            return getCursorForFullItemTableJoin(baseTable, inheritingTable, where, null);
        }

        /**
         * Builds SELECT * FROM base base JOIN detail detail ON base.item_id = detail.item_id WHERE
         * where, optionally with ORDER BY, and passes it as the selection of a base table query.
         * Callers prefix the base table name where a column exists in both. Null on failure; the
         * caller closes.
         */
        public Cursor getCursorForFullItemTableJoin(final String baseTable, final String inheritingTable, final String where, @Nullable final String orderBy) {
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = BaseTalsaTraApplication.getContext().getContentResolver();

                String query = ("SELECT * FROM " + baseTable + " " + baseTable +
                        " JOIN " + inheritingTable + " " + inheritingTable +
                        " ON " + baseTable + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME + " = " + inheritingTable + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME +
                        " WHERE " + where);

                if (!TextUtils.isEmpty(orderBy)) {
                    query += " ORDER BY " + orderBy;
                }

                cursor = contentResolver.query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, null, query, null, null);

                // forces the query to run here
                if (cursor != null) {
                    cursor.getCount();
                }
            } catch (Exception e) {
                e.printStackTrace();
                cursor = null;
            }
            return cursor;
        }

        public KnowledgeAssetEntityDB getAssetItemByIdSync(final int assetId) {
            // LIMIT 1 is appended to the where text, since the statement is built by plain
            // concatenation.
            String where = KnowledgeAssetTable.getTableName() + "." + KnowledgeAssetTable.COLUMN_ITEM_ID.COLUMN_NAME + "=" + assetId + " LIMIT 1";
            List<KnowledgeAssetEntityDB> assetEntityDBS = createAssetEntitiesFromCursor(getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeAssetTable.getTableName(), where));

            if (CollectionUtils.isEmpty(assetEntityDBS)) {
                return null;
            }
            return assetEntityDBS.get(0);
        }

        /**
         * Returns the scene only when exactly one row matches, with its nodes attached; zero or
         * several rows give null.
         */
        public KnowledgeAssetArSceneEntityDB getAssetSceneById(final int sceneId) {
            String where = KnowledgeBaseEntityTable.getTableName() + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME + "=" + sceneId;
            List<KnowledgeAssetArSceneEntityDB> assetSceneEntityFromCursor = createAssetSceneEntityFromCursor(getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeAssetArSceneTable.Companion.getTableName(), where));
            if (assetSceneEntityFromCursor.size() == 1) {
                KnowledgeAssetArSceneEntityDB assetArSceneEntityDB = assetSceneEntityFromCursor.get(0);
                List<KnowledgeAssetSceneNodeEntityDB> knowledgeAssetSceneNodeEntityDBS = getSceneNodesListBySceneIdSync(assetArSceneEntityDB.getItemId());
                assetArSceneEntityDB.setNodes(knowledgeAssetSceneNodeEntityDBS);
                return assetArSceneEntityDB;
            }

            return null;
        }

        private List<KnowledgeAssetSceneNodeEntityDB> getSceneNodesListBySceneIdSync(final int sceneId) {
            String where = KnowledgeBaseEntityTable.getTableName() + "." + KnowledgeBaseEntityTable.COLUMN_PARENT_ID + "=" + sceneId;
            return createAssetNodeEntitiesFromCursor(getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeArSceneNodeTable.Companion.getTableName(), where));
        }

        private List<KnowledgeAssetSceneNodeEntityDB> createAssetNodeEntitiesFromCursor(final Cursor cursor) {
            List<KnowledgeAssetSceneNodeEntityDB> list = new ArrayList<>();
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        list.add(createAssetNodeFromCursor(cursor));
                    }
                    while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return list;
        }

        /**
         * The base mapper builds the node from base columns, then the node mapper fills the node
         * columns into the same object.
         */
        private KnowledgeAssetSceneNodeEntityDB createAssetNodeFromCursor(final Cursor cursor) {
            KnowledgeAssetSceneNodeEntityDB knowledgeAssetSceneNodeEntityDB = (KnowledgeAssetSceneNodeEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
            return mSceneNodesMapper.createEntity(cursor, knowledgeAssetSceneNodeEntityDB);
        }

        /**
         * Keyed by the scene's mobile identifier, not its item id.
         */
        public void updateSceneQrCode(final String sceneMobileId, final String qrImagePath) {
            mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_SCENE_TABLE, mSceneMapper.getValuesForQrUpdate(qrImagePath)
            , createColumnQueryString(KnowledgeAssetArSceneTable.Companion.getCOLUMN_MOBILE_IDENTIFIER())
            , new String[]{sceneMobileId});
        }

        /**
         * Writes only the sharing columns of one base row on the calling thread.
         */
        public void updateSharingOptions(final KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
            mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                    mKnowledgeBaseEntityMapper.createContentValuesForSharingOptionsUpdate(knowledgeBaseEntityDB),
                    createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_ITEM_ID),
                    new String[] { String.valueOf(knowledgeBaseEntityDB.getItemId()) });
        }

        /**
         * Reads the type, then writes the size to the procedure, snippet or folder table; other
         * types and unknown ids change nothing.
         */
        public void updateKnowledgeItemSize(final int itemId, final long itemSize) {
            KnowledgeBaseEntityDB baseEntityDB = getBaseEntityByIdSync(itemId);
            if (baseEntityDB == null) {
                return;
            }

            switch (baseEntityDB.getType()) {
                case "PROCEDURE":
                    updateProcedureSize(itemId, itemSize);
                    break;
                case "SNIPPET":
                    updateSnippetSize(itemId, itemSize);
                    break;
                case "FOLDER":
                    updateKnowledgeFolderSize(itemId, itemSize);
                    break;
                default:
                    break;
            }
        }

        public void updateKnowledgeFolderSize(final int folderId, final long itemSize) {
            mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_FOLDER_TABLE,
                    mKnowledgeFolderMapper.getContentValuesForSizeUpdate(itemSize),
                    createColumnQueryString(KnowledgeFolderTable.COLUMN_ITEM_ID),
                    new String[] { String.valueOf(folderId) });
        }

        public void updateSnippetSize(final int snippetId, final long itemSize) {
            mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_SNIPPET_TABLE,
                    mKnowledgeSnippetMapper.getContentValuesForSizeUpdate(itemSize),
                    createColumnQueryString(KnowledgeSnippetTable.COLUMN_ITEM_ID),
                    new String[] { String.valueOf(snippetId) });
        }

        public void updateProcedureSize(final int procedureId, final long itemSize) {
            mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURES_TABLE,
                    mProceduresMapper.getContentValuesForSizeUpdate(itemSize),
                    createColumnQueryString(KnowledgeProceduresTable.COLUMN_ITEM_ID),
                    new String[] { String.valueOf(procedureId) });
        }

        /**
         * Sorted by lower-cased name, so names must not be null.
         */
        private List<KnowledgeAssetArSceneEntityDB> createAssetSceneEntityFromCursor(final Cursor cursor) {
            List<KnowledgeAssetArSceneEntityDB> list;
            if (cursor == null) {
                return Collections.emptyList();
            }

            list = new ArrayList<>(cursor.getCount());

            try {
                if (cursor.moveToFirst()) {
                    do {
                        final KnowledgeAssetArSceneEntityDB knowledgeAssetArSceneEntityDB = (KnowledgeAssetArSceneEntityDB) mKnowledgeBaseEntityMapper.createEntity(cursor);
                        list.add(mSceneMapper.createEntity(cursor, knowledgeAssetArSceneEntityDB));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            Collections.sort(list, (o1, o2) -> o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase()));

            return list;
        }

        /**
         * Runs on AsyncTask's shared pool, outside mExecutor, so it is not ordered with writes
         * queued there. The selection must suit both the image join and the scene join.
         */
        public void getAllImageContainersItemsByFilterSelectionAsync(String selection, IOnQueryComplete<List<KnowledgeBaseEntityDB>> onQueryComplete) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                List<KnowledgeBaseEntityDB> images = new ArrayList<>();
                images.addAll(getAllImageItemsByFilterSelectionSync(selection));
                images.addAll(getAllArSceneItemsForAssetByFiltersSelectionSync(selection));
                AndroidUtils.runOnUiThread(() -> onQueryComplete.onQueryComplete(images));
            });
        }

        public void getAllImageItemsByFilterSelectionAsync(String selection, IOnQueryComplete<List<KnowledgeBaseEntityDB>> onQueryComplete) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                List<KnowledgeBaseEntityDB> images = getAllImageItemsByFilterSelectionSync(selection);
                AndroidUtils.runOnUiThread(() -> onQueryComplete.onQueryComplete(images));
            });
        }

        public List<KnowledgeBaseEntityDB> getAllImageItemsByParentIdSync(Integer parentId) {
            return createImageEntitiesFromCursor(getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeImageTable.getTableName(), KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME+"="+parentId));
        }

        private List<KnowledgeBaseEntityDB> getAllImageItemsByFilterSelectionSync(String selection) {
            return createImageEntitiesFromCursor(getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeImageTable.getTableName(), selection));
        }

        private List<KnowledgeAssetArSceneEntityDB> getAllArSceneItemsForAssetByFiltersSelectionSync(String filterSelection) {
            Cursor cursor = getCursorForFullItemTableJoin(KnowledgeBaseEntityTable.getTableName(), KnowledgeAssetArSceneTable.Companion.getTableName(), filterSelection);
            return createAssetSceneEntityFromCursor(cursor);
        }

        /**
         * The listener always receives true on the UI thread; delete counts are not passed on.
         */
        public void deleteAllAssetsAsync(IOnQueryComplete<Boolean> onQueryComplete) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                deleteAllAssetsSync();
                AndroidUtils.runOnUiThread(() -> onQueryComplete.onQueryComplete(true));
            });
        }

        /**
         * Removes base rows of type ASSET and every row of the asset table; other types keep their
         * rows.
         */
        public void deleteAllAssetsSync() {
            String selection = createColumnQueryString(KnowledgeBaseEntityTable.COLUMN_TYPE, createColumnValueString("ASSET"));
            deleteEntitySync(9, TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, selection, "KnowledgeBaseEntity");
            deleteEntitySync(31, TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_TABLE, null, "KnowledgeAssetTable");
        }

        /**
         * Text items have no detail table, so only the base table is queried, by parent and type.
         */
        public List<KnowledgeBaseEntityDB> getAllTextItemsByParentIdSync(Integer parentId) {
            List<KnowledgeBaseEntityDB> res = new ArrayList<>();
            String where = KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME + " IS "
                    + createColumnValueString(String.valueOf(parentId)) + " AND "
                    + KnowledgeBaseEntityTable.COLUMN_TYPE.COLUMN_NAME + " IS "
                    + createColumnValueString("TEXT");

            Cursor cursor = null;

            try {
                cursor = BaseTalsaTraApplication.getContext().getContentResolver().query(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                        null, where, null, null);

                if (cursor != null) {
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
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return res;
        }

        public List<KnowledgeBaseEntityDB> getAllDocItemsByParentIdSync(Integer parentId) {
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
         * Never returns null, and closes the cursor.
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
         * Reads the first column as the id, so the projection must put the item id first.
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
                        // The base mapper's result is cast to the snippet class and completed by
                        // the snippet mapper; a row whose base entity is another class fails the
                        // cast. The factories below follow the same pattern.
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
            mExecutor.execute(() -> {
                // Uses SQL EXCEPT: the given ids as a value list minus all stored item ids; EXCEPT
                // also drops duplicates. Example: ids [3, 5, 9, 9] with 5 stored give 3 and 9. The
                // listener runs on the executor thread.
                String selectAbsentStatement =
                        "SELECT * FROM "
                                + createStringForValuesOperator(itemIdsToQueryInDB)
                                + " EXCEPT SELECT " + KnowledgeBaseEntityTable.getTableName() + "."
                                + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME + " FROM "
                                + KnowledgeBaseEntityTable.getTableName();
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
         * Passes the cursor through unread; the listener owns it and must close it.
         */
        void onGetKnowledgeItemsQueryComplete(Cursor cursor, IOnQueryComplete<Cursor> onQueryComplete) {
            Log.d(DataBaseManager.LOG_TAG, "onGetFolderItemsQueryComplete() ");
            onQueryComplete.onQueryComplete(cursor);
        }

        /**
         * Runs on the thread that delivered the query result, not on mExecutor. It maps the first
         * row, attaches custom fields if the entity is a holder, and posts to the main thread.
         */
        void onGetBaseEntityQueryComplete(Cursor cursor, IOnQueryComplete<KnowledgeBaseEntityDB> onQueryComplete) {
            if (cursor == null) {
                postResultOnHandler(null, onQueryComplete);
                return;
            }
            KnowledgeBaseEntityDB knowledgeBaseEntity = null;
            try {
                if (cursor.moveToFirst()) {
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

        /**
         * Maps on mExecutor, fills custom fields for the holders and posts; a null cursor gives an
         * empty list.
         */
        void onGetBaseEntitiesQueryComplete(Cursor cursor, IOnQueryComplete<List<KnowledgeBaseEntityDB>> onQueryComplete) {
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

                populateKnowledgeItemsWithCustomFields(knowledgeBaseEntities);
                postResultOnHandler(knowledgeBaseEntities, onQueryComplete);
            });
        }

        /**
         * Observers hear about changes to the base entity table URI only, not the detail tables.
         */
        public void registerToKnowledgeEntityDbChange(ContentObserver observer) {
            registerToDbChanges(TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE, observer);
        }

        public void unregisterFromKnowledgeEntityDbChange(ContentObserver observer) {
            unregisterToDbChanges(observer);
        }

        /**
         * Matches the scene table by the node table's mobile identifier column name and writes the
         * new id through the mapper.
         */
        public void updateSceneMigration(String sceneNodeId, String sceneNodeNewId) {
            mContentResolver.update(TalsatraUriMatcher.URI_KNOWLEDGE_ASSET_SCENE_TABLE, mSceneMapper.getValuesForMigrationUpdate(sceneNodeNewId),
                    createColumnQueryString(KnowledgeArSceneNodeTable.getCOLUMN_MOBILE_IDENTIFIER()), new String[]{sceneNodeId});
        }}

    /**
     * getUpdatedTicketStatus calls exactly one of these per check.
     */
    public interface TicketStatusCallback {
        void onTicketClosed();

        void onTicketReassigned();

        void onTicketAlive(Ticket ticket);
    }
}
