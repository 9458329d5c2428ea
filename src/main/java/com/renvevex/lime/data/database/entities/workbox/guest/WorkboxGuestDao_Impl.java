/*
 * Reads and writes workbox guest rows in the guests table. Writes go through three paths: a list
 * upsert, a reusable shared UPDATE for the last-read message, and a DELETE whose IN list is built
 * per call. Each write runs in its own transaction after Room's suspending-transaction check.
 * Reads come back as a Flow that reruns the SELECT whenever Room reports that the guests table
 * changed, mapping each cursor row to a WorkboxGuestDbEntity. The Converters instance turns
 * avatar_time between Date and a Long timestamp in both directions, and booleans are stored as 1
 * or 0.
 */
package com.renvevex.lime.data.database.entities.workbox.guest;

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
public final class WorkboxGuestDao_Impl implements WorkboxGuestDao {
  private final RoomDatabase __db;

  // This is one compiled UPDATE kept for reuse. Callers must acquire it, bind all three values and
  // release it, because Room hands the same statement out again once it is free.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLastReadMessageId;

  private final EntityUpsertionAdapter<WorkboxGuestDbEntity> __upsertionAdapterOfWorkboxGuestDbEntity;

  // Shared by the write adapters and the read mapping: dateToTimestamp on writes, fromTimestamp on
  // reads.
  private final Converters __converters = new Converters();

  public WorkboxGuestDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfUpdateLastReadMessageId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // This targets the guests table. The row is picked by workbox_id and id.
        final String _query = "\n"
                + "        UPDATE guests SET\n"
                + "            last_read_message = ?\n"
                + "            WHERE workbox_id = ? \n"
                + "                      AND id = ?\n"
                + "    ";
        return _query;
      }
    };
    this.__upsertionAdapterOfWorkboxGuestDbEntity = new EntityUpsertionAdapter<WorkboxGuestDbEntity>(new EntityInsertionAdapter<WorkboxGuestDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The id is part of the insert, so a new row keeps the id supplied by the entity.
        return "INSERT INTO `guests` (`id`,`uuid`,`workbox_id`,`name`,`joined`,`unread_count`,`avatar_url`,`avatar_time`,`avatar_is_default`,`last_read_message`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkboxGuestDbEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUuid());
        }
        statement.bindLong(3, entity.getWorkboxId());
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        // joined is a plain boolean stored as 1 for true and 0 for false; the read side treats any
        // nonzero value as true.
        final int _tmp = entity.getJoined() ? 1 : 0;
        statement.bindLong(5, _tmp);
        statement.bindLong(6, entity.getUnreadCount());
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getAvatarUrl());
        }
        final Long _tmp_1 = __converters.dateToTimestamp(entity.getAvatarTime());
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_1);
        }
        // avatarIsDefault is a nullable Boolean with three stored states, NULL, 1 or 0, so an
        // unset value survives the round trip.
        final Integer _tmp_2 = entity.getAvatarIsDefault() == null ? null : (entity.getAvatarIsDefault() ? 1 : 0);
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_2);
        }
        if (entity.getLastReadMessage() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getLastReadMessage());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<WorkboxGuestDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The conflict fallback matches the row by uuid and workbox_id, not by id, and its SET
        // writes id too. An upsert can therefore change the id of the guest that has that uuid in
        // that workbox.
        return "UPDATE `guests` SET `id` = ?,`uuid` = ?,`workbox_id` = ?,`name` = ?,`joined` = ?,`unread_count` = ?,`avatar_url` = ?,`avatar_time` = ?,`avatar_is_default` = ?,`last_read_message` = ? WHERE `uuid` = ? AND `workbox_id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkboxGuestDbEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUuid());
        }
        statement.bindLong(3, entity.getWorkboxId());
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        final int _tmp = entity.getJoined() ? 1 : 0;
        statement.bindLong(5, _tmp);
        statement.bindLong(6, entity.getUnreadCount());
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getAvatarUrl());
        }
        final Long _tmp_1 = __converters.dateToTimestamp(entity.getAvatarTime());
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_1);
        }
        final Integer _tmp_2 = entity.getAvatarIsDefault() == null ? null : (entity.getAvatarIsDefault() ? 1 : 0);
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_2);
        }
        if (entity.getLastReadMessage() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getLastReadMessage());
        }
        // Positions 11 and 12 resend uuid and workbox id for the WHERE. A null uuid yields uuid =
        // NULL, which matches no row.
        if (entity.getUuid() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getUuid());
        }
        statement.bindLong(12, entity.getWorkboxId());
      }
    });
  }

  // Sets last_read_message for one guest. When no row has that workbox id and guest id, the
  // statement changes nothing and raises no error.
  @Override
  public void updateLastReadMessageId(final int workboxId, final int guestId,
      final int lastReadMessageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastReadMessageId.acquire();
    int _argIndex = 1;
    // Bind positions follow the SQL placeholders, not the parameter order. For example, workboxId
    // 4, guestId 9 and lastReadMessageId 120 bind 120, 4 and 9 at positions 1 to 3.
    _stmt.bindLong(_argIndex, lastReadMessageId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, workboxId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, guestId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release happens after the transaction ends, and also on failure, so the shared
      // statement is always freed for the next caller.
      __preparedStmtOfUpdateLastReadMessageId.release(_stmt);
    }
  }

  @Override
  public void insertAll(final List<WorkboxGuestDbEntity> guests) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each guest is inserted or, on conflict, updated. One transaction covers the list, so a
      // failure partway through leaves none written.
      __upsertionAdapterOfWorkboxGuestDbEntity.upsert(guests);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Nothing runs when this returns. The query executes on collection and again each time the
  // guests table is invalidated, including changes to other workboxes' rows, because tracking is
  // per table.
  @Override
  public Flow<List<WorkboxGuestDbEntity>> getWorkboxGuests(final int workboxId) {
    final String _sql = "SELECT * FROM guests WHERE workbox_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, workboxId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"guests"}, new Callable<List<WorkboxGuestDbEntity>>() {
      @Override
      @NonNull
      public List<WorkboxGuestDbEntity> call() throws Exception {
        // Every rerun uses the same bound statement, so workboxId stays fixed for the Flow's
        // lifetime.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name, so the column order of SELECT * does not matter; a
          // missing column throws here before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfWorkboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "workbox_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfJoined = CursorUtil.getColumnIndexOrThrow(_cursor, "joined");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
          final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_url");
          final int _cursorIndexOfAvatarTime = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_time");
          final int _cursorIndexOfAvatarIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_is_default");
          final int _cursorIndexOfLastReadMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_message");
          // Sizing from the row count avoids regrowing the list, and an empty result yields an
          // empty list rather than null.
          final List<WorkboxGuestDbEntity> _result = new ArrayList<WorkboxGuestDbEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpUuid;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _tmpUuid = null;
            } else {
              _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            }
            final int _tmpWorkboxId;
            _tmpWorkboxId = _cursor.getInt(_cursorIndexOfWorkboxId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final boolean _tmpJoined;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfJoined);
            _tmpJoined = _tmp != 0;
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final String _tmpAvatarUrl;
            if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
              _tmpAvatarUrl = null;
            } else {
              _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
            }
            final Date _tmpAvatarTime;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfAvatarTime)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfAvatarTime);
            }
            // A NULL avatar_time is passed to fromTimestamp as null.
            _tmpAvatarTime = __converters.fromTimestamp(_tmp_1);
            final Boolean _tmpAvatarIsDefault;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAvatarIsDefault)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfAvatarIsDefault);
            }
            // NULL stays null, 0 maps to false and any other number to true, which mirrors the 1/0
            // written on insert.
            _tmpAvatarIsDefault = _tmp_2 == null ? null : _tmp_2 != 0;
            final Integer _tmpLastReadMessage;
            if (_cursor.isNull(_cursorIndexOfLastReadMessage)) {
              _tmpLastReadMessage = null;
            } else {
              _tmpLastReadMessage = _cursor.getInt(_cursorIndexOfLastReadMessage);
            }
            _result.add(new WorkboxGuestDbEntity(_tmpId,_tmpUuid,_tmpWorkboxId,_tmpName,_tmpJoined,_tmpUnreadCount,_tmpAvatarUrl,_tmpAvatarTime,_tmpAvatarIsDefault,_tmpLastReadMessage));
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when a column read or the converter throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object is released only when this callable is garbage-collected. The Flow may
        // invoke call() many times, and each run needs the bound statement.
        _statement.release();
      }
    });
  }

  // Removes every guest belonging to any of the listed workboxes in one statement.
  @Override
  public void deleteWorkboxesGuests(final List<Integer> workboxIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM guests WHERE workbox_id IN (");
    final int _inputSize = workboxIds.size();
    // This adds one placeholder per id, so the SQL text depends on the list size. For example, [3,
    // 7] gives DELETE FROM guests WHERE workbox_id IN (?,?) with 3 and 7 bound at 1 and 2. That is
    // why the statement is compiled per call instead of being shared.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : workboxIds) {
      // A null id is bound as NULL, which matches no row in an IN comparison.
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

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
