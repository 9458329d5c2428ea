/*
 * Implements the participant DAO on a Room database. Participant rows are written through an
 * upsert adapter that inserts and, on a key conflict, updates the row matching id and workbox_id.
 * A reused shared statement sets one participant's last-read message, and a statement built per
 * call deletes all participants of several workboxes. A workbox's participants are read as a Flow
 * that runs the query again whenever the participants table changes. Booleans are stored as 0/1,
 * avatar time passes through Converters as a nullable timestamp, and each write asserts it is
 * outside a suspending transaction and runs in its own transaction.
 */
package com.renvevex.lime.data.database.entities.workbox.participant;

import android.database.Cursor;

import androidx.annotation.NonNull;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WorkboxParticipantDao_Impl implements WorkboxParticipantDao {
  private final RoomDatabase __db;

  // Pairs the insert adapter with the update adapter below, so insert and insertAll overwrite an
  // existing row instead of failing on a key conflict.
  private final EntityUpsertionAdapter<WorkboxParticipantDbEntity> __upsertionAdapterOfWorkboxParticipantDbEntity;

  // Compiled once, then borrowed with acquire and returned with release on each
  // updateLastReadMessageId call.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLastReadMessageId;

  // Converts between Date and a nullable Long timestamp in both directions, for binding and for
  // reading avatar_time.
  private final Converters __converters = new Converters();

  public WorkboxParticipantDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertionAdapterOfWorkboxParticipantDbEntity = new EntityUpsertionAdapter<WorkboxParticipantDbEntity>(new EntityInsertionAdapter<WorkboxParticipantDbEntity>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes 1 to 10 used in bind below, so a column
        // added or moved must be changed in both places.
        return "INSERT INTO `participants` (`id`,`workbox_id`,`name`,`owner`,`removed`,`has_participated`,`avatar_url`,`avatar_time`,`avatar_is_default`,`last_read_message`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkboxParticipantDbEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getWorkboxId());
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        // Non-null booleans are stored as integers, so owner true binds 1 and false binds 0.
        final int _tmp = entity.getOwner() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1 = entity.getRemoved() ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        final int _tmp_2 = entity.getHasParticipated() ? 1 : 0;
        statement.bindLong(6, _tmp_2);
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getAvatarUrl());
        }
        // A null timestamp from the converter is stored as SQL NULL rather than 0.
        final Long _tmp_3 = __converters.dateToTimestamp(entity.getAvatarTime());
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_3);
        }
        // avatarIsDefault is a nullable Boolean with three states: null binds NULL, true binds 1
        // and false binds 0.
        final Integer _tmp_4;
        if (entity.getAvatarIsDefault() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = entity.getAvatarIsDefault() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_4);
        }
        if (entity.getLastReadMessage() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getLastReadMessage());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<WorkboxParticipantDbEntity>(__db) {
      @Override
      public String createQuery() {
        // Used only when the insert hits a conflict; the WHERE clause keys on both id and
        // workbox_id, so the statement takes 12 parameters and not 10.
        return "UPDATE `participants` SET `id` = ?,`workbox_id` = ?,`name` = ?,`owner` = ?,`removed` = ?,`has_participated` = ?,`avatar_url` = ?,`avatar_time` = ?,`avatar_is_default` = ?,`last_read_message` = ? WHERE `id` = ? AND `workbox_id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkboxParticipantDbEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getWorkboxId());
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        final int _tmp = entity.getOwner() ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1 = entity.getRemoved() ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        final int _tmp_2 = entity.getHasParticipated() ? 1 : 0;
        statement.bindLong(6, _tmp_2);
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getAvatarUrl());
        }
        final Long _tmp_3 = __converters.dateToTimestamp(entity.getAvatarTime());
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_3);
        }
        final Integer _tmp_4;
        if (entity.getAvatarIsDefault() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = entity.getAvatarIsDefault() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_4);
        }
        if (entity.getLastReadMessage() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getLastReadMessage());
        }
        // Parameters 11 and 12 fill the WHERE key, so the row that is matched is the one this
        // entity already names.
        statement.bindLong(11, entity.getId());
        statement.bindLong(12, entity.getWorkboxId());
      }
    });
    this.__preparedStmtOfUpdateLastReadMessageId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder order is last_read_message, workbox_id, id, which differs from the method's
        // argument order, so the binds below reorder them.
        final String _query = "\n"
                + "        UPDATE participants SET\n"
                + "            last_read_message = ?\n"
                + "            WHERE workbox_id = ? \n"
                + "                      AND id = ?\n"
                + "    ";
        return _query;
      }
    };
  }

  @Override
  public void updateLastReadMessageId(final int workboxId, final int participantId, final int lastReadMessageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastReadMessageId.acquire();
    int _argIndex = 1;
    // For example, updateLastReadMessageId(5, 12, 900) binds 900, then 5, then 12, setting
    // last_read_message to 900 for participant 12 in workbox 5.
    _stmt.bindLong(_argIndex, lastReadMessageId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, workboxId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, participantId);
    __db.beginTransaction();
    try {
      // If no row matches, zero rows change and no error is raised; this never inserts a
      // participant.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release runs in finally so the shared statement is returned even when the update throws,
      // letting later calls reuse it.
      __preparedStmtOfUpdateLastReadMessageId.release(_stmt);
    }
  }

  @Override
  public void insert(final WorkboxParticipantDbEntity participant) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Despite the method name, an existing participant with the same key is overwritten rather
      // than rejected.
      __upsertionAdapterOfWorkboxParticipantDbEntity.upsert(participant);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<WorkboxParticipantDbEntity> participants) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so an exception on any element rolls back
      // every row written before it.
      __upsertionAdapterOfWorkboxParticipantDbEntity.upsert(participants);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flow<List<WorkboxParticipantDbEntity>> getWorkboxParticipants(final int workboxId) {
    final String _sql = "SELECT * FROM participants WHERE workbox_id = ?";
    // The query is acquired and bound once, when the Flow is created; every later emission reruns
    // this same bound statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, workboxId);
    // The false argument means the query is not run inside a transaction, and listing participants
    // makes any change to that table trigger a new query and emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"participants"}, new Callable<List<WorkboxParticipantDbEntity>>() {
      @Override
      public List<WorkboxParticipantDbEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name because SELECT * gives no fixed order; a missing column
          // throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfWorkboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "workbox_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "owner");
          final int _cursorIndexOfRemoved = CursorUtil.getColumnIndexOrThrow(_cursor, "removed");
          final int _cursorIndexOfHasParticipated = CursorUtil.getColumnIndexOrThrow(_cursor, "has_participated");
          final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_url");
          final int _cursorIndexOfAvatarTime = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_time");
          final int _cursorIndexOfAvatarIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_is_default");
          final int _cursorIndexOfLastReadMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_message");
          final List<WorkboxParticipantDbEntity> _result = new ArrayList<WorkboxParticipantDbEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WorkboxParticipantDbEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpWorkboxId;
            _tmpWorkboxId = _cursor.getInt(_cursorIndexOfWorkboxId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final boolean _tmpOwner;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfOwner);
            // Any non-zero stored value reads back as true, not only 1.
            _tmpOwner = _tmp != 0;
            final boolean _tmpRemoved;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRemoved);
            _tmpRemoved = _tmp_1 != 0;
            final boolean _tmpHasParticipated;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasParticipated);
            _tmpHasParticipated = _tmp_2 != 0;
            final String _tmpAvatarUrl;
            if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
              _tmpAvatarUrl = null;
            } else {
              _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
            }
            final Long _tmpAvatarTime;
            if (_cursor.isNull(_cursorIndexOfAvatarTime)) {
              _tmpAvatarTime = null;
            } else {
              _tmpAvatarTime = _cursor.getLong(_cursorIndexOfAvatarTime);
            }
            final Date _tmpAvatarTime_1;
            // A NULL avatar_time reaches the converter as a null Long.
            _tmpAvatarTime_1 = __converters.fromTimestamp(_tmpAvatarTime);
            final Boolean _tmpAvatarIsDefault;
            final Integer _tmp_3;
            // A NULL column yields a null Boolean, which keeps the three states written by bind.
            if (_cursor.isNull(_cursorIndexOfAvatarIsDefault)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfAvatarIsDefault);
            }
            if (_tmp_3 == null) {
              _tmpAvatarIsDefault = null;
            } else {
              _tmpAvatarIsDefault = _tmp_3 != 0;
            }
            final Integer _tmpLastReadMessage;
            if (_cursor.isNull(_cursorIndexOfLastReadMessage)) {
              _tmpLastReadMessage = null;
            } else {
              _tmpLastReadMessage = _cursor.getInt(_cursorIndexOfLastReadMessage);
            }
            _item = new WorkboxParticipantDbEntity(_tmpId,_tmpWorkboxId,_tmpName,_tmpOwner,_tmpRemoved,_tmpHasParticipated,_tmpAvatarUrl,_tmpAvatarTime_1,_tmpAvatarIsDefault,_tmpLastReadMessage);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even when a row fails to map, so a failed emission does not leave
          // the cursor open.
          _cursor.close();
        }
      }

      // The statement is released only when this Callable is garbage-collected, because the Flow
      // may run it again on any later table change.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void deleteWorkboxesParticipants(final List<Integer> workboxIds) {
    __db.assertNotSuspendingTransaction();
    // The IN list is built on each call because its placeholder count depends on the list size;
    // for example [3, 7] gives IN (?,?).
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM participants WHERE workbox_id IN (");
    final int _inputSize = workboxIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh each time and not cached, since its text varies with the number of ids.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : workboxIds) {
      // A null id binds NULL, which equals no workbox_id under IN, so it deletes nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // All listed workboxes are cleared in one statement, so either every matching row is deleted
      // or, on failure, none are.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list because this DAO creates its own Converters instance, so the database
    // has no converter to provide to it.
    return Collections.emptyList();
  }
}
