/*
 * Persists ProcedureStateMessageDataDbEntity rows in the procedure_state_message_data table with
 * an insert-then-update adapter. It binds ten columns by position, uses INSERT OR IGNORE for new
 * rows, and an UPDATE keyed by message_workbox_id and message_uuid for existing ones. The adapter
 * is created once in the constructor and only used inside the transactions that insert and
 * insertAll open on the shared database.
 */
package com.renvevex.lime.data.database.entities.message.procedure;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProcedureStateMessageDataDao_Impl implements ProcedureStateMessageDataDao {
  // Shared by the two inner adapters and by the transaction calls in insert and insertAll.
  private final RoomDatabase db;

  // Holds the insert adapter first and the update adapter second; every write in this class goes
  // through it.
  private final EntityUpsertionAdapter<ProcedureStateMessageDataDbEntity> __upsertionAdapterOfProcedureStateMessageDataDbEntity;

  public ProcedureStateMessageDataDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    // The upsert runs the insert and falls back to the update only on a uniqueness conflict
    // reported by the insert.
    this.__upsertionAdapterOfProcedureStateMessageDataDbEntity = new EntityUpsertionAdapter<ProcedureStateMessageDataDbEntity>(new EntityInsertionAdapter<ProcedureStateMessageDataDbEntity>(db) {
      @Override
      @NonNull
      public String createQuery() {
        // A key collision makes SQLite drop the row silently. The ten columns in this order set
        // the bind indexes, from message_workbox_id at 1 to assignee_name at 10.
        return "INSERT OR IGNORE INTO `procedure_state_message_data` (`message_workbox_id`,`message_uuid`,`procedure_name`,`procedure_state`,`comment`,`procedure_id`,`procedure_uuid`,`knowledge_procedure_id`,`assignee_id`,`assignee_name`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          final ProcedureStateMessageDataDbEntity entity) {
        // Numeric fields use bindLong with no null test, while strings are checked first because
        // bindString rejects null.
        statement.bindLong(1, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageUuid());
        }
        if (entity.getProcedureName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getProcedureName());
        }
        if (entity.getProcedureState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getProcedureState());
        }
        if (entity.getComment() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getComment());
        }
        // procedure_id at 6 sits between two string columns, so the index order follows the column
        // list, not the value types.
        statement.bindLong(6, entity.getProcedureId());
        if (entity.getProcedureUuid() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getProcedureUuid());
        }
        // knowledge_procedure_id and assignee_id take indexes 8 and 9 in both the insert and the
        // update.
        statement.bindLong(8, entity.getKnowledgeProcedureId());
        statement.bindLong(9, entity.getAssigneeId());
        if (entity.getAssigneeName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAssigneeName());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<ProcedureStateMessageDataDbEntity>(db) {
      @Override
      @NonNull
      public String createQuery() {
        // Indexes 1 to 10 fill the SET list in insert order, and 11 and 12 fill the WHERE key.
        return "UPDATE `procedure_state_message_data` SET `message_workbox_id` = ?,`message_uuid` = ?,`procedure_name` = ?,`procedure_state` = ?,`comment` = ?,`procedure_id` = ?,`procedure_uuid` = ?,`knowledge_procedure_id` = ?,`assignee_id` = ?,`assignee_name` = ? WHERE `message_workbox_id` = ? AND `message_uuid` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          final ProcedureStateMessageDataDbEntity entity) {
        // Must stay identical to the insertion bind for indexes 1 to 10, or one statement would
        // write columns the other does not.
        statement.bindLong(1, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageUuid());
        }
        if (entity.getProcedureName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getProcedureName());
        }
        if (entity.getProcedureState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getProcedureState());
        }
        if (entity.getComment() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getComment());
        }
        statement.bindLong(6, entity.getProcedureId());
        if (entity.getProcedureUuid() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getProcedureUuid());
        }
        statement.bindLong(8, entity.getKnowledgeProcedureId());
        statement.bindLong(9, entity.getAssigneeId());
        if (entity.getAssigneeName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAssigneeName());
        }
        // The key is read back from the entity itself, so a null message_uuid compares as NULL in
        // the WHERE clause and matches no row.
        statement.bindLong(11, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getMessageUuid());
        }
      }
    });
  }

  @Override
  public void insert(final ProcedureStateMessageDataDbEntity mediaData) {
    // Rejects the call during an active suspending transaction before the blocking begin below.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    // A row whose key already exists is skipped; a failed insert rolls back.
    try {
      __upsertionAdapterOfProcedureStateMessageDataDbEntity.upsert(mediaData);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<ProcedureStateMessageDataDbEntity> mediaDataItems) {
    // Same guard as in insert, checked once for the whole list.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // All elements share one transaction, so one failure rolls back the batch. An empty list
      // commits nothing. Duplicate keys keep the first element's values.
      __upsertionAdapterOfProcedureStateMessageDataDbEntity.upsert(mediaDataItems);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No column needs a type converter, since all ten are bound as longs or strings.
    return Collections.emptyList();
  }
}
