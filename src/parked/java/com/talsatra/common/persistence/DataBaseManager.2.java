package com.talsatra.common.persistence;

import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.values.TicketTaskActionMediaDownloadItem;
import com.talsatra.common.persistence.tables.ChatMessagesTable;
import com.talsatra.common.persistence.tables.TicketFieldsValuesTable;
import com.talsatra.common.persistence.tables.TicketsTable;
import com.talsatra.common.persistence.tables.mappers.TicketTaskActionMediaDownloadsMapper;
import com.talsatra.common.persistence.tables.mappers.TicketTaskMapper;
import com.talsatra.common.persistence.tables.ticket_task.TicketTaskActionMediaDownloadsTable;
import com.talsatra.common.persistence.tables.ticket_task.TicketTasksTable;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.logic.TicketTaskFileUtils;
import com.talsatra.common.utils.s3uploader.BitmapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataBaseManager extends AbsDataBaseManager {

    private static final String LOG_TAG;

    private final TicketTaskMapper mTicketTaskMapper = new TicketTaskMapper();
    private final TicketTaskActionMediaDownloadsMapper mTicketTaskActionMediaDownloadsMapper = new TicketTaskActionMediaDownloadsMapper();
    /**
     * A single worker thread runs every async call in the order it was queued, so a write queued
     * before a read is applied before that read runs.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks that go through this handler run on the main thread; the others run on the worker
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected KnowledgeEntitiesManager mKnowledgeEntitiesManager = createKnowledgeEntitiesManager();

    public void insertTicketTask(TicketTask ticketTask) {
        // The "update" query parameter is passed to the content provider; the plain table URI,
        // used by the queries and updates, carries no such flag.
        Uri uri = new Uri.Builder().scheme(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE.getScheme())
                .authority(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE.getAuthority())
                .path(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE.getPath())
                .appendQueryParameter("update", String.valueOf(false))
                .build();

        mContentResolver.insert(uri, mTicketTaskMapper.getContentValues(ticketTask));
    }

    /**
     * The query runs in one worker task and the cursor is read in a second one, queued behind any
     * work already waiting. A null cursor gives an empty list on the worker thread.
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
     * Blocks the caller and can also write: reading an offline task may rewrite its body with
     * updated download states. Returns null when there is no cursor or no matching row.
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
     * Returns 0 both when the provider gives no cursor and when no row matches the uuid.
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
     * Callback value is true when at least one task has one of the given procedure ids and an
     * active state. Values are written into the selection, so there are no selection args. The
     * callback runs on the worker thread.
     */
    public void checkRelevantTicketTasksForProcedures(List<Integer> procedureIds, IOnQueryComplete<Boolean> onQueryComplete) {
        mExecutor.execute(() -> {
            List<String> selectionColumns = new ArrayList<>();
            selectionColumns.add(createColumnQueryStringForMultiValuesWithoutSeparator(TicketTasksTable.COLUMN_PROCEDURE_ID, procedureIds));
            selectionColumns.add(createColumnQueryStringForMultiValuesWrappedInQuotesWithoutSeparator(TicketTasksTable.COLUMN_TASK_STATE, ProcedureState.getActiveProcedureStates()));

            String selection = createSelectionQueryString(selectionColumns, "AND");

            // try-with-resources skips close on a null cursor, and the null check below still
            // answers false.
            try (Cursor cursor = mContentResolver.query(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
                    new String[]{TicketTasksTable.COLUMN_ID.COLUMN_NAME},
                    selection,
                    null,
                    "LIMIT 1")) {
                onQueryComplete.onQueryComplete(cursor != null && cursor.getCount() > 0);
            }
        });
    }

    /**
     * The listener is optional. When given, it is posted to the main thread after the write
     * completes.
     */
    public void updateTicketTaskBody(TicketTask ticketTask, OnDatabaseOperationFinishedListener onDatabaseOperationFinishedListener) {
        mExecutor.execute(() -> {
            updateTicketTaskBodySync(ticketTask);
            if (onDatabaseOperationFinishedListener != null) {
                mHandler.post(onDatabaseOperationFinishedListener::onOperationFinished);
            }
        });
    }

    public void updateTicketTaskBodySync(TicketTask ticketTask) {
        mContentResolver.update(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            mTicketTaskMapper.getBodyUpdatedContentValues(ticketTask),
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()});
    }

    public void updateTicketTaskState(TicketTask ticketTask, OnDatabaseOperationFinishedListener onDatabaseOperationFinishedListener) {
        mExecutor.execute(() -> {
            updateTicketTaskStateSync(ticketTask);
            if (onDatabaseOperationFinishedListener != null) {
                mHandler.post(onDatabaseOperationFinishedListener::onOperationFinished);
            }
        });
    }

    public void updateTicketTaskStateSync(TicketTask ticketTask) {
        mContentResolver.update(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            mTicketTaskMapper.getTaskStateWithTimeContentValues(ticketTask),
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()});
    }

    public void updateTicketTaskProcedureUrl(TicketTask ticketTask) {
        mExecutor.execute(() -> mContentResolver.update(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            mTicketTaskMapper.getTaskProcedureUrlContentValues(ticketTask),
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()}));
    }

    public void updateTicketTaskIdAndProcedureUrl(TicketTask ticketTask) {
        mExecutor.execute(() -> mContentResolver.update(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            mTicketTaskMapper.getTaskIdAndProcedureUrlContentValues(ticketTask),
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()}));
    }

    public void updateTicketTaskSyncTime(TicketTask ticketTask) {
        mExecutor.execute(() -> mContentResolver.update(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            mTicketTaskMapper.getTaskSyncTimeContentValues(ticketTask),
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()}));
    }

    /**
     * Unlike the update methods, the listener must not be null. The method reference is evaluated
     * with its receiver on the worker thread and throws there.
     */
    public void deleteTicketTask(TicketTask ticketTask, OnDatabaseOperationFinishedListener onDatabaseOperationFinishedListener) {
        mExecutor.execute(() -> {
            deleteTicketTaskSync(ticketTask);
            mHandler.post(onDatabaseOperationFinishedListener::onOperationFinished);
        });
    }

    public void deleteTicketTaskSync(TicketTask ticketTask) {
        mContentResolver.delete(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            createColumnQueryString(TicketTasksTable.COLUMN_TASK_UUID),
            new String[] {ticketTask.getTaskUuid()});
    }

    /**
     * Clears the tasks, their pending media downloads and the procedure references together, so no
     * download row or reference outlives its task.
     */
    public void clearTicketTasksOnReconnect() {
        clearTables(TalsatraUriMatcher.URI_TICKET_TASKS_TABLE,
            TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS,
            TalsatraUriMatcher.URI_KNOWLEDGE_PROCEDURE_REFERENCES_TABLE);
    }

    /**
     * Read, modify and write run in one worker task, so no other queued write to this task can
     * fall between the read and the write.
     */
    public void updateTicketTaskMediaActionWithLocalData(String taskUuid, int actionId) {
        mExecutor.execute(() -> {
            TicketTask task = getTicketTaskByUuidSync(taskUuid);
            TicketTaskFileUtils.updateTicketTaskActionInstanceWithLocalDataFile(task, actionId);
            updateTicketTaskBodySync(task);
        });
    }

    /**
     * Each row links a download ref to a task uuid and action id. The lookups below delete the row
     * once it is read.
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
     * Reading consumes the row. A found item is posted to the main thread and then deleted on the
     * worker thread, so the callback may run before the row is gone. A missing cursor or missing
     * row gives null on the worker thread.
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
     * Same as the ref-id lookup, keyed on task uuid and action id. The values are passed in that
     * order to match the two selection parts.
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
     * Unlike the single-row lookups, all refs are deleted before the callback is posted. When
     * nothing matches, an empty list is returned on the worker thread.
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
                    // One statement removes every collected ref.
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

    private void deleteTicketTaskActionMediaDownload(long downloadRefId) {
        mContentResolver.delete(TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS,
            createColumnQueryString(TicketTaskActionMediaDownloadsTable.COLUMN_DOWNLOAD_REF),
            new String[] {String.valueOf(downloadRefId)});
    }

    /**
     * The refs are written into the selection, so no selection args are passed.
     */
    private void deleteTicketTaskActionMediaDownloads(List<Long> downloadRefIds) {
        mContentResolver.delete(TalsatraUriMatcher.URI_TICKET_TASK_ACTION_MEDIA_DOWNLOADS,
            createColumnQueryStringForMultiValuesWithoutSeparator(TicketTaskActionMediaDownloadsTable.COLUMN_DOWNLOAD_REF, downloadRefIds),
            null);
    }

    /**
     * Takes over the cursor and always closes it. It runs as a further worker task, so the list is
     * built after anything queued between the query and this call.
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
     * Only offline tasks are checked. A status of 2 is copied from the knowledge entity onto the
     * task item, and the body is written back only when at least one item changed. This runs
     * synchronously on the calling thread.
     */
    public void updateTicketTaskMediaDownloadStatus(TicketTask ticketTask) {
        boolean isUpdated = false;
        if (ticketTask.isOffline()) {
            List<KnowledgeBaseUriEntityDB> notDownloadedKnowledgeMediaItems = ticketTask.getNotDownloadedKnowledgeMediaItems();
            for (KnowledgeBaseUriEntityDB notDownloadedKnowledgeMediaItem : notDownloadedKnowledgeMediaItems) {
                KnowledgeBaseEntityDB knowledgeBaseEntityDB = mKnowledgeEntitiesManager.getEntityForOfflineStatus(notDownloadedKnowledgeMediaItem.getItemId());
                // Entities with no offline status are skipped and leave the item unchanged.
                if (knowledgeBaseEntityDB != null && knowledgeBaseEntityDB.getOfflineDownloadStatus() != null) {
                    int downloadStatus = knowledgeBaseEntityDB.getOfflineDownloadStatus();
                    // 2 marks a finished offline download
                    if (downloadStatus == 2) {
                        isUpdated = true;
                        notDownloadedKnowledgeMediaItem.setOfflineDownloadStatus(knowledgeBaseEntityDB.getOfflineDownloadStatus());
                    }
                }
            }
            if (isUpdated) {
                updateTicketTaskBodySync(ticketTask);
            }
        }
    }

    /**
     * Only the first row of the result is used. An empty or null result reports not found.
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

    public void removeAllTicketUnsentMessages(int ticketId) {
        removeAllTicketUnsentMessages(getTicketByTicketId(ticketId));
    }

    /**
     * A null ticket does nothing. Every message of the ticket's room not marked SentSuccessfully
     * is deleted one by one. Their pending requests are then removed in one call.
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

    public void deleteTicketSimple(int ticketId) {
        String selection;
        // The id is an int, so only digits go into the selection.
        selection = TicketsTable.COLUMN_FB_TICKET_ID.getColumnName() + " = " + ticketId;
        deleteEntity(TalsatraUriMatcher.URI_TICKETS_TABLE, selection);
    }

    /**
     * Custom field values for tickets and knowledge items share one table and are told apart by
     * the type column: "ticket" or "snippet". Here one delete runs per item.
     */
    private <T extends CustomFieldsHolder> void deleteKnowledgeItemsFieldsSync(List<T> items){
        for (CustomFieldsHolder item : items) {
            mContentResolver.delete(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE,
                    createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID) + " AND " + createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_TYPE),
                    new String[]{String.valueOf(item.getHolderId()), "snippet"});
        }
    }

    private void deleteTicketFieldsAsync(int ticketId) {
        deleteEntity(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE,
                createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID) + " AND " + createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_TYPE),
                new String[]{String.valueOf(ticketId), "ticket"});
    }

    private void deleteKnowledgeFieldsAsync(int knowledgeId) {
        deleteEntity(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE,
                createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID) + " AND " + createColumnQueryString(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_TYPE),
                new String[]{String.valueOf(knowledgeId), "snippet"});
    }

    public void deleteTicket(int ticketId) {
        Ticket ticket = getTicketByTicketId(ticketId);
        if (ticket != null) {
            deleteTicket(ticket);
        }
    }

    /**
     * Cached files named with the "ticket_<id>" prefix go first, then unsent messages. The
     * remaining requests, the room's messages, the ticket row and its field values are removed
     * only after the room's messages have been fetched, so the ticket row outlives its messages.
     */
    private void deleteTicket(Ticket ticket) {
        final int ticketId = ticket.getTicketId();
        Log.d(LOG_TAG, "deleteTicket(), ticket id: " + ticketId);
        BitmapUtil.deleteAllFilesWhichStartWithPrefix(FileUtils.getCacheFolder(), "ticket_" + ticketId);
        removeAllTicketUnsentMessages(ticket);
        getChatMessagesForDialog(ticket.getRoomId(), list -> {
            deleteAllRequestsForGivenMessages(list);
            // "IS" rather than "=" makes a null room id match rows whose dialog id is null.
            String selection = ChatMessagesTable.COLUMN_QB_DIALOG_ID.getColumnName() + " IS " + createColumnValueString(ticket.getRoomId());
            deleteEntity(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE, selection);
            deleteTicketSimple(ticketId);
            deleteTicketFieldsAsync(ticketId);
        });
    }

    public void getAllTickets(IOnQueryComplete<List<Ticket>> onQueryComplete) {
        Log.d(LOG_TAG, "getAllTickets(): ");
        // Newest closing time first.
        queryEntireTable(1, TalsatraUriMatcher.URI_TICKETS_TABLE,
                TicketsTable.COLUMN_CLOSING_TIME.getColumnName() + " DESC", onQueryComplete);
    }

    /**
     * Called on the main thread after a queued write has completed.
     */
    public interface OnDatabaseOperationFinishedListener {
        void onOperationFinished();
    }

    /**
     * Exactly one of these methods is called per lookup.
     */
    public interface OnDBTicketFoundListener {
        void onTicketFound(Ticket ticket);

        void onTicketNotFound();
    }

}
