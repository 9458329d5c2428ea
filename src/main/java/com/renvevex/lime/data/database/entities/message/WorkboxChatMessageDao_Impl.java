/*
 * Stores and reads chat messages of the workbox_messages table through Room on Android's SQLite,
 * and assembles each message read back with its sender contact and up to six kinds of per-message
 * detail rows. Writes take three paths: a full-row update keyed by workbox_id and uuid, an upsert
 * that inserts and falls back to that same keyed update, and single-purpose UPDATE statements
 * keyed by id that are compiled once and reused. Every read of full messages runs the main query
 * and the relation queries inside one transaction. A first cursor pass collects sender ids and
 * message uuids, the private fetch helpers fill maps for those keys in chunks of at most 999, and
 * a second pass builds WorkboxChatMessageQueryEntity objects from each row plus map lookups. The
 * blocking methods must not be called from inside a suspending Room transaction, and the two Flow
 * readers re-run their query whenever a table they watch changes.
 */
package com.renvevex.lime.data.database.entities.message;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renvevex.lime.data.database.Converters;
import com.renvevex.lime.data.database.entities.briefContact.BriefContactDbEntity;
import com.renvevex.lime.data.database.entities.message.media.MediaChatMessageDataDbEntity;
import com.renvevex.lime.data.database.entities.message.procedure.MessageProcedureInfoDbEntity;
import com.renvevex.lime.data.database.entities.message.procedure.ProcedureStateMessageDataDbEntity;
import com.renvevex.lime.data.database.entities.message.qr.QRMessageDataDbEntity;
import com.renvevex.lime.data.database.entities.message.system.SystemChatMessageDataDbEntity;
import com.renvevex.lime.data.database.entities.message.system.guestAdded.GuestAddedMessageDataDbEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WorkboxChatMessageDao_Impl implements WorkboxChatMessageDao {
  // Single database handle used for every query, transaction and statement of this class; the
  // adapters capture it in their constructors, so all writes and reads here report their table
  // changes to the same invalidation tracker that drives the two Flow readers.
  private final RoomDatabase __db;

  // Converter instance owned by this class and used in both directions: Date to nullable Long when
  // binding, nullable Long to Date when reading; a null Long from dateToTimestamp is bound as SQL
  // NULL, and a NULL column is handed to fromTimestamp as null rather than as 0.
  private final Converters __converters = new Converters();

  // Full-row UPDATE OR ABORT used only by updateAll; it finds rows by workbox_id plus uuid, so an
  // entity whose pair is not in the table changes nothing and raises no error.
  private final EntityDeletionOrUpdateAdapter<WorkboxChatMessageDbEntity> __updateAdapterOfWorkboxChatMessageDbEntity;

  // These five statements each serve one write method; each method acquires its statement, binds
  // it, runs it inside a transaction and releases it in a finally block, so the compiled statement
  // can be reused by the next call instead of being rebuilt.
  private final SharedSQLiteStatement __preparedStmtOfUpdateMessageId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMessageStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMessageSentTime;

  private final SharedSQLiteStatement __preparedStmtOfMarkMessageDeleted;

  private final SharedSQLiteStatement __preparedStmtOfEditMessage;

  // Insert-or-update pair used by insertAll: for each entity the INSERT half is tried first and,
  // when it fails on a unique or primary-key conflict, the EntityUpsertionAdapter runs the UPDATE
  // half for that entity, which again locates the row by workbox_id and uuid.
  private final EntityUpsertionAdapter<WorkboxChatMessageDbEntity> __upsertionAdapterOfWorkboxChatMessageDbEntity;

  // Only builds the adapter and statement objects; the SQL each one returns from createQuery is
  // compiled when that object is first acquired, so a typo in any of these strings surfaces at the
  // first call of the method that uses it, not here.
  public WorkboxChatMessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__updateAdapterOfWorkboxChatMessageDbEntity = new EntityDeletionOrUpdateAdapter<WorkboxChatMessageDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // UPDATE OR ABORT makes SQLite undo just this statement and throw when it hits a
        // constraint violation; inside updateAll that exception skips setTransactionSuccessful, so
        // endTransaction also rolls back the entities already updated earlier in the same batch.
        return "UPDATE OR ABORT `workbox_messages` SET `id` = ?,`content` = ?,`workbox_id` = ?,`sender_id` = ?,`sender_name` = ?,`type` = ?,`status` = ?,`sent_time` = ?,`edited_time` = ?,`is_deleted` = ?,`is_edited` = ?,`version` = ?,`uuid` = ?,`is_synced` = ? WHERE `workbox_id` = ? AND `uuid` = ?";
      }

      // Parameters 1 to 14 follow the SET column order and 15 and 16 repeat workbox_id and uuid
      // for the WHERE clause; because the same getters feed both, a matched row keeps its
      // workbox_id and uuid and only the other twelve columns can change through this adapter.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkboxChatMessageDbEntity entity) {
        statement.bindLong(1, entity.getMessageId());
        // Nullable text columns go through bindNull because SupportSQLiteStatement.bindString does
        // not accept a null value; the same pattern repeats for sender_name, type, status and
        // uuid.
        if (entity.getContent() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getContent());
        }
        statement.bindLong(3, entity.getWorkboxId());
        statement.bindLong(4, entity.getSenderId());
        if (entity.getSenderName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSenderName());
        }
        if (entity.getType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getType());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getStatus());
        }
        // The Date is converted first; when the converter yields null the column is written as
        // NULL, which matters for the readers that order by sent_time, where NULL sorts before
        // every number ascending and after every number descending.
        final Long _tmp = __converters.dateToTimestamp(entity.getSentTime());
        if (_tmp == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp);
        }
        final Long _tmp_1 = __converters.dateToTimestamp(entity.getEditedTime());
        if (_tmp_1 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_1);
        }
        // Booleans are stored as 1 or 0; every reader in this class turns any non-zero integer
        // back into true, so the stored form and the read form agree for these flags.
        final int _tmp_2 = entity.getDeleted() ? 1 : 0;
        statement.bindLong(10, _tmp_2);
        final int _tmp_3 = entity.getEdited() ? 1 : 0;
        statement.bindLong(11, _tmp_3);
        statement.bindLong(12, entity.getVersion());
        if (entity.getUuid() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getUuid());
        }
        final int _tmp_4 = entity.getSynced() ? 1 : 0;
        statement.bindLong(14, _tmp_4);
        // WHERE parameters: the row overwritten is the one with this entity's own workbox_id and
        // uuid. With a null uuid the clause becomes uuid = NULL, which SQL never treats as true,
        // so such an entity updates no row.
        statement.bindLong(15, entity.getWorkboxId());
        if (entity.getUuid() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getUuid());
        }
      }
    };
    // SET id=? WHERE id=?: the first placeholder carries the new id and the second the old one,
    // which updateMessageId binds in that order even though its own parameters come as oldId,
    // newId.
    this.__preparedStmtOfUpdateMessageId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE workbox_messages SET id=? WHERE id = ?";
        return _query;
      }
    };
    // The status, sent-time and deleted-flag statements locate rows by id alone, not by workbox_id
    // or uuid, so each touches every row that holds that id.
    this.__preparedStmtOfUpdateMessageStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE workbox_messages SET status=? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMessageSentTime = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE workbox_messages SET sent_time=? WHERE id = ?";
        return _query;
      }
    };
    // Only is_deleted changes; the row stays in the table and keeps its is_synced value, so a
    // deleted row can still be returned by the synced readers that do not filter on is_deleted.
    this.__preparedStmtOfMarkMessageDeleted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE workbox_messages SET is_deleted=? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfEditMessage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // One statement marks the row edited, replaces content and status, and clears is_synced,
        // so the row drops out of every is_synced = 1 reader until a later write sets the flag
        // again; edited_time and version are left as they are.
        final String _query = "\n"
                + "        UPDATE workbox_messages SET \n"
                + "         is_edited = 1,\n"
                + "         content = ?, \n"
                + "         status = ?,\n"
                + "         is_synced = 0\n"
                + "        WHERE id = ?\n"
                + "    ";
        return _query;
      }
    };
    // The insertion adapter and the update adapter are paired here; the insert binds 14
    // parameters, the update the same 14 plus the two WHERE keys, and the upsertion adapter
    // decides per entity which of the two runs.
    this.__upsertionAdapterOfWorkboxChatMessageDbEntity = new EntityUpsertionAdapter<WorkboxChatMessageDbEntity>(new EntityInsertionAdapter<WorkboxChatMessageDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Plain INSERT with no conflict clause, so a clash with a unique index or primary key
        // makes SQLite throw; that exception is what the upsertion adapter catches before it falls
        // back to the UPDATE below.
        return "INSERT INTO `workbox_messages` (`id`,`content`,`workbox_id`,`sender_id`,`sender_name`,`type`,`status`,`sent_time`,`edited_time`,`is_deleted`,`is_edited`,`version`,`uuid`,`is_synced`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Same parameter order as the update binder for positions 1 to 14; the id is always bound as
      // a number, so the row receives exactly the id the entity carries.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkboxChatMessageDbEntity entity) {
        statement.bindLong(1, entity.getMessageId());
        if (entity.getContent() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getContent());
        }
        statement.bindLong(3, entity.getWorkboxId());
        statement.bindLong(4, entity.getSenderId());
        if (entity.getSenderName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSenderName());
        }
        if (entity.getType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getType());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getStatus());
        }
        final Long _tmp = __converters.dateToTimestamp(entity.getSentTime());
        if (_tmp == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp);
        }
        final Long _tmp_1 = __converters.dateToTimestamp(entity.getEditedTime());
        if (_tmp_1 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_1);
        }
        final int _tmp_2 = entity.getDeleted() ? 1 : 0;
        statement.bindLong(10, _tmp_2);
        final int _tmp_3 = entity.getEdited() ? 1 : 0;
        statement.bindLong(11, _tmp_3);
        statement.bindLong(12, entity.getVersion());
        if (entity.getUuid() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getUuid());
        }
        final int _tmp_4 = entity.getSynced() ? 1 : 0;
        statement.bindLong(14, _tmp_4);
      }
    }, new EntityDeletionOrUpdateAdapter<WorkboxChatMessageDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Plain UPDATE without the OR ABORT of the updateAll adapter; SQLite's default conflict
        // action is also ABORT, so a constraint violation here fails the same way.
        return "UPDATE `workbox_messages` SET `id` = ?,`content` = ?,`workbox_id` = ?,`sender_id` = ?,`sender_name` = ?,`type` = ?,`status` = ?,`sent_time` = ?,`edited_time` = ?,`is_deleted` = ?,`is_edited` = ?,`version` = ?,`uuid` = ?,`is_synced` = ? WHERE `workbox_id` = ? AND `uuid` = ?";
      }

      // Binding mirrors the updateAll adapter: the fourteen SET values first, then workbox_id and
      // uuid at positions 15 and 16 to find the row the failed insert clashed with.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkboxChatMessageDbEntity entity) {
        statement.bindLong(1, entity.getMessageId());
        if (entity.getContent() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getContent());
        }
        statement.bindLong(3, entity.getWorkboxId());
        statement.bindLong(4, entity.getSenderId());
        if (entity.getSenderName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSenderName());
        }
        if (entity.getType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getType());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getStatus());
        }
        final Long _tmp = __converters.dateToTimestamp(entity.getSentTime());
        if (_tmp == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp);
        }
        final Long _tmp_1 = __converters.dateToTimestamp(entity.getEditedTime());
        if (_tmp_1 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_1);
        }
        final int _tmp_2 = entity.getDeleted() ? 1 : 0;
        statement.bindLong(10, _tmp_2);
        final int _tmp_3 = entity.getEdited() ? 1 : 0;
        statement.bindLong(11, _tmp_3);
        statement.bindLong(12, entity.getVersion());
        if (entity.getUuid() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getUuid());
        }
        final int _tmp_4 = entity.getSynced() ? 1 : 0;
        statement.bindLong(14, _tmp_4);
        statement.bindLong(15, entity.getWorkboxId());
        if (entity.getUuid() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getUuid());
        }
      }
    });
  }

  // Updates each entity of the list in one transaction, so either all matching rows change or, if
  // any statement throws, none do. An empty list runs no statement and commits an empty
  // transaction; entities without a matching workbox_id and uuid pair are passed over without
  // error.
  @Override
  public void updateAll(final List<WorkboxChatMessageDbEntity> messages) {
    // Throws when the current thread is inside a suspending Room transaction; every blocking
    // method of this class starts with this check before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfWorkboxChatMessageDbEntity.handleMultiple(messages);
      // Marking success before endTransaction is what commits; an exception from handleMultiple
      // jumps straight to the finally block, and endTransaction then rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites id from oldId to newId on every row whose id equals oldId. Example:
  // updateMessageId(7, 120) binds 120 at position 1 and 7 at position 2, which runs UPDATE
  // workbox_messages SET id=120 WHERE id = 7; when no row has id 7 nothing changes.
  @Override
  public void updateMessageId(final int oldId, final int newId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the cached compiled statement, or a fresh one if another caller currently
    // holds it; the release in the finally block returns it so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMessageId.acquire();
    int _argIndex = 1;
    // Parameter order follows the SQL, not the method signature: newId fills the SET placeholder
    // and oldId the WHERE placeholder.
    _stmt.bindLong(_argIndex, newId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, oldId);
    // The single UPDATE runs in its own transaction; when it ends, Room checks for table changes,
    // and the Flows watching workbox_messages, such as getWorkboxMessages, run their query again.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after endTransaction even when executeUpdateDelete throws, so
      // the shared statement is never left marked as in use.
      __preparedStmtOfUpdateMessageId.release(_stmt);
    }
  }

  // Sets status on every row with the given id; a null status is stored as NULL. is_synced,
  // version and both flags stay unchanged, unlike editMessage, which also clears is_synced.
  @Override
  public void updateMessageStatus(final int id, final String status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMessageStatus.acquire();
    int _argIndex = 1;
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 2;
    // The id goes to the WHERE placeholder at position 2, after the status value at position 1.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateMessageStatus.release(_stmt);
    }
  }

  // Replaces sent_time for the given id; because getWorkboxMessages and the synced readers order
  // by sent_time, this can move the message within those results. A null Date, or a null timestamp
  // from the converter, stores NULL.
  @Override
  public void updateMessageSentTime(final int id, final Date sentTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMessageSentTime.acquire();
    int _argIndex = 1;
    // Converted with the same converter as the entity binders, so the stored form matches rows
    // written by insertAll and updateAll.
    final Long _tmp = __converters.dateToTimestamp(sentTime);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateMessageSentTime.release(_stmt);
    }
  }

  // Flags or unflags a message as deleted without removing the row; true stores 1 and hides the
  // row from getWorkboxMessages, which filters on is_deleted = 0, while false stores 0 and shows
  // it there again.
  @Override
  public void markMessageDeleted(final int id, final boolean deleted) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkMessageDeleted.acquire();
    int _argIndex = 1;
    final int _tmp = deleted ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkMessageDeleted.release(_stmt);
    }
  }

  // Applies a local edit to every row whose id equals messageId: content and status come from the
  // caller, while is_edited becomes 1 and is_synced 0 from constants in the SQL.
  @Override
  public void editMessage(final int messageId, final String content, final String status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfEditMessage.acquire();
    // Content goes to placeholder 1 and status to 2, matching their order in the SET list;
    // messageId fills the WHERE placeholder at 3.
    int _argIndex = 1;
    if (content == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, content);
    }
    _argIndex = 2;
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, messageId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfEditMessage.release(_stmt);
    }
  }

  // Upserts the list in one transaction: entities that insert cleanly become new rows, and
  // entities whose insert clashes on a unique key are written through the workbox_id and uuid
  // update instead. Any exception that escapes, including one from the update half, rolls back the
  // whole batch.
  @Override
  public void insertAll(final List<WorkboxChatMessageDbEntity> messages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __upsertionAdapterOfWorkboxChatMessageDbEntity.upsert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns a Flow of all messages of one workbox that are not flagged deleted, earliest sent_time
  // first, each with its sender contact and detail rows. In SQLite ascending order NULL comes
  // before every number, so rows without a sent_time lead the list.
  @Override
  public Flow<List<WorkboxChatMessageQueryEntity>> getWorkboxMessages(final int workboxId) {
    final String _sql = "\n"
            + "        SELECT * FROM workbox_messages\n"
            + "        WHERE workbox_id = ?\n"
            + "        AND is_deleted = 0\n"
            + "        ORDER BY sent_time ASC\n"
            + "    ";
    // The bound statement is created once per returned Flow and reused by every re-run of the
    // query; it is released only in the Callable's finalize, when the Callable itself is garbage
    // collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, workboxId);
    // Tables to observe: a change in any of these eight, not only workbox_messages, makes the Flow
    // run the query again, so an updated contact or media row also emits a fresh list.
    final String[] _tables = new String[] {"brief_contact",
        "media_chat_message_data","system_chat_message_data","procedure_state_message_data","message_procedure_info","qr_message_data","guest_added_message_data","workbox_messages"};
    // true makes Room run the Callable on its transaction dispatcher; the Callable then begins and
    // ends the database transaction itself.
    return CoroutinesRoom.createFlow(__db, true, _tables, new Callable<List<WorkboxChatMessageQueryEntity>>() {
      @Override
      @NonNull
      public List<WorkboxChatMessageQueryEntity> call() throws Exception {
        // One transaction spans the main query and all relation queries, so the list is built from
        // a single state of the eight tables even if another thread writes between the queries.
        __db.beginTransaction();
        try {
          // With the copy flag set, DBUtil.query may copy a result larger than one cursor window
          // into memory, so the two passes over the rows below do not depend on refilling the
          // window.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            // Positions are looked up by name because the query uses SELECT *; a missing column
            // makes getColumnIndexOrThrow throw rather than read a wrong column.
            final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _cursorIndexOfWorkboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "workbox_id");
            final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
            final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_time");
            final int _cursorIndexOfEditedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "edited_time");
            final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
            final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
            final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_synced");
            // One map per relation, keyed by the value that links it: the sender id for the
            // contact, the message uuid for the six detail tables. Each value starts as null and
            // is filled by the matching fetch helper.
            final LongSparseArray<BriefContactDbEntity> _collectionBriefContact = new LongSparseArray<BriefContactDbEntity>();
            final ArrayMap<String, MediaChatMessageDataDbEntity> _collectionMediaData = new ArrayMap<String, MediaChatMessageDataDbEntity>();
            final ArrayMap<String, SystemChatMessageDataDbEntity> _collectionSystemData = new ArrayMap<String, SystemChatMessageDataDbEntity>();
            final ArrayMap<String, ProcedureStateMessageDataDbEntity> _collectionProcedureStateData = new ArrayMap<String, ProcedureStateMessageDataDbEntity>();
            final ArrayMap<String, MessageProcedureInfoDbEntity> _collectionProcedureInfoData = new ArrayMap<String, MessageProcedureInfoDbEntity>();
            final ArrayMap<String, QRMessageDataDbEntity> _collectionQrData = new ArrayMap<String, QRMessageDataDbEntity>();
            final ArrayMap<String, GuestAddedMessageDataDbEntity> _collectionGuestAddedData = new ArrayMap<String, GuestAddedMessageDataDbEntity>();
            // First pass only gathers keys. Putting the same key twice keeps one entry, so ten
            // messages from one sender lead to that contact being requested once.
            while (_cursor.moveToNext()) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfSenderId);
              _collectionBriefContact.put(_tmpKey, null);
              // getString returns null for a NULL uuid, and ArrayMap accepts a null key; the fetch
              // helpers then bind it as NULL, which IN never matches, so such messages get no
              // detail rows.
              final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUuid);
              _collectionMediaData.put(_tmpKey_1, null);
              final String _tmpKey_2 = _cursor.getString(_cursorIndexOfUuid);
              _collectionSystemData.put(_tmpKey_2, null);
              final String _tmpKey_3 = _cursor.getString(_cursorIndexOfUuid);
              _collectionProcedureStateData.put(_tmpKey_3, null);
              final String _tmpKey_4 = _cursor.getString(_cursorIndexOfUuid);
              _collectionProcedureInfoData.put(_tmpKey_4, null);
              final String _tmpKey_5 = _cursor.getString(_cursorIndexOfUuid);
              _collectionQrData.put(_tmpKey_5, null);
              final String _tmpKey_6 = _cursor.getString(_cursorIndexOfUuid);
              _collectionGuestAddedData.put(_tmpKey_6, null);
            }
            // Rewinds to before the first row so the second moveToNext loop starts from row one
            // again; without it the build loop would find no rows and return an empty list.
            _cursor.moveToPosition(-1);
            // Each call replaces the null placeholders of its map with entities read from the
            // related table; keys with no row in that table keep null, which later becomes a null
            // argument of the query entity.
            __fetchRelationshipbriefContactAscomRenvevexLimeDataDatabaseEntitiesBriefContactBriefContactDbEntity(_collectionBriefContact);
            __fetchRelationshipmediaChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageMediaMediaChatMessageDataDbEntity(_collectionMediaData);
            __fetchRelationshipsystemChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemSystemChatMessageDataDbEntity(_collectionSystemData);
            __fetchRelationshipprocedureStateMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureProcedureStateMessageDataDbEntity(_collectionProcedureStateData);
            __fetchRelationshipmessageProcedureInfoAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureMessageProcedureInfoDbEntity(_collectionProcedureInfoData);
            __fetchRelationshipqrMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageQrQRMessageDataDbEntity(_collectionQrData);
            __fetchRelationshipguestAddedMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemGuestAddedGuestAddedMessageDataDbEntity(_collectionGuestAddedData);
            // Sized to the row count, so a workbox with 40 live messages gets a list with room for
            // exactly 40 elements.
            final List<WorkboxChatMessageQueryEntity> _result = new ArrayList<WorkboxChatMessageQueryEntity>(_cursor.getCount());
            // Second pass: every row becomes one WorkboxChatMessageDbEntity, then the related
            // objects are looked up in the filled maps by the same keys the first pass stored.
            while (_cursor.moveToNext()) {
              final WorkboxChatMessageQueryEntity _item;
              final int _tmpMessageId;
              _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
              final String _tmpContent;
              if (_cursor.isNull(_cursorIndexOfContent)) {
                _tmpContent = null;
              } else {
                _tmpContent = _cursor.getString(_cursorIndexOfContent);
              }
              final int _tmpWorkboxId;
              _tmpWorkboxId = _cursor.getInt(_cursorIndexOfWorkboxId);
              final int _tmpSenderId;
              _tmpSenderId = _cursor.getInt(_cursorIndexOfSenderId);
              final String _tmpSenderName;
              if (_cursor.isNull(_cursorIndexOfSenderName)) {
                _tmpSenderName = null;
              } else {
                _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
              }
              final String _tmpType;
              if (_cursor.isNull(_cursorIndexOfType)) {
                _tmpType = null;
              } else {
                _tmpType = _cursor.getString(_cursorIndexOfType);
              }
              final String _tmpStatus;
              if (_cursor.isNull(_cursorIndexOfStatus)) {
                _tmpStatus = null;
              } else {
                _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
              }
              // sent_time is read as a nullable Long first, so a NULL column reaches the converter
              // as null instead of the 0 that getLong would return.
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfSentTime)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfSentTime);
              }
              final Date _tmpSentTime;
              _tmpSentTime = __converters.fromTimestamp(_tmp);
              final Long _tmp_1;
              if (_cursor.isNull(_cursorIndexOfEditedTime)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getLong(_cursorIndexOfEditedTime);
              }
              final Date _tmpEditedTime;
              _tmpEditedTime = __converters.fromTimestamp(_tmp_1);
              // Any non-zero integer reads as true, so a stored 2 would also count as deleted;
              // only 0 reads as false.
              final boolean _tmpDeleted;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
              _tmpDeleted = _tmp_2 != 0;
              final boolean _tmpEdited;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfEdited);
              _tmpEdited = _tmp_3 != 0;
              final int _tmpVersion;
              _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
              final String _tmpUuid;
              if (_cursor.isNull(_cursorIndexOfUuid)) {
                _tmpUuid = null;
              } else {
                _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
              }
              final boolean _tmpSynced;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfSynced);
              _tmpSynced = _tmp_4 != 0;
              final WorkboxChatMessageDbEntity _tmpMessage;
              // The constructor arguments follow the order of the fourteen columns read above; a
              // change to WorkboxChatMessageDbEntity's constructor needs the same change here and
              // in the other single-row readers.
              _tmpMessage = new WorkboxChatMessageDbEntity(_tmpMessageId,_tmpContent,_tmpWorkboxId,_tmpSenderId,_tmpSenderName,_tmpType,_tmpStatus,_tmpSentTime,_tmpEditedTime,_tmpDeleted,_tmpEdited,_tmpVersion,_tmpUuid,_tmpSynced);
              final BriefContactDbEntity _tmpBriefContact;
              // The contact key is read again as a long to match the LongSparseArray key type,
              // while the entity above received sender_id as an int.
              final long _tmpKey_7;
              _tmpKey_7 = _cursor.getLong(_cursorIndexOfSenderId);
              _tmpBriefContact = _collectionBriefContact.get(_tmpKey_7);
              final MediaChatMessageDataDbEntity _tmpMediaData;
              final String _tmpKey_8;
              _tmpKey_8 = _cursor.getString(_cursorIndexOfUuid);
              _tmpMediaData = _collectionMediaData.get(_tmpKey_8);
              final SystemChatMessageDataDbEntity _tmpSystemData;
              final String _tmpKey_9;
              _tmpKey_9 = _cursor.getString(_cursorIndexOfUuid);
              _tmpSystemData = _collectionSystemData.get(_tmpKey_9);
              final ProcedureStateMessageDataDbEntity _tmpProcedureStateData;
              final String _tmpKey_10;
              _tmpKey_10 = _cursor.getString(_cursorIndexOfUuid);
              _tmpProcedureStateData = _collectionProcedureStateData.get(_tmpKey_10);
              final MessageProcedureInfoDbEntity _tmpProcedureInfoData;
              final String _tmpKey_11;
              _tmpKey_11 = _cursor.getString(_cursorIndexOfUuid);
              _tmpProcedureInfoData = _collectionProcedureInfoData.get(_tmpKey_11);
              final QRMessageDataDbEntity _tmpQrData;
              final String _tmpKey_12;
              _tmpKey_12 = _cursor.getString(_cursorIndexOfUuid);
              _tmpQrData = _collectionQrData.get(_tmpKey_12);
              final GuestAddedMessageDataDbEntity _tmpGuestAddedData;
              final String _tmpKey_13;
              _tmpKey_13 = _cursor.getString(_cursorIndexOfUuid);
              _tmpGuestAddedData = _collectionGuestAddedData.get(_tmpKey_13);
              // A missing contact or detail row leaves that argument null; the query entity is
              // still built, so each non-deleted row of the workbox yields exactly one list
              // element.
              _item = new WorkboxChatMessageQueryEntity(_tmpMessage,_tmpBriefContact,_tmpMediaData,_tmpSystemData,_tmpProcedureStateData,_tmpProcedureInfoData,_tmpQrData,_tmpGuestAddedData);
              _result.add(_item);
            }
            // Marks the read transaction successful; the return value is computed before the
            // finally blocks close the cursor and end the transaction.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Releases the shared query back to Room's pool only when the Callable is collected, since
      // the Flow may call call() again at any point until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the smallest id in the whole table, across every workbox, and emits again on each change
  // to workbox_messages. On an empty table min(id) yields one row holding NULL, so the value
  // emitted is null.
  @Override
  public Flow<Integer> getMinMessageId() {
    final String _sql = "SELECT min(id) FROM workbox_messages";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false: this one-column read uses the ordinary query dispatcher, and the Callable opens no
    // transaction of its own.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"workbox_messages"}, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // An aggregate query returns one row even for an empty table, so the NULL check inside
          // is the usual empty-table path; the else branch covers a cursor with no row at all.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Loads one message by id with all its related rows, or returns null when no row has that id.
  // The query has no LIMIT, so with several rows of the same id the keys of all of them are
  // gathered and fetched, but only the first row becomes the result.
  @Override
  public WorkboxChatMessageQueryEntity getMessageById(final int id) {
    final String _sql = "SELECT * FROM workbox_messages WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // Opens the transaction before querying, so the message row and its related rows are read from
    // one state of the database, as in getWorkboxMessages.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
        final int _cursorIndexOfWorkboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "workbox_id");
        final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
        final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
        final int _cursorIndexOfSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_time");
        final int _cursorIndexOfEditedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "edited_time");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
        final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
        final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
        final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
        final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_synced");
        final LongSparseArray<BriefContactDbEntity> _collectionBriefContact = new LongSparseArray<BriefContactDbEntity>();
        final ArrayMap<String, MediaChatMessageDataDbEntity> _collectionMediaData = new ArrayMap<String, MediaChatMessageDataDbEntity>();
        final ArrayMap<String, SystemChatMessageDataDbEntity> _collectionSystemData = new ArrayMap<String, SystemChatMessageDataDbEntity>();
        final ArrayMap<String, ProcedureStateMessageDataDbEntity> _collectionProcedureStateData = new ArrayMap<String, ProcedureStateMessageDataDbEntity>();
        final ArrayMap<String, MessageProcedureInfoDbEntity> _collectionProcedureInfoData = new ArrayMap<String, MessageProcedureInfoDbEntity>();
        final ArrayMap<String, QRMessageDataDbEntity> _collectionQrData = new ArrayMap<String, QRMessageDataDbEntity>();
        final ArrayMap<String, GuestAddedMessageDataDbEntity> _collectionGuestAddedData = new ArrayMap<String, GuestAddedMessageDataDbEntity>();
        // Same key pass as in getWorkboxMessages; for a single matching row it puts one sender id
        // and one uuid into the maps, so each relation query binds a single key.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfSenderId);
          _collectionBriefContact.put(_tmpKey, null);
          final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUuid);
          _collectionMediaData.put(_tmpKey_1, null);
          final String _tmpKey_2 = _cursor.getString(_cursorIndexOfUuid);
          _collectionSystemData.put(_tmpKey_2, null);
          final String _tmpKey_3 = _cursor.getString(_cursorIndexOfUuid);
          _collectionProcedureStateData.put(_tmpKey_3, null);
          final String _tmpKey_4 = _cursor.getString(_cursorIndexOfUuid);
          _collectionProcedureInfoData.put(_tmpKey_4, null);
          final String _tmpKey_5 = _cursor.getString(_cursorIndexOfUuid);
          _collectionQrData.put(_tmpKey_5, null);
          final String _tmpKey_6 = _cursor.getString(_cursorIndexOfUuid);
          _collectionGuestAddedData.put(_tmpKey_6, null);
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipbriefContactAscomRenvevexLimeDataDatabaseEntitiesBriefContactBriefContactDbEntity(_collectionBriefContact);
        __fetchRelationshipmediaChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageMediaMediaChatMessageDataDbEntity(_collectionMediaData);
        __fetchRelationshipsystemChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemSystemChatMessageDataDbEntity(_collectionSystemData);
        __fetchRelationshipprocedureStateMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureProcedureStateMessageDataDbEntity(_collectionProcedureStateData);
        __fetchRelationshipmessageProcedureInfoAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureMessageProcedureInfoDbEntity(_collectionProcedureInfoData);
        __fetchRelationshipqrMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageQrQRMessageDataDbEntity(_collectionQrData);
        __fetchRelationshipguestAddedMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemGuestAddedGuestAddedMessageDataDbEntity(_collectionGuestAddedData);
        final WorkboxChatMessageQueryEntity _result;
        // moveToFirst both positions the cursor on the first row and reports whether any row
        // exists; false leads to a null result after the relation maps were fetched for nothing.
        if (_cursor.moveToFirst()) {
          final WorkboxChatMessageQueryEntity _item;
          final int _tmpMessageId;
          _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
          final String _tmpContent;
          if (_cursor.isNull(_cursorIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
          }
          final int _tmpWorkboxId;
          _tmpWorkboxId = _cursor.getInt(_cursorIndexOfWorkboxId);
          final int _tmpSenderId;
          _tmpSenderId = _cursor.getInt(_cursorIndexOfSenderId);
          final String _tmpSenderName;
          if (_cursor.isNull(_cursorIndexOfSenderName)) {
            _tmpSenderName = null;
          } else {
            _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
          }
          final String _tmpType;
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _cursor.getString(_cursorIndexOfType);
          }
          final String _tmpStatus;
          if (_cursor.isNull(_cursorIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
          }
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfSentTime)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfSentTime);
          }
          final Date _tmpSentTime;
          _tmpSentTime = __converters.fromTimestamp(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfEditedTime)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfEditedTime);
          }
          final Date _tmpEditedTime;
          _tmpEditedTime = __converters.fromTimestamp(_tmp_1);
          final boolean _tmpDeleted;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
          _tmpDeleted = _tmp_2 != 0;
          final boolean _tmpEdited;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfEdited);
          _tmpEdited = _tmp_3 != 0;
          final int _tmpVersion;
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
          final String _tmpUuid;
          if (_cursor.isNull(_cursorIndexOfUuid)) {
            _tmpUuid = null;
          } else {
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
          }
          final boolean _tmpSynced;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfSynced);
          _tmpSynced = _tmp_4 != 0;
          final WorkboxChatMessageDbEntity _tmpMessage;
          _tmpMessage = new WorkboxChatMessageDbEntity(_tmpMessageId,_tmpContent,_tmpWorkboxId,_tmpSenderId,_tmpSenderName,_tmpType,_tmpStatus,_tmpSentTime,_tmpEditedTime,_tmpDeleted,_tmpEdited,_tmpVersion,_tmpUuid,_tmpSynced);
          final BriefContactDbEntity _tmpBriefContact;
          final long _tmpKey_7;
          _tmpKey_7 = _cursor.getLong(_cursorIndexOfSenderId);
          _tmpBriefContact = _collectionBriefContact.get(_tmpKey_7);
          final MediaChatMessageDataDbEntity _tmpMediaData;
          final String _tmpKey_8;
          _tmpKey_8 = _cursor.getString(_cursorIndexOfUuid);
          _tmpMediaData = _collectionMediaData.get(_tmpKey_8);
          final SystemChatMessageDataDbEntity _tmpSystemData;
          final String _tmpKey_9;
          _tmpKey_9 = _cursor.getString(_cursorIndexOfUuid);
          _tmpSystemData = _collectionSystemData.get(_tmpKey_9);
          final ProcedureStateMessageDataDbEntity _tmpProcedureStateData;
          final String _tmpKey_10;
          _tmpKey_10 = _cursor.getString(_cursorIndexOfUuid);
          _tmpProcedureStateData = _collectionProcedureStateData.get(_tmpKey_10);
          final MessageProcedureInfoDbEntity _tmpProcedureInfoData;
          final String _tmpKey_11;
          _tmpKey_11 = _cursor.getString(_cursorIndexOfUuid);
          _tmpProcedureInfoData = _collectionProcedureInfoData.get(_tmpKey_11);
          final QRMessageDataDbEntity _tmpQrData;
          final String _tmpKey_12;
          _tmpKey_12 = _cursor.getString(_cursorIndexOfUuid);
          _tmpQrData = _collectionQrData.get(_tmpKey_12);
          final GuestAddedMessageDataDbEntity _tmpGuestAddedData;
          final String _tmpKey_13;
          _tmpKey_13 = _cursor.getString(_cursorIndexOfUuid);
          _tmpGuestAddedData = _collectionGuestAddedData.get(_tmpKey_13);
          _item = new WorkboxChatMessageQueryEntity(_tmpMessage,_tmpBriefContact,_tmpMediaData,_tmpSystemData,_tmpProcedureStateData,_tmpProcedureInfoData,_tmpQrData,_tmpGuestAddedData);
          _result = _item;
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        // Unlike the Flow readers, the statement is released right away, because this query runs
        // only once.
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Finds a message by uuid alone, whatever its workbox, returning at most one. A null uuid is
  // bound as NULL, and uuid = NULL matches nothing, so the result is then null.
  @Override
  public WorkboxChatMessageQueryEntity getMessageByUuid(final String uuid) {
    // No ORDER BY accompanies LIMIT 1, so when the same uuid is stored in several workboxes the
    // SQL does not define which of those rows is returned.
    final String _sql = "SELECT * FROM workbox_messages WHERE uuid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
        final int _cursorIndexOfWorkboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "workbox_id");
        final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
        final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
        final int _cursorIndexOfSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_time");
        final int _cursorIndexOfEditedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "edited_time");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
        final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
        final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
        final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
        final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_synced");
        final LongSparseArray<BriefContactDbEntity> _collectionBriefContact = new LongSparseArray<BriefContactDbEntity>();
        final ArrayMap<String, MediaChatMessageDataDbEntity> _collectionMediaData = new ArrayMap<String, MediaChatMessageDataDbEntity>();
        final ArrayMap<String, SystemChatMessageDataDbEntity> _collectionSystemData = new ArrayMap<String, SystemChatMessageDataDbEntity>();
        final ArrayMap<String, ProcedureStateMessageDataDbEntity> _collectionProcedureStateData = new ArrayMap<String, ProcedureStateMessageDataDbEntity>();
        final ArrayMap<String, MessageProcedureInfoDbEntity> _collectionProcedureInfoData = new ArrayMap<String, MessageProcedureInfoDbEntity>();
        final ArrayMap<String, QRMessageDataDbEntity> _collectionQrData = new ArrayMap<String, QRMessageDataDbEntity>();
        final ArrayMap<String, GuestAddedMessageDataDbEntity> _collectionGuestAddedData = new ArrayMap<String, GuestAddedMessageDataDbEntity>();
        // With LIMIT 1 at most one row passes, so each uuid map holds at most one key, the same
        // uuid that was bound in the query.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfSenderId);
          _collectionBriefContact.put(_tmpKey, null);
          final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUuid);
          _collectionMediaData.put(_tmpKey_1, null);
          final String _tmpKey_2 = _cursor.getString(_cursorIndexOfUuid);
          _collectionSystemData.put(_tmpKey_2, null);
          final String _tmpKey_3 = _cursor.getString(_cursorIndexOfUuid);
          _collectionProcedureStateData.put(_tmpKey_3, null);
          final String _tmpKey_4 = _cursor.getString(_cursorIndexOfUuid);
          _collectionProcedureInfoData.put(_tmpKey_4, null);
          final String _tmpKey_5 = _cursor.getString(_cursorIndexOfUuid);
          _collectionQrData.put(_tmpKey_5, null);
          final String _tmpKey_6 = _cursor.getString(_cursorIndexOfUuid);
          _collectionGuestAddedData.put(_tmpKey_6, null);
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipbriefContactAscomRenvevexLimeDataDatabaseEntitiesBriefContactBriefContactDbEntity(_collectionBriefContact);
        __fetchRelationshipmediaChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageMediaMediaChatMessageDataDbEntity(_collectionMediaData);
        __fetchRelationshipsystemChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemSystemChatMessageDataDbEntity(_collectionSystemData);
        __fetchRelationshipprocedureStateMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureProcedureStateMessageDataDbEntity(_collectionProcedureStateData);
        __fetchRelationshipmessageProcedureInfoAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureMessageProcedureInfoDbEntity(_collectionProcedureInfoData);
        __fetchRelationshipqrMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageQrQRMessageDataDbEntity(_collectionQrData);
        __fetchRelationshipguestAddedMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemGuestAddedGuestAddedMessageDataDbEntity(_collectionGuestAddedData);
        final WorkboxChatMessageQueryEntity _result;
        // The row is rebuilt exactly as in getMessageById; null from the else branch means no
        // message carries that uuid.
        if (_cursor.moveToFirst()) {
          final WorkboxChatMessageQueryEntity _item;
          final int _tmpMessageId;
          _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
          final String _tmpContent;
          if (_cursor.isNull(_cursorIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
          }
          final int _tmpWorkboxId;
          _tmpWorkboxId = _cursor.getInt(_cursorIndexOfWorkboxId);
          final int _tmpSenderId;
          _tmpSenderId = _cursor.getInt(_cursorIndexOfSenderId);
          final String _tmpSenderName;
          if (_cursor.isNull(_cursorIndexOfSenderName)) {
            _tmpSenderName = null;
          } else {
            _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
          }
          final String _tmpType;
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _cursor.getString(_cursorIndexOfType);
          }
          final String _tmpStatus;
          if (_cursor.isNull(_cursorIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
          }
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfSentTime)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfSentTime);
          }
          final Date _tmpSentTime;
          _tmpSentTime = __converters.fromTimestamp(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfEditedTime)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfEditedTime);
          }
          final Date _tmpEditedTime;
          _tmpEditedTime = __converters.fromTimestamp(_tmp_1);
          final boolean _tmpDeleted;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
          _tmpDeleted = _tmp_2 != 0;
          final boolean _tmpEdited;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfEdited);
          _tmpEdited = _tmp_3 != 0;
          final int _tmpVersion;
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
          final String _tmpUuid;
          if (_cursor.isNull(_cursorIndexOfUuid)) {
            _tmpUuid = null;
          } else {
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
          }
          final boolean _tmpSynced;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfSynced);
          _tmpSynced = _tmp_4 != 0;
          final WorkboxChatMessageDbEntity _tmpMessage;
          _tmpMessage = new WorkboxChatMessageDbEntity(_tmpMessageId,_tmpContent,_tmpWorkboxId,_tmpSenderId,_tmpSenderName,_tmpType,_tmpStatus,_tmpSentTime,_tmpEditedTime,_tmpDeleted,_tmpEdited,_tmpVersion,_tmpUuid,_tmpSynced);
          final BriefContactDbEntity _tmpBriefContact;
          final long _tmpKey_7;
          _tmpKey_7 = _cursor.getLong(_cursorIndexOfSenderId);
          _tmpBriefContact = _collectionBriefContact.get(_tmpKey_7);
          final MediaChatMessageDataDbEntity _tmpMediaData;
          final String _tmpKey_8;
          _tmpKey_8 = _cursor.getString(_cursorIndexOfUuid);
          _tmpMediaData = _collectionMediaData.get(_tmpKey_8);
          final SystemChatMessageDataDbEntity _tmpSystemData;
          final String _tmpKey_9;
          _tmpKey_9 = _cursor.getString(_cursorIndexOfUuid);
          _tmpSystemData = _collectionSystemData.get(_tmpKey_9);
          final ProcedureStateMessageDataDbEntity _tmpProcedureStateData;
          final String _tmpKey_10;
          _tmpKey_10 = _cursor.getString(_cursorIndexOfUuid);
          _tmpProcedureStateData = _collectionProcedureStateData.get(_tmpKey_10);
          final MessageProcedureInfoDbEntity _tmpProcedureInfoData;
          final String _tmpKey_11;
          _tmpKey_11 = _cursor.getString(_cursorIndexOfUuid);
          _tmpProcedureInfoData = _collectionProcedureInfoData.get(_tmpKey_11);
          final QRMessageDataDbEntity _tmpQrData;
          final String _tmpKey_12;
          _tmpKey_12 = _cursor.getString(_cursorIndexOfUuid);
          _tmpQrData = _collectionQrData.get(_tmpKey_12);
          final GuestAddedMessageDataDbEntity _tmpGuestAddedData;
          final String _tmpKey_13;
          _tmpKey_13 = _cursor.getString(_cursorIndexOfUuid);
          _tmpGuestAddedData = _collectionGuestAddedData.get(_tmpKey_13);
          _item = new WorkboxChatMessageQueryEntity(_tmpMessage,_tmpBriefContact,_tmpMediaData,_tmpSystemData,_tmpProcedureStateData,_tmpProcedureInfoData,_tmpQrData,_tmpGuestAddedData);
          _result = _item;
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the synced message of the workbox that has the latest edited_time among those flagged
  // edited or deleted, or null if none is. SQLite puts NULL last in descending order, so rows
  // A(edited, 500), B(deleted, NULL) and C(edited, 900) give C, and B wins only when no flagged
  // row has a time.
  @Override
  public WorkboxChatMessageQueryEntity getLastEditedOrDeletedSyncedMessage(final int workboxId) {
    // is_synced = 1 excludes rows changed by editMessage, which clears that flag, until a later
    // write sets it back to 1; markMessageDeleted keeps the flag, so a row deleted there can still
    // qualify.
    final String _sql = "\n"
            + "        SELECT * FROM workbox_messages \n"
            + "        WHERE workbox_id = ?\n"
            + "            AND is_synced = 1\n"
            + "            AND (is_edited = 1 OR is_deleted = 1)\n"
            + "        ORDER BY edited_time DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, workboxId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
        final int _cursorIndexOfWorkboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "workbox_id");
        final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
        final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
        final int _cursorIndexOfSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_time");
        final int _cursorIndexOfEditedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "edited_time");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
        final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
        final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
        final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
        final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_synced");
        final LongSparseArray<BriefContactDbEntity> _collectionBriefContact = new LongSparseArray<BriefContactDbEntity>();
        final ArrayMap<String, MediaChatMessageDataDbEntity> _collectionMediaData = new ArrayMap<String, MediaChatMessageDataDbEntity>();
        final ArrayMap<String, SystemChatMessageDataDbEntity> _collectionSystemData = new ArrayMap<String, SystemChatMessageDataDbEntity>();
        final ArrayMap<String, ProcedureStateMessageDataDbEntity> _collectionProcedureStateData = new ArrayMap<String, ProcedureStateMessageDataDbEntity>();
        final ArrayMap<String, MessageProcedureInfoDbEntity> _collectionProcedureInfoData = new ArrayMap<String, MessageProcedureInfoDbEntity>();
        final ArrayMap<String, QRMessageDataDbEntity> _collectionQrData = new ArrayMap<String, QRMessageDataDbEntity>();
        final ArrayMap<String, GuestAddedMessageDataDbEntity> _collectionGuestAddedData = new ArrayMap<String, GuestAddedMessageDataDbEntity>();
        // With LIMIT 1 this pass sees at most one row, so every relation query binds at most one
        // key and never needs chunking.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfSenderId);
          _collectionBriefContact.put(_tmpKey, null);
          final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUuid);
          _collectionMediaData.put(_tmpKey_1, null);
          final String _tmpKey_2 = _cursor.getString(_cursorIndexOfUuid);
          _collectionSystemData.put(_tmpKey_2, null);
          final String _tmpKey_3 = _cursor.getString(_cursorIndexOfUuid);
          _collectionProcedureStateData.put(_tmpKey_3, null);
          final String _tmpKey_4 = _cursor.getString(_cursorIndexOfUuid);
          _collectionProcedureInfoData.put(_tmpKey_4, null);
          final String _tmpKey_5 = _cursor.getString(_cursorIndexOfUuid);
          _collectionQrData.put(_tmpKey_5, null);
          final String _tmpKey_6 = _cursor.getString(_cursorIndexOfUuid);
          _collectionGuestAddedData.put(_tmpKey_6, null);
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipbriefContactAscomRenvevexLimeDataDatabaseEntitiesBriefContactBriefContactDbEntity(_collectionBriefContact);
        __fetchRelationshipmediaChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageMediaMediaChatMessageDataDbEntity(_collectionMediaData);
        __fetchRelationshipsystemChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemSystemChatMessageDataDbEntity(_collectionSystemData);
        __fetchRelationshipprocedureStateMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureProcedureStateMessageDataDbEntity(_collectionProcedureStateData);
        __fetchRelationshipmessageProcedureInfoAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureMessageProcedureInfoDbEntity(_collectionProcedureInfoData);
        __fetchRelationshipqrMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageQrQRMessageDataDbEntity(_collectionQrData);
        __fetchRelationshipguestAddedMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemGuestAddedGuestAddedMessageDataDbEntity(_collectionGuestAddedData);
        final WorkboxChatMessageQueryEntity _result;
        // The result row is mapped as in the other single-row readers; no row means the workbox
        // has no synced edited or deleted message and the result is null.
        if (_cursor.moveToFirst()) {
          final WorkboxChatMessageQueryEntity _item;
          final int _tmpMessageId;
          _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
          final String _tmpContent;
          if (_cursor.isNull(_cursorIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
          }
          final int _tmpWorkboxId;
          _tmpWorkboxId = _cursor.getInt(_cursorIndexOfWorkboxId);
          final int _tmpSenderId;
          _tmpSenderId = _cursor.getInt(_cursorIndexOfSenderId);
          final String _tmpSenderName;
          if (_cursor.isNull(_cursorIndexOfSenderName)) {
            _tmpSenderName = null;
          } else {
            _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
          }
          final String _tmpType;
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _cursor.getString(_cursorIndexOfType);
          }
          final String _tmpStatus;
          if (_cursor.isNull(_cursorIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
          }
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfSentTime)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfSentTime);
          }
          final Date _tmpSentTime;
          _tmpSentTime = __converters.fromTimestamp(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfEditedTime)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfEditedTime);
          }
          final Date _tmpEditedTime;
          _tmpEditedTime = __converters.fromTimestamp(_tmp_1);
          final boolean _tmpDeleted;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
          _tmpDeleted = _tmp_2 != 0;
          final boolean _tmpEdited;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfEdited);
          _tmpEdited = _tmp_3 != 0;
          final int _tmpVersion;
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
          final String _tmpUuid;
          if (_cursor.isNull(_cursorIndexOfUuid)) {
            _tmpUuid = null;
          } else {
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
          }
          final boolean _tmpSynced;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfSynced);
          _tmpSynced = _tmp_4 != 0;
          final WorkboxChatMessageDbEntity _tmpMessage;
          _tmpMessage = new WorkboxChatMessageDbEntity(_tmpMessageId,_tmpContent,_tmpWorkboxId,_tmpSenderId,_tmpSenderName,_tmpType,_tmpStatus,_tmpSentTime,_tmpEditedTime,_tmpDeleted,_tmpEdited,_tmpVersion,_tmpUuid,_tmpSynced);
          final BriefContactDbEntity _tmpBriefContact;
          final long _tmpKey_7;
          _tmpKey_7 = _cursor.getLong(_cursorIndexOfSenderId);
          _tmpBriefContact = _collectionBriefContact.get(_tmpKey_7);
          final MediaChatMessageDataDbEntity _tmpMediaData;
          final String _tmpKey_8;
          _tmpKey_8 = _cursor.getString(_cursorIndexOfUuid);
          _tmpMediaData = _collectionMediaData.get(_tmpKey_8);
          final SystemChatMessageDataDbEntity _tmpSystemData;
          final String _tmpKey_9;
          _tmpKey_9 = _cursor.getString(_cursorIndexOfUuid);
          _tmpSystemData = _collectionSystemData.get(_tmpKey_9);
          final ProcedureStateMessageDataDbEntity _tmpProcedureStateData;
          final String _tmpKey_10;
          _tmpKey_10 = _cursor.getString(_cursorIndexOfUuid);
          _tmpProcedureStateData = _collectionProcedureStateData.get(_tmpKey_10);
          final MessageProcedureInfoDbEntity _tmpProcedureInfoData;
          final String _tmpKey_11;
          _tmpKey_11 = _cursor.getString(_cursorIndexOfUuid);
          _tmpProcedureInfoData = _collectionProcedureInfoData.get(_tmpKey_11);
          final QRMessageDataDbEntity _tmpQrData;
          final String _tmpKey_12;
          _tmpKey_12 = _cursor.getString(_cursorIndexOfUuid);
          _tmpQrData = _collectionQrData.get(_tmpKey_12);
          final GuestAddedMessageDataDbEntity _tmpGuestAddedData;
          final String _tmpKey_13;
          _tmpKey_13 = _cursor.getString(_cursorIndexOfUuid);
          _tmpGuestAddedData = _collectionGuestAddedData.get(_tmpKey_13);
          _item = new WorkboxChatMessageQueryEntity(_tmpMessage,_tmpBriefContact,_tmpMediaData,_tmpSystemData,_tmpProcedureStateData,_tmpProcedureInfoData,_tmpQrData,_tmpGuestAddedData);
          _result = _item;
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the synced message with the latest sent_time in the workbox, or null if it has none.
  // Deleted rows are not filtered out here, unlike in getWorkboxMessages. Example: synced rows at
  // 100, 250 and NULL return the one at 250, since NULL sorts last in descending order.
  @Override
  public WorkboxChatMessageQueryEntity getLastSentSyncedMessage(final int workboxId) {
    final String _sql = "\n"
            + "        SELECT * FROM workbox_messages \n"
            + "        WHERE workbox_id = ? \n"
            + "            AND is_synced = 1\n"
            + "        ORDER BY sent_time DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, workboxId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
        final int _cursorIndexOfWorkboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "workbox_id");
        final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
        final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
        final int _cursorIndexOfSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_time");
        final int _cursorIndexOfEditedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "edited_time");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
        final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
        final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
        final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
        final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_synced");
        final LongSparseArray<BriefContactDbEntity> _collectionBriefContact = new LongSparseArray<BriefContactDbEntity>();
        final ArrayMap<String, MediaChatMessageDataDbEntity> _collectionMediaData = new ArrayMap<String, MediaChatMessageDataDbEntity>();
        final ArrayMap<String, SystemChatMessageDataDbEntity> _collectionSystemData = new ArrayMap<String, SystemChatMessageDataDbEntity>();
        final ArrayMap<String, ProcedureStateMessageDataDbEntity> _collectionProcedureStateData = new ArrayMap<String, ProcedureStateMessageDataDbEntity>();
        final ArrayMap<String, MessageProcedureInfoDbEntity> _collectionProcedureInfoData = new ArrayMap<String, MessageProcedureInfoDbEntity>();
        final ArrayMap<String, QRMessageDataDbEntity> _collectionQrData = new ArrayMap<String, QRMessageDataDbEntity>();
        final ArrayMap<String, GuestAddedMessageDataDbEntity> _collectionGuestAddedData = new ArrayMap<String, GuestAddedMessageDataDbEntity>();
        // At most one row is read here because of LIMIT 1, so each map holds no more than one key.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfSenderId);
          _collectionBriefContact.put(_tmpKey, null);
          final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUuid);
          _collectionMediaData.put(_tmpKey_1, null);
          final String _tmpKey_2 = _cursor.getString(_cursorIndexOfUuid);
          _collectionSystemData.put(_tmpKey_2, null);
          final String _tmpKey_3 = _cursor.getString(_cursorIndexOfUuid);
          _collectionProcedureStateData.put(_tmpKey_3, null);
          final String _tmpKey_4 = _cursor.getString(_cursorIndexOfUuid);
          _collectionProcedureInfoData.put(_tmpKey_4, null);
          final String _tmpKey_5 = _cursor.getString(_cursorIndexOfUuid);
          _collectionQrData.put(_tmpKey_5, null);
          final String _tmpKey_6 = _cursor.getString(_cursorIndexOfUuid);
          _collectionGuestAddedData.put(_tmpKey_6, null);
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipbriefContactAscomRenvevexLimeDataDatabaseEntitiesBriefContactBriefContactDbEntity(_collectionBriefContact);
        __fetchRelationshipmediaChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageMediaMediaChatMessageDataDbEntity(_collectionMediaData);
        __fetchRelationshipsystemChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemSystemChatMessageDataDbEntity(_collectionSystemData);
        __fetchRelationshipprocedureStateMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureProcedureStateMessageDataDbEntity(_collectionProcedureStateData);
        __fetchRelationshipmessageProcedureInfoAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureMessageProcedureInfoDbEntity(_collectionProcedureInfoData);
        __fetchRelationshipqrMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageQrQRMessageDataDbEntity(_collectionQrData);
        __fetchRelationshipguestAddedMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemGuestAddedGuestAddedMessageDataDbEntity(_collectionGuestAddedData);
        final WorkboxChatMessageQueryEntity _result;
        // A workbox whose rows are all unsynced yields no row here, and the method returns null.
        if (_cursor.moveToFirst()) {
          final WorkboxChatMessageQueryEntity _item;
          final int _tmpMessageId;
          _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
          final String _tmpContent;
          if (_cursor.isNull(_cursorIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
          }
          final int _tmpWorkboxId;
          _tmpWorkboxId = _cursor.getInt(_cursorIndexOfWorkboxId);
          final int _tmpSenderId;
          _tmpSenderId = _cursor.getInt(_cursorIndexOfSenderId);
          final String _tmpSenderName;
          if (_cursor.isNull(_cursorIndexOfSenderName)) {
            _tmpSenderName = null;
          } else {
            _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
          }
          final String _tmpType;
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _cursor.getString(_cursorIndexOfType);
          }
          final String _tmpStatus;
          if (_cursor.isNull(_cursorIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
          }
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfSentTime)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfSentTime);
          }
          final Date _tmpSentTime;
          _tmpSentTime = __converters.fromTimestamp(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfEditedTime)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfEditedTime);
          }
          final Date _tmpEditedTime;
          _tmpEditedTime = __converters.fromTimestamp(_tmp_1);
          final boolean _tmpDeleted;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
          _tmpDeleted = _tmp_2 != 0;
          final boolean _tmpEdited;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfEdited);
          _tmpEdited = _tmp_3 != 0;
          final int _tmpVersion;
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
          final String _tmpUuid;
          if (_cursor.isNull(_cursorIndexOfUuid)) {
            _tmpUuid = null;
          } else {
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
          }
          final boolean _tmpSynced;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfSynced);
          _tmpSynced = _tmp_4 != 0;
          final WorkboxChatMessageDbEntity _tmpMessage;
          _tmpMessage = new WorkboxChatMessageDbEntity(_tmpMessageId,_tmpContent,_tmpWorkboxId,_tmpSenderId,_tmpSenderName,_tmpType,_tmpStatus,_tmpSentTime,_tmpEditedTime,_tmpDeleted,_tmpEdited,_tmpVersion,_tmpUuid,_tmpSynced);
          final BriefContactDbEntity _tmpBriefContact;
          final long _tmpKey_7;
          _tmpKey_7 = _cursor.getLong(_cursorIndexOfSenderId);
          _tmpBriefContact = _collectionBriefContact.get(_tmpKey_7);
          final MediaChatMessageDataDbEntity _tmpMediaData;
          final String _tmpKey_8;
          _tmpKey_8 = _cursor.getString(_cursorIndexOfUuid);
          _tmpMediaData = _collectionMediaData.get(_tmpKey_8);
          final SystemChatMessageDataDbEntity _tmpSystemData;
          final String _tmpKey_9;
          _tmpKey_9 = _cursor.getString(_cursorIndexOfUuid);
          _tmpSystemData = _collectionSystemData.get(_tmpKey_9);
          final ProcedureStateMessageDataDbEntity _tmpProcedureStateData;
          final String _tmpKey_10;
          _tmpKey_10 = _cursor.getString(_cursorIndexOfUuid);
          _tmpProcedureStateData = _collectionProcedureStateData.get(_tmpKey_10);
          final MessageProcedureInfoDbEntity _tmpProcedureInfoData;
          final String _tmpKey_11;
          _tmpKey_11 = _cursor.getString(_cursorIndexOfUuid);
          _tmpProcedureInfoData = _collectionProcedureInfoData.get(_tmpKey_11);
          final QRMessageDataDbEntity _tmpQrData;
          final String _tmpKey_12;
          _tmpKey_12 = _cursor.getString(_cursorIndexOfUuid);
          _tmpQrData = _collectionQrData.get(_tmpKey_12);
          final GuestAddedMessageDataDbEntity _tmpGuestAddedData;
          final String _tmpKey_13;
          _tmpKey_13 = _cursor.getString(_cursorIndexOfUuid);
          _tmpGuestAddedData = _collectionGuestAddedData.get(_tmpKey_13);
          _item = new WorkboxChatMessageQueryEntity(_tmpMessage,_tmpBriefContact,_tmpMediaData,_tmpSystemData,_tmpProcedureStateData,_tmpProcedureInfoData,_tmpQrData,_tmpGuestAddedData);
          _result = _item;
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Counterpart of getLastSentSyncedMessage with ascending order: the synced row with the smallest
  // sent_time. In ascending order SQLite puts NULL first, so with rows at 100, 250 and NULL the
  // NULL row is returned.
  @Override
  public WorkboxChatMessageQueryEntity getOldestSentSyncedMessage(final int workboxId) {
    final String _sql = "\n"
            + "        SELECT * FROM workbox_messages \n"
            + "        WHERE workbox_id = ? \n"
            + "            AND is_synced = 1\n"
            + "        ORDER BY sent_time ASC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, workboxId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
        final int _cursorIndexOfWorkboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "workbox_id");
        final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
        final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
        final int _cursorIndexOfSentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_time");
        final int _cursorIndexOfEditedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "edited_time");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
        final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
        final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
        final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
        final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_synced");
        final LongSparseArray<BriefContactDbEntity> _collectionBriefContact = new LongSparseArray<BriefContactDbEntity>();
        final ArrayMap<String, MediaChatMessageDataDbEntity> _collectionMediaData = new ArrayMap<String, MediaChatMessageDataDbEntity>();
        final ArrayMap<String, SystemChatMessageDataDbEntity> _collectionSystemData = new ArrayMap<String, SystemChatMessageDataDbEntity>();
        final ArrayMap<String, ProcedureStateMessageDataDbEntity> _collectionProcedureStateData = new ArrayMap<String, ProcedureStateMessageDataDbEntity>();
        final ArrayMap<String, MessageProcedureInfoDbEntity> _collectionProcedureInfoData = new ArrayMap<String, MessageProcedureInfoDbEntity>();
        final ArrayMap<String, QRMessageDataDbEntity> _collectionQrData = new ArrayMap<String, QRMessageDataDbEntity>();
        final ArrayMap<String, GuestAddedMessageDataDbEntity> _collectionGuestAddedData = new ArrayMap<String, GuestAddedMessageDataDbEntity>();
        // Same single-row key pass as the other LIMIT 1 readers; the relation helpers receive one
        // sender id and one uuid at most.
        while (_cursor.moveToNext()) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfSenderId);
          _collectionBriefContact.put(_tmpKey, null);
          final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUuid);
          _collectionMediaData.put(_tmpKey_1, null);
          final String _tmpKey_2 = _cursor.getString(_cursorIndexOfUuid);
          _collectionSystemData.put(_tmpKey_2, null);
          final String _tmpKey_3 = _cursor.getString(_cursorIndexOfUuid);
          _collectionProcedureStateData.put(_tmpKey_3, null);
          final String _tmpKey_4 = _cursor.getString(_cursorIndexOfUuid);
          _collectionProcedureInfoData.put(_tmpKey_4, null);
          final String _tmpKey_5 = _cursor.getString(_cursorIndexOfUuid);
          _collectionQrData.put(_tmpKey_5, null);
          final String _tmpKey_6 = _cursor.getString(_cursorIndexOfUuid);
          _collectionGuestAddedData.put(_tmpKey_6, null);
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipbriefContactAscomRenvevexLimeDataDatabaseEntitiesBriefContactBriefContactDbEntity(_collectionBriefContact);
        __fetchRelationshipmediaChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageMediaMediaChatMessageDataDbEntity(_collectionMediaData);
        __fetchRelationshipsystemChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemSystemChatMessageDataDbEntity(_collectionSystemData);
        __fetchRelationshipprocedureStateMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureProcedureStateMessageDataDbEntity(_collectionProcedureStateData);
        __fetchRelationshipmessageProcedureInfoAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureMessageProcedureInfoDbEntity(_collectionProcedureInfoData);
        __fetchRelationshipqrMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageQrQRMessageDataDbEntity(_collectionQrData);
        __fetchRelationshipguestAddedMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemGuestAddedGuestAddedMessageDataDbEntity(_collectionGuestAddedData);
        final WorkboxChatMessageQueryEntity _result;
        // Only the first row is read; a deleted row can be returned here because the query does
        // not check is_deleted.
        if (_cursor.moveToFirst()) {
          final WorkboxChatMessageQueryEntity _item;
          final int _tmpMessageId;
          _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
          final String _tmpContent;
          if (_cursor.isNull(_cursorIndexOfContent)) {
            _tmpContent = null;
          } else {
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
          }
          final int _tmpWorkboxId;
          _tmpWorkboxId = _cursor.getInt(_cursorIndexOfWorkboxId);
          final int _tmpSenderId;
          _tmpSenderId = _cursor.getInt(_cursorIndexOfSenderId);
          final String _tmpSenderName;
          if (_cursor.isNull(_cursorIndexOfSenderName)) {
            _tmpSenderName = null;
          } else {
            _tmpSenderName = _cursor.getString(_cursorIndexOfSenderName);
          }
          final String _tmpType;
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _cursor.getString(_cursorIndexOfType);
          }
          final String _tmpStatus;
          if (_cursor.isNull(_cursorIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
          }
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfSentTime)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfSentTime);
          }
          final Date _tmpSentTime;
          _tmpSentTime = __converters.fromTimestamp(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfEditedTime)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfEditedTime);
          }
          final Date _tmpEditedTime;
          _tmpEditedTime = __converters.fromTimestamp(_tmp_1);
          final boolean _tmpDeleted;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
          _tmpDeleted = _tmp_2 != 0;
          final boolean _tmpEdited;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfEdited);
          _tmpEdited = _tmp_3 != 0;
          final int _tmpVersion;
          _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
          final String _tmpUuid;
          if (_cursor.isNull(_cursorIndexOfUuid)) {
            _tmpUuid = null;
          } else {
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
          }
          final boolean _tmpSynced;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfSynced);
          _tmpSynced = _tmp_4 != 0;
          final WorkboxChatMessageDbEntity _tmpMessage;
          _tmpMessage = new WorkboxChatMessageDbEntity(_tmpMessageId,_tmpContent,_tmpWorkboxId,_tmpSenderId,_tmpSenderName,_tmpType,_tmpStatus,_tmpSentTime,_tmpEditedTime,_tmpDeleted,_tmpEdited,_tmpVersion,_tmpUuid,_tmpSynced);
          final BriefContactDbEntity _tmpBriefContact;
          final long _tmpKey_7;
          _tmpKey_7 = _cursor.getLong(_cursorIndexOfSenderId);
          _tmpBriefContact = _collectionBriefContact.get(_tmpKey_7);
          final MediaChatMessageDataDbEntity _tmpMediaData;
          final String _tmpKey_8;
          _tmpKey_8 = _cursor.getString(_cursorIndexOfUuid);
          _tmpMediaData = _collectionMediaData.get(_tmpKey_8);
          final SystemChatMessageDataDbEntity _tmpSystemData;
          final String _tmpKey_9;
          _tmpKey_9 = _cursor.getString(_cursorIndexOfUuid);
          _tmpSystemData = _collectionSystemData.get(_tmpKey_9);
          final ProcedureStateMessageDataDbEntity _tmpProcedureStateData;
          final String _tmpKey_10;
          _tmpKey_10 = _cursor.getString(_cursorIndexOfUuid);
          _tmpProcedureStateData = _collectionProcedureStateData.get(_tmpKey_10);
          final MessageProcedureInfoDbEntity _tmpProcedureInfoData;
          final String _tmpKey_11;
          _tmpKey_11 = _cursor.getString(_cursorIndexOfUuid);
          _tmpProcedureInfoData = _collectionProcedureInfoData.get(_tmpKey_11);
          final QRMessageDataDbEntity _tmpQrData;
          final String _tmpKey_12;
          _tmpKey_12 = _cursor.getString(_cursorIndexOfUuid);
          _tmpQrData = _collectionQrData.get(_tmpKey_12);
          final GuestAddedMessageDataDbEntity _tmpGuestAddedData;
          final String _tmpKey_13;
          _tmpKey_13 = _cursor.getString(_cursorIndexOfUuid);
          _tmpGuestAddedData = _collectionGuestAddedData.get(_tmpKey_13);
          _item = new WorkboxChatMessageQueryEntity(_tmpMessage,_tmpBriefContact,_tmpMediaData,_tmpSystemData,_tmpProcedureStateData,_tmpProcedureInfoData,_tmpQrData,_tmpGuestAddedData);
          _result = _item;
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the uuid of a message whose procedure_state_message_data row has the given state and
  // procedure uuid, or null when none does. Without LIMIT or ORDER BY the first row SQLite
  // produces is taken when several messages match.
  @Override
  public String getProcedureStateMessageUuid(final String procedureUuid, final String state) {
    // The join matches workbox_messages.uuid against message_uuid with unqualified column names;
    // adding a column of the same name as one of these to the other table would make SQLite reject
    // the query as ambiguous.
    final String _sql = "\n"
            + "        SELECT uuid FROM workbox_messages\n"
            + "            INNER JOIN procedure_state_message_data\n"
            + "                ON uuid = message_uuid\n"
            + "        WHERE procedure_state = ? \n"
            + "            AND procedure_uuid = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Binding order follows the SQL: state goes to the first placeholder and procedureUuid to the
    // second, the reverse of the method's parameter list.
    if (state == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, state);
    }
    _argIndex = 2;
    if (procedureUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, procedureUuid);
    }
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // false: the result is a single text column read once, so no in-memory copy of the cursor is
      // needed.
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final String _result;
        if (_cursor.moveToFirst()) {
          if (_cursor.isNull(0)) {
            _result = null;
          } else {
            _result = _cursor.getString(0);
          }
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns an empty list, so no converter instance has to be handed in from outside; this class
  // creates its own Converters in the __converters field.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills _map, keyed by contact id, with BriefContactDbEntity objects read from brief_contact for
  // exactly those ids; ids with no contact row keep their null value. Every caller runs it inside
  // the transaction of its main query, so the contacts match the messages it read.
  private void __fetchRelationshipbriefContactAscomRenvevexLimeDataDatabaseEntitiesBriefContactBriefContactDbEntity(
      @NonNull final LongSparseArray<BriefContactDbEntity> _map) {
    // No keys means no query, so an empty IN () list is never built.
    if (_map.isEmpty()) {
      return;
    }
    // SQLite limits how many parameters one statement may bind, 999 by default in older versions,
    // so larger key sets are split. Example: 2,500 keys are fetched as chunks of 999, 999 and 502,
    // each through a recursive call whose results are copied back into _map.
    if (_map.size() > 999) {
      LongSparseArray<BriefContactDbEntity> _tmpInnerMap = new LongSparseArray<BriefContactDbEntity>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Chunks take keys by index in the map's sorted key order; the null value is a placeholder
        // that the recursive call overwrites when it finds a row.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipbriefContactAscomRenvevexLimeDataDatabaseEntitiesBriefContactBriefContactDbEntity(_tmpInnerMap);
          // putAll copies the filled chunk into the caller's map, replacing the placeholders for
          // those keys; ids not found stay null in both maps.
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<BriefContactDbEntity>(999);
          _tmpIndex = 0;
        }
      }
      // Sends the last partial chunk; with exactly 1,998 keys the counter is 0 here after two full
      // chunks, so no empty chunk is sent.
      if (_tmpIndex > 0) {
        __fetchRelationshipbriefContactAscomRenvevexLimeDataDatabaseEntitiesBriefContactBriefContactDbEntity(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list gets one placeholder per key from appendPlaceholders; for three keys the
    // statement ends in IN (?,?,?).
    _stringBuilder.append("SELECT `id`,`name`,`username`,`favorite`,`avatar_is_default`,`avatar_url`,`avatar_time` FROM `brief_contact` WHERE `id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in index order, which is the order of the placeholders; the map's values play
    // no part in the query.
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // Runs without a transaction of its own; the caller's open transaction covers it.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // If the id column cannot be found the helper returns early and every value stays null; the
      // cursor is still closed by the finally block.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Positions match the explicit SELECT list, so they are fixed numbers instead of lookups;
      // reordering that list means renumbering these constants.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfName = 1;
      final int _cursorIndexOfUsername = 2;
      final int _cursorIndexOfFavorite = 3;
      final int _cursorIndexOfAvatarIsDefault = 4;
      final int _cursorIndexOfAvatarUrl = 5;
      final int _cursorIndexOfAvatarTime = 6;
      while (_cursor.moveToNext()) {
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Only rows for requested ids are kept; a row whose id is not a key in the map is passed
        // over.
        if (_map.containsKey(_tmpKey)) {
          final BriefContactDbEntity _item_1;
          final int _tmpId;
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpUsername;
          if (_cursor.isNull(_cursorIndexOfUsername)) {
            _tmpUsername = null;
          } else {
            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
          }
          final boolean _tmpFavorite;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfFavorite);
          _tmpFavorite = _tmp != 0;
          // avatar_is_default keeps three states: NULL stays null, 0 becomes false and any other
          // number true.
          final Boolean _tmpAvatarIsDefault;
          final Integer _tmp_1;
          if (_cursor.isNull(_cursorIndexOfAvatarIsDefault)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getInt(_cursorIndexOfAvatarIsDefault);
          }
          if (_tmp_1 == null) {
            _tmpAvatarIsDefault = null;
          } else {
            _tmpAvatarIsDefault = _tmp_1 != 0;
          }
          final String _tmpAvatarUrl;
          if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
          }
          final Long _tmp_2;
          if (_cursor.isNull(_cursorIndexOfAvatarTime)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getLong(_cursorIndexOfAvatarTime);
          }
          final Date _tmpAvatarTime;
          // avatar_time goes through the same converter as the message times, so a NULL column
          // becomes a null Date.
          _tmpAvatarTime = __converters.fromTimestamp(_tmp_2);
          _item_1 = new BriefContactDbEntity(_tmpId,_tmpName,_tmpUsername,_tmpFavorite,_tmpAvatarIsDefault,_tmpAvatarUrl,_tmpAvatarTime);
          // Replaces the null placeholder for this contact id; a second row with the same id would
          // overwrite the first.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Same pattern as the contact helper, keyed by message uuid in an ArrayMap: each requested uuid
  // receives its media_chat_message_data row, and uuids without one keep null.
  private void __fetchRelationshipmediaChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageMediaMediaChatMessageDataDbEntity(
      @NonNull final ArrayMap<String, MediaChatMessageDataDbEntity> _map) {
    // The key set is read before any value changes; its iteration order drives both the
    // placeholder count and the binding order below.
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Chunking works as in the contact helper; keyAt walks the ArrayMap's keys by index from 0 to
    // size minus 1.
    if (_map.size() > 999) {
      ArrayMap<String, MediaChatMessageDataDbEntity> _tmpInnerMap = new ArrayMap<String, MediaChatMessageDataDbEntity>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipmediaChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageMediaMediaChatMessageDataDbEntity(_tmpInnerMap);
          // The cast selects the Map overload of putAll, since ArrayMap also inherits a putAll
          // that takes a SimpleArrayMap and a bare ArrayMap argument would fit both.
          _map.putAll((Map<String, MediaChatMessageDataDbEntity>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, MediaChatMessageDataDbEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipmediaChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageMediaMediaChatMessageDataDbEntity(_tmpInnerMap);
        _map.putAll((Map<String, MediaChatMessageDataDbEntity>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `message_workbox_id`,`message_uuid`,`url`,`description`,`filename`,`mime_type`,`placeholder_url`,`local_uri`,`local_placeholderuri`,`is_url_copied`,`is_placeholder_url_copied` FROM `media_chat_message_data` WHERE `message_uuid` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // A null key is bound as NULL; IN never matches NULL, so a message with a NULL uuid gets no
    // media row.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // The key column is looked up by name as a guard, while the values below use fixed positions
      // from the SELECT list.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "message_uuid");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfMessageWorkboxId = 0;
      final int _cursorIndexOfMessageUuid = 1;
      final int _cursorIndexOfUrl = 2;
      final int _cursorIndexOfDescription = 3;
      final int _cursorIndexOfFilename = 4;
      final int _cursorIndexOfMimeType = 5;
      final int _cursorIndexOfPlaceholderUrl = 6;
      final int _cursorIndexOfLocalUri = 7;
      final int _cursorIndexOfLocalPlaceholderUri = 8;
      final int _cursorIndexOfIsUrlCopied = 9;
      final int _cursorIndexOfIsPlaceholderUrlCopied = 10;
      while (_cursor.moveToNext()) {
        final String _tmpKey = _cursor.getString(_itemKeyIndex);
        // Only uuids that were requested are filled; the containsKey check uses the exact string
        // stored in message_uuid.
        if (_map.containsKey(_tmpKey)) {
          final MediaChatMessageDataDbEntity _item_1;
          final int _tmpMessageWorkboxId;
          _tmpMessageWorkboxId = _cursor.getInt(_cursorIndexOfMessageWorkboxId);
          final String _tmpMessageUuid;
          if (_cursor.isNull(_cursorIndexOfMessageUuid)) {
            _tmpMessageUuid = null;
          } else {
            _tmpMessageUuid = _cursor.getString(_cursorIndexOfMessageUuid);
          }
          final String _tmpUrl;
          if (_cursor.isNull(_cursorIndexOfUrl)) {
            _tmpUrl = null;
          } else {
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
          }
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          final String _tmpFilename;
          if (_cursor.isNull(_cursorIndexOfFilename)) {
            _tmpFilename = null;
          } else {
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
          }
          final String _tmpMimeType;
          if (_cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          final String _tmpPlaceholderUrl;
          if (_cursor.isNull(_cursorIndexOfPlaceholderUrl)) {
            _tmpPlaceholderUrl = null;
          } else {
            _tmpPlaceholderUrl = _cursor.getString(_cursorIndexOfPlaceholderUrl);
          }
          final String _tmpLocalUri;
          if (_cursor.isNull(_cursorIndexOfLocalUri)) {
            _tmpLocalUri = null;
          } else {
            _tmpLocalUri = _cursor.getString(_cursorIndexOfLocalUri);
          }
          final String _tmpLocalPlaceholderUri;
          if (_cursor.isNull(_cursorIndexOfLocalPlaceholderUri)) {
            _tmpLocalPlaceholderUri = null;
          } else {
            _tmpLocalPlaceholderUri = _cursor.getString(_cursorIndexOfLocalPlaceholderUri);
          }
          final boolean _tmpIsUrlCopied;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfIsUrlCopied);
          // is_url_copied and is_placeholder_url_copied are plain booleans: 0 reads as false and
          // any other value as true, and a NULL column reads as 0 and so as false.
          _tmpIsUrlCopied = _tmp != 0;
          final boolean _tmpIsPlaceholderUrlCopied;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsPlaceholderUrlCopied);
          _tmpIsPlaceholderUrlCopied = _tmp_1 != 0;
          _item_1 = new MediaChatMessageDataDbEntity(_tmpMessageWorkboxId,_tmpMessageUuid,_tmpUrl,_tmpDescription,_tmpFilename,_tmpMimeType,_tmpPlaceholderUrl,_tmpLocalUri,_tmpLocalPlaceholderUri,_tmpIsUrlCopied,_tmpIsPlaceholderUrlCopied);
          // If two media rows share a message_uuid, the later one read replaces the earlier, so
          // each message carries at most one media entity.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads system_chat_message_data rows by message uuid into _map, with the same empty check,
  // 999-key chunking and placeholder replacement as the media helper.
  private void __fetchRelationshipsystemChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemSystemChatMessageDataDbEntity(
      @NonNull final ArrayMap<String, SystemChatMessageDataDbEntity> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > 999) {
      ArrayMap<String, SystemChatMessageDataDbEntity> _tmpInnerMap = new ArrayMap<String, SystemChatMessageDataDbEntity>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipsystemChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemSystemChatMessageDataDbEntity(_tmpInnerMap);
          _map.putAll((Map<String, SystemChatMessageDataDbEntity>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, SystemChatMessageDataDbEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipsystemChatMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemSystemChatMessageDataDbEntity(_tmpInnerMap);
        _map.putAll((Map<String, SystemChatMessageDataDbEntity>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Eight columns are selected; their order fixes the constant positions 0 to 7 used when
    // reading.
    _stringBuilder.append("SELECT `message_workbox_id`,`message_uuid`,`subject_participant_id`,`subject_participant_name`,`action_time`,`duration`,`by_participant_id`,`by_participant_name` FROM `system_chat_message_data` WHERE `message_uuid` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "message_uuid");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfMessageWorkboxId = 0;
      final int _cursorIndexOfMessageUuid = 1;
      final int _cursorIndexOfSubjectParticipantId = 2;
      final int _cursorIndexOfSubjectParticipantName = 3;
      final int _cursorIndexOfActionTime = 4;
      final int _cursorIndexOfDuration = 5;
      final int _cursorIndexOfByParticipantId = 6;
      final int _cursorIndexOfByParticipantName = 7;
      while (_cursor.moveToNext()) {
        final String _tmpKey = _cursor.getString(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final SystemChatMessageDataDbEntity _item_1;
          final int _tmpMessageWorkboxId;
          _tmpMessageWorkboxId = _cursor.getInt(_cursorIndexOfMessageWorkboxId);
          final String _tmpMessageUuid;
          if (_cursor.isNull(_cursorIndexOfMessageUuid)) {
            _tmpMessageUuid = null;
          } else {
            _tmpMessageUuid = _cursor.getString(_cursorIndexOfMessageUuid);
          }
          final int _tmpSubjectParticipantId;
          _tmpSubjectParticipantId = _cursor.getInt(_cursorIndexOfSubjectParticipantId);
          final String _tmpSubjectParticipantName;
          if (_cursor.isNull(_cursorIndexOfSubjectParticipantName)) {
            _tmpSubjectParticipantName = null;
          } else {
            _tmpSubjectParticipantName = _cursor.getString(_cursorIndexOfSubjectParticipantName);
          }
          // action_time and duration are read as plain int, so a NULL in either becomes 0, while
          // by_participant_id keeps NULL as a null Integer.
          final int _tmpActionTime;
          _tmpActionTime = _cursor.getInt(_cursorIndexOfActionTime);
          final int _tmpDuration;
          _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
          final Integer _tmpByParticipantId;
          if (_cursor.isNull(_cursorIndexOfByParticipantId)) {
            _tmpByParticipantId = null;
          } else {
            _tmpByParticipantId = _cursor.getInt(_cursorIndexOfByParticipantId);
          }
          final String _tmpByParticipantName;
          if (_cursor.isNull(_cursorIndexOfByParticipantName)) {
            _tmpByParticipantName = null;
          } else {
            _tmpByParticipantName = _cursor.getString(_cursorIndexOfByParticipantName);
          }
          _item_1 = new SystemChatMessageDataDbEntity(_tmpMessageWorkboxId,_tmpMessageUuid,_tmpSubjectParticipantId,_tmpSubjectParticipantName,_tmpActionTime,_tmpDuration,_tmpByParticipantId,_tmpByParticipantName);
          // One system entity per uuid; a later row with the same message_uuid overwrites an
          // earlier one.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads procedure_state_message_data rows by message uuid into _map; the same table is joined in
  // getProcedureStateMessageUuid, where its procedure_state and procedure_uuid columns are used to
  // find a message.
  private void __fetchRelationshipprocedureStateMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureProcedureStateMessageDataDbEntity(
      @NonNull final ArrayMap<String, ProcedureStateMessageDataDbEntity> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > 999) {
      ArrayMap<String, ProcedureStateMessageDataDbEntity> _tmpInnerMap = new ArrayMap<String, ProcedureStateMessageDataDbEntity>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipprocedureStateMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureProcedureStateMessageDataDbEntity(_tmpInnerMap);
          _map.putAll((Map<String, ProcedureStateMessageDataDbEntity>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ProcedureStateMessageDataDbEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipprocedureStateMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureProcedureStateMessageDataDbEntity(_tmpInnerMap);
        _map.putAll((Map<String, ProcedureStateMessageDataDbEntity>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Ten columns are selected, matching positions 0 to 9 below and the ten constructor arguments
    // of ProcedureStateMessageDataDbEntity.
    _stringBuilder.append("SELECT `message_workbox_id`,`message_uuid`,`procedure_name`,`procedure_state`,`comment`,`procedure_id`,`procedure_uuid`,`knowledge_procedure_id`,`assignee_id`,`assignee_name` FROM `procedure_state_message_data` WHERE `message_uuid` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "message_uuid");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfMessageWorkboxId = 0;
      final int _cursorIndexOfMessageUuid = 1;
      final int _cursorIndexOfProcedureName = 2;
      final int _cursorIndexOfProcedureState = 3;
      final int _cursorIndexOfComment = 4;
      final int _cursorIndexOfProcedureId = 5;
      final int _cursorIndexOfProcedureUuid = 6;
      final int _cursorIndexOfKnowledgeProcedureId = 7;
      final int _cursorIndexOfAssigneeId = 8;
      final int _cursorIndexOfAssigneeName = 9;
      while (_cursor.moveToNext()) {
        final String _tmpKey = _cursor.getString(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final ProcedureStateMessageDataDbEntity _item_1;
          final int _tmpMessageWorkboxId;
          _tmpMessageWorkboxId = _cursor.getInt(_cursorIndexOfMessageWorkboxId);
          final String _tmpMessageUuid;
          if (_cursor.isNull(_cursorIndexOfMessageUuid)) {
            _tmpMessageUuid = null;
          } else {
            _tmpMessageUuid = _cursor.getString(_cursorIndexOfMessageUuid);
          }
          final String _tmpProcedureName;
          if (_cursor.isNull(_cursorIndexOfProcedureName)) {
            _tmpProcedureName = null;
          } else {
            _tmpProcedureName = _cursor.getString(_cursorIndexOfProcedureName);
          }
          final String _tmpProcedureState;
          if (_cursor.isNull(_cursorIndexOfProcedureState)) {
            _tmpProcedureState = null;
          } else {
            _tmpProcedureState = _cursor.getString(_cursorIndexOfProcedureState);
          }
          final String _tmpComment;
          if (_cursor.isNull(_cursorIndexOfComment)) {
            _tmpComment = null;
          } else {
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
          }
          // procedure_id, knowledge_procedure_id and assignee_id are read as int, so a NULL in any
          // of them turns into 0, while the text columns keep NULL as null.
          final int _tmpProcedureId;
          _tmpProcedureId = _cursor.getInt(_cursorIndexOfProcedureId);
          final String _tmpProcedureUuid;
          if (_cursor.isNull(_cursorIndexOfProcedureUuid)) {
            _tmpProcedureUuid = null;
          } else {
            _tmpProcedureUuid = _cursor.getString(_cursorIndexOfProcedureUuid);
          }
          final int _tmpKnowledgeProcedureId;
          _tmpKnowledgeProcedureId = _cursor.getInt(_cursorIndexOfKnowledgeProcedureId);
          final int _tmpAssigneeId;
          _tmpAssigneeId = _cursor.getInt(_cursorIndexOfAssigneeId);
          final String _tmpAssigneeName;
          if (_cursor.isNull(_cursorIndexOfAssigneeName)) {
            _tmpAssigneeName = null;
          } else {
            _tmpAssigneeName = _cursor.getString(_cursorIndexOfAssigneeName);
          }
          _item_1 = new ProcedureStateMessageDataDbEntity(_tmpMessageWorkboxId,_tmpMessageUuid,_tmpProcedureName,_tmpProcedureState,_tmpComment,_tmpProcedureId,_tmpProcedureUuid,_tmpKnowledgeProcedureId,_tmpAssigneeId,_tmpAssigneeName);
          // Stored under the uuid read from the key column, which is the same value as the message
          // uuid passed to the constructor.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads message_procedure_info rows by message uuid into _map, following the media helper's
  // steps; it selects the widest row of the six detail tables, eighteen columns.
  private void __fetchRelationshipmessageProcedureInfoAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureMessageProcedureInfoDbEntity(
      @NonNull final ArrayMap<String, MessageProcedureInfoDbEntity> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > 999) {
      ArrayMap<String, MessageProcedureInfoDbEntity> _tmpInnerMap = new ArrayMap<String, MessageProcedureInfoDbEntity>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipmessageProcedureInfoAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureMessageProcedureInfoDbEntity(_tmpInnerMap);
          _map.putAll((Map<String, MessageProcedureInfoDbEntity>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, MessageProcedureInfoDbEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipmessageProcedureInfoAscomRenvevexLimeDataDatabaseEntitiesMessageProcedureMessageProcedureInfoDbEntity(_tmpInnerMap);
        _map.putAll((Map<String, MessageProcedureInfoDbEntity>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The column order here fixes positions 0 to 17 below; id at position 12 is this table's own
    // column, distinct from the message id.
    _stringBuilder.append("SELECT `message_workbox_id`,`message_uuid`,`type`,`subtype`,`comment`,`name`,`step_caption`,`step_number`,`action_number`,`task_uuid`,`task_id`,`procedure_name`,`id`,`action_time`,`value_info`,`step_mandatory`,`knowledge_procedure_id`,`is_forwarded` FROM `message_procedure_info` WHERE `message_uuid` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "message_uuid");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfMessageWorkboxId = 0;
      final int _cursorIndexOfMessageUuid = 1;
      final int _cursorIndexOfType = 2;
      final int _cursorIndexOfSubtype = 3;
      final int _cursorIndexOfComment = 4;
      final int _cursorIndexOfName = 5;
      final int _cursorIndexOfStepCaption = 6;
      final int _cursorIndexOfStepNumber = 7;
      final int _cursorIndexOfActionNumber = 8;
      final int _cursorIndexOfTaskUuid = 9;
      final int _cursorIndexOfTaskId = 10;
      final int _cursorIndexOfProcedureName = 11;
      final int _cursorIndexOfId = 12;
      final int _cursorIndexOfActionTime = 13;
      final int _cursorIndexOfValueInfo = 14;
      final int _cursorIndexOfStepMandatory = 15;
      final int _cursorIndexOfKnowledgeProcedureId = 16;
      final int _cursorIndexOfIsForwarded = 17;
      while (_cursor.moveToNext()) {
        final String _tmpKey = _cursor.getString(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final MessageProcedureInfoDbEntity _item_1;
          final int _tmpMessageWorkboxId;
          _tmpMessageWorkboxId = _cursor.getInt(_cursorIndexOfMessageWorkboxId);
          final String _tmpMessageUuid;
          if (_cursor.isNull(_cursorIndexOfMessageUuid)) {
            _tmpMessageUuid = null;
          } else {
            _tmpMessageUuid = _cursor.getString(_cursorIndexOfMessageUuid);
          }
          final String _tmpType;
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _cursor.getString(_cursorIndexOfType);
          }
          final String _tmpSubtype;
          if (_cursor.isNull(_cursorIndexOfSubtype)) {
            _tmpSubtype = null;
          } else {
            _tmpSubtype = _cursor.getString(_cursorIndexOfSubtype);
          }
          final String _tmpComment;
          if (_cursor.isNull(_cursorIndexOfComment)) {
            _tmpComment = null;
          } else {
            _tmpComment = _cursor.getString(_cursorIndexOfComment);
          }
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          final String _tmpStepCaption;
          if (_cursor.isNull(_cursorIndexOfStepCaption)) {
            _tmpStepCaption = null;
          } else {
            _tmpStepCaption = _cursor.getString(_cursorIndexOfStepCaption);
          }
          final int _tmpStepNumber;
          _tmpStepNumber = _cursor.getInt(_cursorIndexOfStepNumber);
          final int _tmpActionNumber;
          _tmpActionNumber = _cursor.getInt(_cursorIndexOfActionNumber);
          final String _tmpTaskUuid;
          if (_cursor.isNull(_cursorIndexOfTaskUuid)) {
            _tmpTaskUuid = null;
          } else {
            _tmpTaskUuid = _cursor.getString(_cursorIndexOfTaskUuid);
          }
          final int _tmpTaskId;
          _tmpTaskId = _cursor.getInt(_cursorIndexOfTaskId);
          final String _tmpProcedureName;
          if (_cursor.isNull(_cursorIndexOfProcedureName)) {
            _tmpProcedureName = null;
          } else {
            _tmpProcedureName = _cursor.getString(_cursorIndexOfProcedureName);
          }
          final int _tmpId;
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          // action_time is read with getLong, unlike the int action_time of the system data, so
          // values beyond the int range keep their full value.
          final long _tmpActionTime;
          _tmpActionTime = _cursor.getLong(_cursorIndexOfActionTime);
          final String _tmpValueInfo;
          if (_cursor.isNull(_cursorIndexOfValueInfo)) {
            _tmpValueInfo = null;
          } else {
            _tmpValueInfo = _cursor.getString(_cursorIndexOfValueInfo);
          }
          final boolean _tmpStepMandatory;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfStepMandatory);
          // step_mandatory and is_forwarded read 0 as false and any other value as true; a NULL
          // column counts as false.
          _tmpStepMandatory = _tmp != 0;
          final int _tmpKnowledgeProcedureId;
          _tmpKnowledgeProcedureId = _cursor.getInt(_cursorIndexOfKnowledgeProcedureId);
          final boolean _tmpIsForwarded;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsForwarded);
          _tmpIsForwarded = _tmp_1 != 0;
          _item_1 = new MessageProcedureInfoDbEntity(_tmpMessageWorkboxId,_tmpMessageUuid,_tmpType,_tmpSubtype,_tmpComment,_tmpName,_tmpStepCaption,_tmpStepNumber,_tmpActionNumber,_tmpTaskUuid,_tmpTaskId,_tmpProcedureName,_tmpId,_tmpActionTime,_tmpValueInfo,_tmpStepMandatory,_tmpKnowledgeProcedureId,_tmpIsForwarded);
          // At most one procedure-info entity per uuid survives; a later row for the same message
          // replaces an earlier one.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads qr_message_data rows by message uuid into _map with the same chunking and null handling
  // as the other uuid-keyed helpers.
  private void __fetchRelationshipqrMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageQrQRMessageDataDbEntity(
      @NonNull final ArrayMap<String, QRMessageDataDbEntity> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > 999) {
      ArrayMap<String, QRMessageDataDbEntity> _tmpInnerMap = new ArrayMap<String, QRMessageDataDbEntity>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipqrMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageQrQRMessageDataDbEntity(_tmpInnerMap);
          _map.putAll((Map<String, QRMessageDataDbEntity>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, QRMessageDataDbEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipqrMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageQrQRMessageDataDbEntity(_tmpInnerMap);
        _map.putAll((Map<String, QRMessageDataDbEntity>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Only three columns: the two link columns and title, read at fixed positions 0 to 2.
    _stringBuilder.append("SELECT `message_workbox_id`,`message_uuid`,`title` FROM `qr_message_data` WHERE `message_uuid` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "message_uuid");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfMessageWorkboxId = 0;
      final int _cursorIndexOfMessageUuid = 1;
      final int _cursorIndexOfTitle = 2;
      while (_cursor.moveToNext()) {
        final String _tmpKey = _cursor.getString(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final QRMessageDataDbEntity _item_1;
          final int _tmpMessageWorkboxId;
          _tmpMessageWorkboxId = _cursor.getInt(_cursorIndexOfMessageWorkboxId);
          final String _tmpMessageUuid;
          if (_cursor.isNull(_cursorIndexOfMessageUuid)) {
            _tmpMessageUuid = null;
          } else {
            _tmpMessageUuid = _cursor.getString(_cursorIndexOfMessageUuid);
          }
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          _item_1 = new QRMessageDataDbEntity(_tmpMessageWorkboxId,_tmpMessageUuid,_tmpTitle);
          // Replaces the null placeholder for this uuid; messages without a QR row keep null and
          // so reach the query entity without QR data.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads guest_added_message_data rows by message uuid into _map; like every helper here it runs
  // inside the caller's transaction and leaves unmatched uuids null.
  private void __fetchRelationshipguestAddedMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemGuestAddedGuestAddedMessageDataDbEntity(
      @NonNull final ArrayMap<String, GuestAddedMessageDataDbEntity> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    if (_map.size() > 999) {
      ArrayMap<String, GuestAddedMessageDataDbEntity> _tmpInnerMap = new ArrayMap<String, GuestAddedMessageDataDbEntity>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          __fetchRelationshipguestAddedMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemGuestAddedGuestAddedMessageDataDbEntity(_tmpInnerMap);
          _map.putAll((Map<String, GuestAddedMessageDataDbEntity>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, GuestAddedMessageDataDbEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipguestAddedMessageDataAscomRenvevexLimeDataDatabaseEntitiesMessageSystemGuestAddedGuestAddedMessageDataDbEntity(_tmpInnerMap);
        _map.putAll((Map<String, GuestAddedMessageDataDbEntity>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Four columns are selected, giving the fixed positions 0 to 3 used when reading.
    _stringBuilder.append("SELECT `message_workbox_id`,`message_uuid`,`action`,`invite_type` FROM `guest_added_message_data` WHERE `message_uuid` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "message_uuid");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfMessageWorkboxId = 0;
      final int _cursorIndexOfMessageUuid = 1;
      final int _cursorIndexOfAction = 2;
      final int _cursorIndexOfInviteType = 3;
      while (_cursor.moveToNext()) {
        final String _tmpKey = _cursor.getString(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
          final GuestAddedMessageDataDbEntity _item_1;
          final int _tmpMessageWorkboxId;
          _tmpMessageWorkboxId = _cursor.getInt(_cursorIndexOfMessageWorkboxId);
          final String _tmpMessageUuid;
          if (_cursor.isNull(_cursorIndexOfMessageUuid)) {
            _tmpMessageUuid = null;
          } else {
            _tmpMessageUuid = _cursor.getString(_cursorIndexOfMessageUuid);
          }
          final String _tmpAction;
          if (_cursor.isNull(_cursorIndexOfAction)) {
            _tmpAction = null;
          } else {
            _tmpAction = _cursor.getString(_cursorIndexOfAction);
          }
          final String _tmpInviteType;
          if (_cursor.isNull(_cursorIndexOfInviteType)) {
            _tmpInviteType = null;
          } else {
            _tmpInviteType = _cursor.getString(_cursorIndexOfInviteType);
          }
          // action and invite_type are kept as raw strings, with NULL read as null; no conversion
          // happens at this level.
          _item_1 = new GuestAddedMessageDataDbEntity(_tmpMessageWorkboxId,_tmpMessageUuid,_tmpAction,_tmpInviteType);
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
