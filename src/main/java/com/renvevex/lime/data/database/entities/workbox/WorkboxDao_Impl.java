/*
 * Writes workbox rows and builds WorkboxQueryFull and WorkboxQueryBrief results from them. Full
 * and brief entities are written through bindWorkbox and bindBriefWorkbox, whose bind positions
 * follow the column lists of their own INSERT and UPDATE statements, and each write commits in its
 * own transaction. Reads go through readWorkboxes, fetchRelations and queryIn. The workbox query
 * runs first, and the distinct workbox and creator ids it returns become the keys of the relation
 * queries. Relations then holds the related rows in maps, which the result loop reads per workbox.
 * One-shot reads return null when no row matches, while Flow reads emit again after changes to
 * their watched tables.
 */
package com.renvevex.lime.data.database.entities.workbox;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.renvevex.lime.data.database.entities.customField.CustomFieldValueDbEntity;
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity;
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity;
import com.renvevex.lime.data.database.entities.workbox.query.WorkboxQueryBrief;
import com.renvevex.lime.data.database.entities.workbox.query.WorkboxQueryFull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements WorkboxDao over the workbox table. A workbox read returns the row with its creator
 * (brief_contact keyed by creator_id), its participants and guests (keyed by workbox_id) and, for
 * the full shape, its custom field values (keyed by parent_id). The related rows are loaded by
 * separate batched queries inside the same transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WorkboxDao_Impl implements WorkboxDao {
  private final RoomDatabase __db;

  // Converters turns each Date into the Long that is stored and turns stored Longs back into
  // Dates, for every date column read or written here.
  private final Converters __converters = new Converters();

  // Used by insertAll. Its update half is __updateAdapterOfWorkboxDbEntity, so update and
  // insertAll write the same eleven columns.
  private final EntityUpsertionAdapter<WorkboxDbEntity> __upsertionAdapterOfWorkboxDbEntity;

  private final EntityUpsertionAdapter<BriefWorkboxDbEntity> __upsertionAdapterOfBriefWorkboxDbEntityAsWorkboxDbEntity;

  // The DELETE binds only the id, so only getWorkboxId of the passed entity matters.
  private final EntityDeletionOrUpdateAdapter<WorkboxDbEntity> __deletionAdapterOfWorkboxDbEntity;

  private final EntityDeletionOrUpdateAdapter<WorkboxDbEntity> __updateAdapterOfWorkboxDbEntity;

  // Each of the three shared statements sets one column of the row with the given id and leaves
  // the other columns untouched.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLastActiveTime;

  private final SharedSQLiteStatement __preparedStmtOfUpdateWorkboxProceduresCount;

  private final SharedSQLiteStatement __preparedStmtOfUpdateWorkboxUnreadMessagesCount;

  // The tables read by the workbox queries and their relation fetches; a Flow re-runs when any of
  // them changes.
  private static final String[] __relatedTables = new String[] {"brief_contact", "participants",
      "custom_field_values", "guests", "workbox"};

  public WorkboxDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // BriefWorkboxDbEntity has no procedures count: a new row takes the column's default (0), a
    // stored one keeps its count.
    this.__upsertionAdapterOfBriefWorkboxDbEntityAsWorkboxDbEntity = new EntityUpsertionAdapter<BriefWorkboxDbEntity>(new EntityInsertionAdapter<BriefWorkboxDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT INTO `workbox` (`id`,`workspace_id`,`last_active_at`,`reported_at`,`creator_id`,`unread_message_count`,`status`,`closed_at`,`title`,`is_synced`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BriefWorkboxDbEntity entity) {
        bindBriefWorkbox(statement, entity);
      }
    }, new EntityDeletionOrUpdateAdapter<BriefWorkboxDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE `workbox` SET `id` = ?,`workspace_id` = ?,`last_active_at` = ?,`reported_at` = ?,`creator_id` = ?,`unread_message_count` = ?,`status` = ?,`closed_at` = ?,`title` = ?,`is_synced` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BriefWorkboxDbEntity entity) {
        bindBriefWorkbox(statement, entity);
        // The WHERE id takes position 11, right after the ten SET values from bindBriefWorkbox.
        // Because SET also writes id with the same value, the row keeps its id.
        statement.bindLong(11, entity.getWorkboxId());
      }
    });
    this.__deletionAdapterOfWorkboxDbEntity = new EntityDeletionOrUpdateAdapter<WorkboxDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `workbox` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkboxDbEntity entity) {
        statement.bindLong(1, entity.getWorkboxId());
      }
    };
    this.__updateAdapterOfWorkboxDbEntity = new EntityDeletionOrUpdateAdapter<WorkboxDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With OR ABORT, a constraint failure aborts this statement and throws, so the surrounding
        // transaction ends without commit.
        return "UPDATE OR ABORT `workbox` SET `id` = ?,`workspace_id` = ?,`last_active_at` = ?,`reported_at` = ?,`creator_id` = ?,`unread_message_count` = ?,`status` = ?,`closed_at` = ?,`procedures_count` = ?,`title` = ?,`is_synced` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkboxDbEntity entity) {
        bindWorkbox(statement, entity);
        // Position 12 is the WHERE id that follows the eleven SET values from bindWorkbox. If the
        // bind order in bindWorkbox changes, this index has to move with it.
        statement.bindLong(12, entity.getWorkboxId());
      }
    };
    // An upsert inserts a new row and updates a stored one in place: the row is never deleted, so
    // its messages (workbox_messages cascades on delete) stay.
    this.__upsertionAdapterOfWorkboxDbEntity = new EntityUpsertionAdapter<WorkboxDbEntity>(new EntityInsertionAdapter<WorkboxDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT INTO `workbox` (`id`,`workspace_id`,`last_active_at`,`reported_at`,`creator_id`,`unread_message_count`,`status`,`closed_at`,`procedures_count`,`title`,`is_synced`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkboxDbEntity entity) {
        bindWorkbox(statement, entity);
      }
    }, __updateAdapterOfWorkboxDbEntity);
    this.__preparedStmtOfUpdateLastActiveTime = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "\n"
                + "        UPDATE workbox \n"
                + "        SET last_active_at = ?\n"
                + "        WHERE id = ?\n"
                + "    ";
      }
    };
    this.__preparedStmtOfUpdateWorkboxProceduresCount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "\n"
                + "        UPDATE workbox \n"
                + "        SET procedures_count = ?\n"
                + "        WHERE id = ?\n"
                + "    ";
      }
    };
    this.__preparedStmtOfUpdateWorkboxUnreadMessagesCount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "\n"
                + "        UPDATE workbox \n"
                + "        SET unread_message_count = ?\n"
                + "        WHERE id = ?\n"
                + "    ";
      }
    };
  }

  // Binds the eleven columns of the full INSERT and UPDATE in their listed order, from id at 1 to
  // is_synced at 11. status uses bindString, which does not accept null. title goes through the
  // null-tolerant bindString helper, and is_synced is stored as 1 or 0.
  private void bindWorkbox(final SupportSQLiteStatement statement, final WorkboxDbEntity entity) {
    statement.bindLong(1, entity.getWorkboxId());
    statement.bindLong(2, entity.getWorkspaceId());
    bindDate(statement, 3, entity.getLastActiveAt());
    bindDate(statement, 4, entity.getReportedAt());
    statement.bindLong(5, entity.getCreatorId());
    statement.bindLong(6, entity.getUnreadMessageCount());
    statement.bindString(7, entity.getStatus());
    bindDate(statement, 8, entity.getClosedAt());
    statement.bindLong(9, entity.getProceduresCount());
    bindString(statement, 10, entity.getTitle());
    statement.bindLong(11, entity.getSynced() ? 1 : 0);
  }

  // Uses the same order as bindWorkbox without procedures_count. title therefore moves to 9 and
  // is_synced to 10, matching the ten columns of the brief statements.
  private void bindBriefWorkbox(final SupportSQLiteStatement statement, final BriefWorkboxDbEntity entity) {
    statement.bindLong(1, entity.getWorkboxId());
    statement.bindLong(2, entity.getWorkspaceId());
    bindDate(statement, 3, entity.getLastActiveAt());
    bindDate(statement, 4, entity.getReportedAt());
    statement.bindLong(5, entity.getCreatorId());
    statement.bindLong(6, entity.getUnreadMessageCount());
    statement.bindString(7, entity.getStatus());
    bindDate(statement, 8, entity.getClosedAt());
    bindString(statement, 9, entity.getTitle());
    statement.bindLong(10, entity.getSynced() ? 1 : 0);
  }

  // Binds NULL when the converter returns null for the date, otherwise the converted Long.
  private void bindDate(final SupportSQLiteStatement statement, final int index, final Date date) {
    final Long _tmp = __converters.dateToTimestamp(date);
    if (_tmp == null) {
      statement.bindNull(index);
    } else {
      statement.bindLong(index, _tmp);
    }
  }

  // Null-tolerant string bind, used for the nullable title.
  private static void bindString(final SupportSQLiteStatement statement, final int index,
      final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  @Override
  public void update(final WorkboxDbEntity workbox) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle updates the row whose id matches the entity's. When no row has that id, nothing is
      // written and no error is raised.
      __updateAdapterOfWorkboxDbEntity.handle(workbox);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final WorkboxDbEntity workbox) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only the id is bound, so a workbox that is not stored deletes nothing.
      __deletionAdapterOfWorkboxDbEntity.handle(workbox);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<WorkboxDbEntity> workboxes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is inserted, or updated in place when the insert fails on a unique constraint.
      // The whole list commits or rolls back together.
      __upsertionAdapterOfWorkboxDbEntity.upsert(workboxes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertBriefAll(final List<BriefWorkboxDbEntity> workboxes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Lists that mix new and stored workboxes are handled row by row inside this one
      // transaction.
      __upsertionAdapterOfBriefWorkboxDbEntityAsWorkboxDbEntity.upsert(workboxes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateLastActiveTime(final int id, final Date lastActiveTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastActiveTime.acquire();
    // last_active_at goes through the converter, so a null date stores NULL.
    bindDate(_stmt, 1, lastActiveTime);
    _stmt.bindLong(2, id);
    executeShared(__preparedStmtOfUpdateLastActiveTime, _stmt);
  }

  @Override
  public void updateWorkboxProceduresCount(final int id, final int proceduresCount) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateWorkboxProceduresCount.acquire();
    // For example, id 12 and proceduresCount 3 bind 3 at position 1 and 12 at position 2, setting
    // procedures_count to 3 on row 12 only.
    _stmt.bindLong(1, proceduresCount);
    _stmt.bindLong(2, id);
    executeShared(__preparedStmtOfUpdateWorkboxProceduresCount, _stmt);
  }

  @Override
  public void updateWorkboxUnreadMessagesCount(final int id, final int unreadMessagesCount) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateWorkboxUnreadMessagesCount.acquire();
    _stmt.bindLong(1, unreadMessagesCount);
    _stmt.bindLong(2, id);
    executeShared(__preparedStmtOfUpdateWorkboxUnreadMessagesCount, _stmt);
  }

  // Shared by the three single-column updates: the caller acquires and binds, and this method
  // executes in a transaction. The finally block ends the transaction before releasing the
  // statement, so a failed update is rolled back and the statement can still be acquired again.
  private void executeShared(final SharedSQLiteStatement prepared, final SupportSQLiteStatement _stmt) {
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      prepared.release(_stmt);
    }
  }

  @Override
  public void deleteWorkboxesByIds(final List<Integer> workboxIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        DELETE FROM workbox WHERE id IN (");
    // One placeholder per list element: for [4, 9, 9] the SQL reads "IN (?,?,?)", and the repeated
    // 9 deletes its row only once.
    StringUtil.appendPlaceholders(_stringBuilder, workboxIds.size());
    _stringBuilder.append(") \n");
    _stringBuilder.append("    ");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Integer _item : workboxIds) {
      // A null id is bound as NULL, which matches no row under IN.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  @Nullable
  public WorkboxQueryFull getWorkboxById(final int id) {
    final String _sql = "\n"
            + "        SELECT * FROM workbox WHERE id = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The query is released in the finally block, after queryFull has read every row and relation.
    _statement.bindLong(1, id);
    __db.assertNotSuspendingTransaction();
    try {
      final List<WorkboxQueryFull> _result = queryFull(_statement);
      // Returns the first result, or null when no workbox has this id.
      return _result.isEmpty() ? null : _result.get(0);
    } finally {
      _statement.release();
    }
  }

  @Override
  public Flow<WorkboxQueryFull> queryWorkboxById(final int id) {
    final String _sql = "\n"
            + "        SELECT * FROM workbox WHERE id = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    // The true argument runs each re-run inside a transaction. The Flow emits null while no
    // workbox has this id, for example after the row is deleted.
    return CoroutinesRoom.createFlow(__db, true, __relatedTables, new Callable<WorkboxQueryFull>() {
      @Override
      @Nullable
      public WorkboxQueryFull call() throws Exception {
        final List<WorkboxQueryFull> _result = queryFull(_statement);
        return _result.isEmpty() ? null : _result.get(0);
      }

      @Override
      protected void finalize() {
        // Released only when the Callable is finalized, because each re-run reuses the bound
        // query.
        _statement.release();
      }
    });
  }

  @Override
  @Nullable
  public WorkboxQueryFull getOldestSyncedWorkboxFromList(final List<Integer> workboxIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM workbox WHERE id IN (");
    final int _inputSize = workboxIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Only synced rows among the listed ids are candidates. In SQLite, ascending order puts NULL
    // closed_at first, so a synced workbox with no closed_at is chosen before any closed one.
    _stringBuilder.append(") AND is_synced = 1 ORDER BY closed_at ASC LIMIT 1");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (Integer _item : workboxIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    try {
      final List<WorkboxQueryFull> _result = queryFull(_statement);
      return _result.isEmpty() ? null : _result.get(0);
    } finally {
      _statement.release();
    }
  }

  @Override
  public Flow<List<WorkboxQueryBrief>> getWorkboxesWithStatus(final int workspaceId,
      final List<String> statuses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    // The select must keep every column that readWorkboxes reads through getColumnIndexOrThrow,
    // such as id, creator_id and title, or reading throws.
    _stringBuilder.append("        SELECT `workbox`.id, `workbox`.workspace_id, `workbox`.`last_active_at`, `workbox`.`reported_at`, `workbox`.creator_id, `workbox`.unread_message_count, `workbox`.`status`, `workbox`.closed_at, `workbox`.title FROM workbox \n");
    _stringBuilder.append("        WHERE `workbox`.`workspace_id` = ? AND `workbox`.`status` IN (");
    final int _inputSize = statuses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")\n");
    _stringBuilder.append("    ");
    // The query takes 1 + n arguments: workspaceId at 1, then the statuses from 2. For ["open",
    // "closed"] that is three arguments and "IN (?,?)".
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + _inputSize);
    _statement.bindLong(1, workspaceId);
    int _argIndex = 2;
    for (String _item : statuses) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // custom_field_values is not watched because brief results carry no custom field values and
    // fetchRelations is called with false.
    return CoroutinesRoom.createFlow(__db, true, new String[] {"brief_contact", "participants",
        "guests", "workbox"}, new Callable<List<WorkboxQueryBrief>>() {
      @Override
      @NonNull
      public List<WorkboxQueryBrief> call() throws Exception {
        __db.beginTransaction();
        try {
          final List<WorkboxDbEntity> _workboxes = readWorkboxes(_statement);
          final Relations _relations = fetchRelations(_workboxes, false);
          final List<WorkboxQueryBrief> _result = new ArrayList<WorkboxQueryBrief>(_workboxes.size());
          for (WorkboxDbEntity _workbox : _workboxes) {
            // creators.get gives null when no brief_contact row has the creator id, and that null
            // is passed into the result.
            _result.add(new WorkboxQueryBrief(_workbox, _relations.creators.get(_workbox.getCreatorId()),
                _relations.participants(_workbox.getWorkboxId()), _relations.guests(_workbox.getWorkboxId())));
          }
          // The transaction gives the workbox query and its relation queries one view of the
          // tables, so a write cannot land between them.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<Integer> getUnreadMessageCount(final int workspaceId, final List<String> statuses) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT SUM(`workbox`.unread_message_count) FROM workbox \n");
    _stringBuilder.append("        WHERE `workbox`.`workspace_id` = ? AND `workbox`.`status` IN (");
    final int _inputSize = statuses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")\n");
    _stringBuilder.append("    ");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + _inputSize);
    _statement.bindLong(1, workspaceId);
    int _argIndex = 2;
    for (String _item : statuses) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Only the workbox table is watched, since the sum reads no other table.
    return CoroutinesRoom.createFlow(__db, true, new String[] {"workbox"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            // SUM over no rows is NULL, which getInt reads as 0.
            final int _result = _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Runs a workbox query and its four relation fetches in one transaction.
  private List<WorkboxQueryFull> queryFull(final RoomSQLiteQuery _statement) {
    // The workbox rows and their relations are read in one transaction. If any read throws,
    // setTransactionSuccessful is skipped and the finally block still ends the transaction.
    __db.beginTransaction();
    try {
      final List<WorkboxDbEntity> _workboxes = readWorkboxes(_statement);
      final Relations _relations = fetchRelations(_workboxes, true);
      final List<WorkboxQueryFull> _result = new ArrayList<WorkboxQueryFull>(_workboxes.size());
      for (WorkboxDbEntity _workbox : _workboxes) {
        // The workbox id keys participants, custom field values and guests, while the creator id
        // keys the creator.
        final int _key = _workbox.getWorkboxId();
        _result.add(new WorkboxQueryFull(_workbox, _relations.creators.get(_workbox.getCreatorId()),
            _relations.participants(_key), _relations.customFieldValues(_key), _relations.guests(_key)));
      }
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Columns a query leaves out (the status query selects neither procedures_count nor
  // is_synced) take the table's defaults: 0 and true.
  private List<WorkboxDbEntity> readWorkboxes(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWorkboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfWorkspaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "workspace_id");
      final int _cursorIndexOfLastActiveAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_active_at");
      final int _cursorIndexOfReportedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reported_at");
      final int _cursorIndexOfCreatorId = CursorUtil.getColumnIndexOrThrow(_cursor, "creator_id");
      final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_message_count");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfClosedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "closed_at");
      // getColumnIndex returns -1 for a column the query does not select, where
      // getColumnIndexOrThrow would throw. The two optional columns are read this way.
      final int _cursorIndexOfProceduresCount = CursorUtil.getColumnIndex(_cursor, "procedures_count");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfSynced = CursorUtil.getColumnIndex(_cursor, "is_synced");
      final List<WorkboxDbEntity> _result = new ArrayList<WorkboxDbEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(new WorkboxDbEntity(_cursor.getInt(_cursorIndexOfWorkboxId),
            _cursor.getInt(_cursorIndexOfWorkspaceId),
            readDate(_cursor, _cursorIndexOfLastActiveAt),
            readDate(_cursor, _cursorIndexOfReportedAt),
            _cursor.getInt(_cursorIndexOfCreatorId),
            _cursor.getInt(_cursorIndexOfUnreadMessageCount),
            _cursor.getString(_cursorIndexOfStatus),
            readDate(_cursor, _cursorIndexOfClosedAt),
            _cursorIndexOfProceduresCount == -1 ? 0 : _cursor.getInt(_cursorIndexOfProceduresCount),
            _cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle),
            _cursorIndexOfSynced == -1 || _cursor.getInt(_cursorIndexOfSynced) != 0));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // A NULL column passes null to fromTimestamp; otherwise the stored long is converted.
  private Date readDate(final Cursor _cursor, final int _index) {
    return __converters.fromTimestamp(_cursor.isNull(_index) ? null : _cursor.getLong(_index));
  }

  // NULL reads as null, and any non-zero integer as true.
  @Nullable
  private static Boolean readBoolean(final Cursor _cursor, final int _index) {
    return _cursor.isNull(_index) ? null : _cursor.getInt(_index) != 0;
  }

  // NULL reads as null instead of the 0 that getInt would give.
  @Nullable
  private static Integer readInteger(final Cursor _cursor, final int _index) {
    return _cursor.isNull(_index) ? null : _cursor.getInt(_index);
  }

  @Nullable
  private static String readString(final Cursor _cursor, final int _index) {
    return _cursor.isNull(_index) ? null : _cursor.getString(_index);
  }

  // The rows related to a set of workboxes, grouped by their key.
  private static final class Relations {
    /**
     * Keyed by contact id, with one entry per creator. A repeated id from the cursor overwrites
     * the earlier entry.
     */
    final Map<Integer, BriefContactDbEntity> creators = new HashMap<Integer, BriefContactDbEntity>();
    /**
     * Keyed by workbox_id, with rows appended in cursor order. customFieldValues and guests follow
     * the same scheme, keyed by parent_id and workbox_id.
     */
    final Map<Integer, List<WorkboxParticipantDbEntity>> participants = new HashMap<Integer, List<WorkboxParticipantDbEntity>>();
    final Map<Integer, List<CustomFieldValueDbEntity>> customFieldValues = new HashMap<Integer, List<CustomFieldValueDbEntity>>();
    final Map<Integer, List<WorkboxGuestDbEntity>> guests = new HashMap<Integer, List<WorkboxGuestDbEntity>>();

    List<WorkboxParticipantDbEntity> participants(final int workboxId) {
      return listOf(participants, workboxId);
    }

    List<CustomFieldValueDbEntity> customFieldValues(final int workboxId) {
      return listOf(customFieldValues, workboxId);
    }

    List<WorkboxGuestDbEntity> guests(final int workboxId) {
      return listOf(guests, workboxId);
    }

    /**
     * A workbox with no rows gets a new empty list of its own, never null.
     */
    private static <T> List<T> listOf(final Map<Integer, List<T>> map, final int key) {
      final List<T> _list = map.get(key);
      return _list == null ? new ArrayList<T>() : _list;
    }

    /**
     * Creates the list for a key on first use, then appends. For example, rows with workbox_id 4,
     * 4 and 6 give 4 mapped to two items and 6 to one.
     */
    private static <T> void add(final Map<Integer, List<T>> map, final int key, final T item) {
      List<T> _list = map.get(key);
      if (_list == null) {
        _list = new ArrayList<T>();
        map.put(key, _list);
      }
      _list.add(item);
    }
  }

  private Relations fetchRelations(final List<WorkboxDbEntity> workboxes,
      final boolean withCustomFieldValues) {
    final Relations _relations = new Relations();
    // With no workboxes, empty maps are returned without running any relation query.
    if (workboxes.isEmpty()) {
      return _relations;
    }
    // LinkedHashSet drops repeated ids while keeping first-seen order. Workboxes with creators 5,
    // 5 and 7 bind only 5 and 7.
    final Set<Integer> _workboxIds = new LinkedHashSet<Integer>();
    final Set<Integer> _creatorIds = new LinkedHashSet<Integer>();
    for (WorkboxDbEntity _workbox : workboxes) {
      _workboxIds.add(_workbox.getWorkboxId());
      _creatorIds.add(_workbox.getCreatorId());
    }
    queryIn("SELECT `id`,`name`,`username`,`favorite`,`avatar_is_default`,`avatar_url`,`avatar_time` FROM `brief_contact` WHERE `id` IN (", _creatorIds, new RowReader() {
      @Override
      public void read(final Cursor _cursor) {
        // Each reader reads columns by their position in its own SELECT list, so the SQL column
        // order and these indexes must change together.
        _relations.creators.put(_cursor.getInt(0), new BriefContactDbEntity(_cursor.getInt(0),
            _cursor.getString(1), _cursor.getString(2), _cursor.getInt(3) != 0,
            readBoolean(_cursor, 4), readString(_cursor, 5), readDate(_cursor, 6)));
      }
    });
    queryIn("SELECT `id`,`workbox_id`,`name`,`owner`,`removed`,`has_participated`,`avatar_url`,`avatar_time`,`avatar_is_default`,`last_read_message` FROM `participants` WHERE `workbox_id` IN (", _workboxIds, new RowReader() {
      @Override
      public void read(final Cursor _cursor) {
        // Participants are grouped by column 1, workbox_id.
        Relations.add(_relations.participants, _cursor.getInt(1), new WorkboxParticipantDbEntity(
            _cursor.getInt(0), _cursor.getInt(1), _cursor.getString(2), _cursor.getInt(3) != 0,
            _cursor.getInt(4) != 0, _cursor.getInt(5) != 0, readString(_cursor, 6),
            readDate(_cursor, 7), readBoolean(_cursor, 8), readInteger(_cursor, 9)));
      }
    });
    queryIn("SELECT `id`,`uuid`,`workbox_id`,`name`,`joined`,`unread_count`,`avatar_url`,`avatar_time`,`avatar_is_default`,`last_read_message` FROM `guests` WHERE `workbox_id` IN (", _workboxIds, new RowReader() {
      @Override
      public void read(final Cursor _cursor) {
        // Guests are grouped by column 2, workbox_id, since uuid sits at column 1 in this select.
        Relations.add(_relations.guests, _cursor.getInt(2), new WorkboxGuestDbEntity(
            _cursor.getInt(0), _cursor.getString(1), _cursor.getInt(2), _cursor.getString(3),
            _cursor.getInt(4) != 0, _cursor.getInt(5), readString(_cursor, 6),
            readDate(_cursor, 7), readBoolean(_cursor, 8), readInteger(_cursor, 9)));
      }
    });
    if (withCustomFieldValues) {
      queryIn("SELECT `id`,`parent_id`,`type`,`parent_type`,`value` FROM `custom_field_values` WHERE `parent_id` IN (", _workboxIds, new RowReader() {
        @Override
        public void read(final Cursor _cursor) {
          // Custom field values are grouped by parent_id at column 1, which is matched against
          // workbox ids.
          Relations.add(_relations.customFieldValues, _cursor.getInt(1), new CustomFieldValueDbEntity(
              _cursor.getInt(0), _cursor.getInt(1), _cursor.getString(2), _cursor.getString(3),
              _cursor.getString(4)));
        }
      });
    }
    return _relations;
  }

  // Called once per row, with the cursor already moved to that row.
  private interface RowReader {
    void read(Cursor cursor);
  }

  // Reads every row whose key is in the given set; the prefix ends with "IN (". The keys are
  // bound in batches that stay within SQLite's limit of 999 bound parameters.
  private void queryIn(final String prefix, final Collection<Integer> keys, final RowReader reader) {
    // The keys are copied into a list so subList can cut them into chunks. An empty collection
    // runs no query.
    final List<Integer> _keys = new ArrayList<Integer>(keys);
    // For example, 2500 keys give chunks from index 0, 999 and 1998, that is three queries with
    // 999, 999 and 502 placeholders.
    for (int _start = 0; _start < _keys.size(); _start += 999) {
      final List<Integer> _chunk = _keys.subList(_start, Math.min(_start + 999, _keys.size()));
      final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
      _stringBuilder.append(prefix);
      StringUtil.appendPlaceholders(_stringBuilder, _chunk.size());
      _stringBuilder.append(")");
      final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _chunk.size());
      int _argIndex = 1;
      for (Integer _key : _chunk) {
        _stmt.bindLong(_argIndex, _key);
        _argIndex++;
      }
      final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
      try {
        while (_cursor.moveToNext()) {
          reader.read(_cursor);
        }
      } finally {
        // Each chunk's cursor is closed and its query released before the next chunk is built.
        _cursor.close();
        _stmt.release();
      }
    }
  }

  // Returns an empty list: no type converter classes are listed for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
