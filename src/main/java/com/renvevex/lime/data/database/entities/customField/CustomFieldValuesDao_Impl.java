/*
 * Reads, writes and deletes rows of the custom_field_values table through one RoomDatabase. Each
 * write commits in its own transaction. Inserts use an insertion adapter built once in the
 * constructor, while deletes compile a statement on each call because the number of placeholders
 * follows the list size. getCustomFieldValues returns a Flow that runs its query again whenever
 * custom_field_values changes, mapping each row to a CustomFieldValueDbEntity with id, parent_id,
 * type, parent_type and value.
 */
package com.renvevex.lime.data.database.entities.customField;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CustomFieldValuesDao_Impl implements CustomFieldValuesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CustomFieldValueDbEntity> __insertionAdapterOfCustomFieldValueDbEntity;

  public CustomFieldValuesDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter compiles the INSERT once and binds each entity's five fields in the column order
    // of the statement. Because of OR REPLACE, an entity that conflicts with a stored row replaces
    // that row instead of failing.
    this.__insertionAdapterOfCustomFieldValueDbEntity = new EntityInsertionAdapter<CustomFieldValueDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT OR REPLACE INTO `custom_field_values` (`id`,`parent_id`,`type`,`parent_type`,`value`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CustomFieldValueDbEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getParentId());
        // type, parent_type and value are bound with bindString, which does not accept null, so
        // entities written here need all three set.
        statement.bindString(3, entity.getType());
        statement.bindString(4, entity.getParentType());
        statement.bindString(5, entity.getValue());
      }
    };
  }

  @Override
  public void insertAll(final List<CustomFieldValueDbEntity> participants) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities go in one transaction. If any row throws, setTransactionSuccessful is
      // skipped, endTransaction rolls back, and none of the rows are kept.
      __insertionAdapterOfCustomFieldValueDbEntity.insert(participants);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flow<List<CustomFieldValueDbEntity>> getCustomFieldValues(final int parentId) {
    final String _sql = "SELECT * FROM custom_field_values WHERE parent_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    // The false argument runs each query outside a transaction. custom_field_values is the only
    // table whose changes make the Callable run again.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"custom_field_values"}, new Callable<List<CustomFieldValueDbEntity>>() {
      @Override
      @NonNull
      public List<CustomFieldValueDbEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfParentType = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_type");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          // The list is sized to the row count. When no row has this parent_id, the loop does not
          // run and the Flow emits an empty list, not null.
          final List<CustomFieldValueDbEntity> _result = new ArrayList<CustomFieldValueDbEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new CustomFieldValueDbEntity(_cursor.getInt(_cursorIndexOfId),
                _cursor.getInt(_cursorIndexOfParentId), _cursor.getString(_cursorIndexOfType),
                _cursor.getString(_cursorIndexOfParentType), _cursor.getString(_cursorIndexOfValue)));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound query is released only when the Callable is finalized, because the Flow reuses
        // the same statement on every re-run.
        _statement.release();
      }
    });
  }

  @Override
  public void deleteParentsCustomFieldValues(final List<Integer> parentIds) {
    __db.assertNotSuspendingTransaction();
    // For parentIds [3, 8] the SQL becomes "DELETE ... WHERE parent_id IN (?,?)", with 3 bound at
    // index 1 and 8 at index 2.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM custom_field_values WHERE parent_id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, parentIds.size());
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Integer _item : parentIds) {
      if (_item == null) {
        // A null id is bound as NULL, which matches no parent_id under IN.
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      // The delete runs in its own transaction. If it throws, endTransaction in the finally block
      // rolls it back.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns an empty list: no type converter classes are listed for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
