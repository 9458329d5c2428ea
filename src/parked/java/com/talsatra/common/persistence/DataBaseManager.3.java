package com.talsatra.common.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.collection.SparseArrayCompat;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.ticketServerInterface.responses.TicketRecipient;
import com.talsatra.common.entities.ChatMsgMetaData;
import com.talsatra.common.entities.ticket.TicketLightFieldData;
import com.talsatra.common.model.LightField;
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
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;
import com.talsatra.common.quickBlox.messages.image.AnnotationUtils;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessageSendRequest;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads and writes tickets, chat messages, image send requests and custom field values through the
 * content resolver. Asynchronous work runs on one background thread, and most results are posted
 * to the main thread.
 */
public
class DataBaseManager extends AbsDataBaseManager
{
    private static final String LOG_TAG;

    private final TicketMapper                      mTicketMapper                      = new TicketMapper();
    private final TicketFieldsValuesMapper          mTicketFieldsValuesMapper          = new TicketFieldsValuesMapper();
    private final ImageChatMessageRequestMapper     mImageChatMessageRequestMapper     = new ImageChatMessageRequestMapper();
    private final ChatMessageMetaDataMapper         mChatMessageMetaDataMapper         = new ChatMessageMetaDataMapper();
    private final ChatMessageMapper                 mChatMessageMapper                 = new ChatMessageMapper();
    private final TicketRecipientsMapper            mTicketRecipientsMapper            = new TicketRecipientsMapper();
    /**
     * A single thread, so queued tasks run one at a time in the order they were queued.
     */
    private final ExecutorService                   mExecutor                          = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so callbacks posted through it run on the main thread.
     */
    private final Handler                           mHandler                           = new Handler(Looper.getMainLooper());


    /**
     * Delivers the result later on the main thread, never on the calling thread.
     */
    protected
    <T> void postResultOnHandler(T list, IOnQueryComplete<T> complete)
    {
        mHandler.post(() -> complete.onQueryComplete(list));
    }

    public
    List<TicketLightFieldData> getTicketFieldsValuesSortedByTicketIdSync()
    {
        return getCustomFieldsValuesSortedByHolderIdSync("ticket");
    }

    public
    List<TicketLightFieldData> getKnowledgeFieldsValuesSortedByItemIdSync()
    {
        return getCustomFieldsValuesSortedByHolderIdSync("snippet");
    }

    /**
     * Returns every stored field value for the given holder type ("ticket" or "snippet"), sorted
     * by holder id. Never returns null: a failure or empty result gives an empty list.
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
            // The descending sort keeps all rows of one holder adjacent, and
            // populateCustomFieldsHoldersWithFieldsValues depends on that to group them.
            String sortOrder = TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID.COLUMN_NAME + " DESC";
            cursor = cr.query(TalsatraUriMatcher.URI_TICKET_FIELDS_VALUES_TABLE, projection, selection, new String[]{ holderType }, sortOrder);
            if (cursor != null)
            {
                // getCount forces the query to run here, inside the try, so a failing query is
                // caught and turns into an empty result instead of failing later while the rows
                // are read.
                cursor.getCount();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // After a failure the method falls back to an empty list.
            cursor = null;
        }
        return createListOfTicketFieldsValuesFromCursorAndCloseIt(cursor);
    }

    /**
     * Takes ownership of the cursor and closes it. A null cursor or a cursor with no rows gives an
     * empty list.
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
     * Only items that implement CustomFieldsHolder receive fields. All snippet field rows are
     * read, not just those for the given items.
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
        List<TicketLightFieldData> ticketLightFieldDataList = getKnowledgeFieldsValuesSortedByItemIdSync();
        populateCustomFieldsHoldersWithFieldsValues(customFieldsHolders, ticketLightFieldDataList);
    }

    /**
     * Reads the whole ticket field table even for a single ticket.
     */
    public
    void populateTicketWithCustomFieldsSync(Ticket ticket)
    {
        populateTicketsListWithCustomFieldsSync(Collections.singletonList(ticket));
    }

    public
    void populateTicketsListWithCustomFieldsSync(List<Ticket> tickets)
    {
        List<TicketLightFieldData> ticketLightFieldDataList = getTicketFieldsValuesSortedByTicketIdSync();
        populateCustomFieldsHoldersWithFieldsValues(tickets, ticketLightFieldDataList);
    }

    /**
     * The lookup runs on the executor. The listener is called only when the ticket exists, and it
     * receives the ticket through AndroidUtils.runOnUiThread.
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
                // The listener is never called when the ticket is not found.
                Log.d(LOG_TAG, "onTicketNotFound(), ");
            }
        }));
    }

    /**
     * Groups the rows into one list per holder id by watching for a change of id between
     * neighbouring rows. This relies on the rows arriving sorted by id, as the DESC query
     * provides. If rows for one id were not adjacent, the later run would replace the earlier one
     * in the map. Example: ids [9, 9, 4] give 9 -> [a, b] and 4 -> [c].
     */
    private
    <T extends CustomFieldsHolder> void populateCustomFieldsHoldersWithFieldsValues(List<T> holders, List<TicketLightFieldData> ticketLightFieldDataList)
    {
        SparseArrayCompat<List<LightField>> customFieldsValuesSortedByHolderId = new SparseArrayCompat<>(holders.size());
        List<LightField> lightFields = new ArrayList<>();
        TicketLightFieldData prevTLFD = null;

        int index = 0;
        int size = ticketLightFieldDataList.size();
        while (index < size)
        {
            TicketLightFieldData ticketLightFieldData = ticketLightFieldDataList.get(index);
            int holderId = ticketLightFieldData.getTicketOrSnippetId();
            LightField lightField = ticketLightFieldData.getLightField();

            if (prevTLFD != null && prevTLFD.getTicketOrSnippetId() != holderId)
            {
                customFieldsValuesSortedByHolderId.put(prevTLFD.getTicketOrSnippetId(), lightFields);
                lightFields = new ArrayList<>();
                lightFields.add(lightField);
                // A new run that starts on the last row has to be stored here, because no later
                // row will trigger the flush at the id change.
                if (index == size - 1)
                {
                    customFieldsValuesSortedByHolderId.put(holderId, lightFields);
                }
            }
            else
            {
                lightFields.add(lightField);
                // The final run is stored only when the last row is reached. An empty input list
                // stores nothing, so every holder gets null fields.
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
            // A holder with no field rows gets null from SparseArrayCompat.get, not an empty list.
            holder.setFields(customFieldsValuesSortedByHolderId.get(holder.getHolderId()));
        }
    }

    public
    void insertChatMessage(ChatMsgMetaData messageMetaData)
    {
        Log.d(LOG_TAG, "insertChatMessage()");
        AbsChatMessage message = messageMetaData.getAbsChatMessage();
        // Empty annotation layers are stripped only on this single-message path.
        // insertChatMessages hands its list to insertBulkEntities unchanged.
        if (message instanceof ImageChatMessage)
        {
            AnnotationUtils.removeEmptyLayers((ImageChatMessage) message);
        }
        insertChatMessages(Collections.singletonList(messageMetaData));
    }

    /**
     * Inserts only when no row with this message id exists yet. An existing row is left as it is,
     * not refreshed. The check and the insert happen in separate steps, with the insert running
     * from the query callback.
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
     * The read and the rewrite of the message body share one transaction on the chat messages URI.
     * The transaction is marked successful even when the message is missing or is not an
     * attachment, and nothing is updated in that case. If getMessageById throws, the transaction
     * ends without being marked successful.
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
                    ContentValues values = mChatMessageMapper.getMessageBodyContentValues(message);
                    // The id is written into the clause through createColumnValueString, so null
                    // is passed as the selection arguments.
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

    private
    void deleteChatMessage(String qbMessageId, boolean updateDiaolog)
    {
        // SQL IS also matches when both sides are NULL, which = does not.
        String where = ChatMessagesTable.COLUMN_QB_MESSAGE_ID.getColumnName() + " IS " + createColumnValueString(qbMessageId);
        Uri deleteUri = new Uri.Builder()
                .scheme(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE.getScheme())
                .authority(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE.getAuthority())
                .path(TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE.getPath())
                .appendQueryParameter("update", String.valueOf(updateDiaolog))
                .build();
        deleteEntity(deleteUri, where);
    }

    public
    void updateTicketLastMessageTimeAndUnreadMessageCountAsync(final int ticketId, final long lastMessageTime, final int unreadMessageCount)
    {
        mExecutor.execute(() -> updateTicketLastMessageTimeAndUnreadMessageCountSync(ticketId, lastMessageTime, unreadMessageCount));
    }

    public
    void updateTicketLastMessageTimeAndUnreadMessageCountSync(int ticketId, long lastMessageTime, int unreadMessageCount)
    {
        Log.d(LOG_TAG, "updateTicketLastMessageTimeAndUnreadMessageCountSync() called with: ticketId = [" + ticketId + "], lastMessageTime = [" + lastMessageTime + "], unreadMessageCount = [" + unreadMessageCount + "]");
        ContentValues cv = new ContentValues();
        cv.put(TicketsTable.COLUMN_LAST_MESSAGE_TIME.getColumnName(), lastMessageTime);
        // A count of -1 means "leave the unread count unchanged". The last message time is always
        // written.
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

    public
    void getChatMessagesForDialog(final String qbDialogId, final IOnQueryComplete<ArrayList<AbsChatMessage>> complete)
    {
        Log.d(LOG_TAG, "getChatMessagesForDialog(): dialogId: " + qbDialogId);
        StringBuilder selection = new StringBuilder();
        selection.append(ChatMessagesTable.COLUMN_QB_DIALOG_ID.getColumnName());
        selection.append("=?");
        selection.append(" AND ");
        selection.append(ChatMessagesTable.COLUMN_IS_DELETED.getColumnName());
        // Soft-deleted messages are excluded.
        selection.append("=0");
        queryTable(2, TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE, selection.toString(), new String[]{qbDialogId}, complete);
    }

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
        // Only HQImage, Image and Diagram rows match, so the Control exclusion above is already
        // implied by this group.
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

    public
    void isMessageInDataBase(String qbMessageId, IOnQueryComplete<Boolean> callback)
    {
        queryTableByColumn(2, TalsatraUriMatcher.URI_CHAT_MESSAGES_TABLE, ChatMessagesTable.COLUMN_QB_MESSAGE_ID, qbMessageId, (IOnQueryComplete<ArrayList>) result -> {
            // Any returned row, even one marked deleted, counts as present.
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
        String selection = getRequestSelectionForGivenMessages(toDelete);
        deleteEntity(TalsatraUriMatcher.URI_IMAGE_CHAT_MESSAGES_REQUESTS_TABLE, selection);
    }

    /**
     * Builds "(<col>=v1 OR <col>=v2 ...)" with each id passed through createColumnValueString. For
     * two messages this gives two terms joined by one OR. An empty collection yields an empty
     * string.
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
            // Drops the trailing " OR ", which is 4 characters.
            selection = selection.substring(0, selection.length() - 4);
            selection += ")";
        }
        return selection;
    }

    /**
     * Takes ownership of the cursor. The rows are read and the cursor is closed on the executor,
     * and the list is posted to the main thread.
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

    private
    void onGetChatMessagesReadStateQueryComplete(final Cursor cursor, final IOnQueryComplete<Map<String, Boolean>> complete)
    {
        Log.d(LOG_TAG, "onGetChatMessagesReadStateQueryComplete(): ");
        mExecutor.execute(() -> {
            // Maps message id to read state.
            final Map<String, Boolean> list = new HashMap<>();
            try
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        // Keyed by message id, so if two rows share an id the last one read wins.
                        final String qbMessageId = cursor.getString(cursor.getColumnIndex(ChatMessagesTable.COLUMN_QB_MESSAGE_ID.getColumnName()));
                        final int readState = cursor.getInt(cursor.getColumnIndex(ChatMessagesTable.COLUMN_IS_READ.getColumnName()));
                        // Any non-zero IS_READ value counts as read.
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

    private
    void onGetChatMessagesMetaDataQueryComplete(final Cursor cursor, final IOnQueryComplete<ArrayList<ChatMsgMetaData>> complete)
    {
        // Unlike its siblings, this task uses submit. Any exception stays in the discarded Future,
        // so complete is never called and nothing is reported.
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
                // Tickets are sorted by last message time, then filled with custom fields
                // synchronously on this executor thread before the cursor is closed.
                Log.d(LOG_TAG, "queryTickets(): ");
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

    public
    void getTicketsTotalMessagesCount(final IOnQueryComplete<Integer> complete)
    {
        mExecutor.execute(() -> {

            // SUM counts only tickets with a positive unread count.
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
            // When the query fails or returns no cursor, complete is never called.
            if (cursor == null)
            {
                return;
            }

            if (cursor.moveToFirst())
            {
                totalCount = cursor.getInt(cursor.getColumnIndex("unreadTotal"));
            }
            if (!cursor.isClosed())
            {
                cursor.close();
            }

            // This callback runs on the executor thread, not through mHandler like the other query
            // results.
            complete.onQueryComplete(totalCount);
        });
    }

    public
    interface OnDBTicketFoundListener
    {
        void onTicketFound(Ticket ticket);

        void onTicketNotFound();
    }

    public
    interface OnDBTicketPopulatedWithFieldsListener
    {
        void onTicketPopulated(Ticket ticket);
    }
}
