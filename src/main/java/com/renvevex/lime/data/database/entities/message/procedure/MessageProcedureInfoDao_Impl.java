/*
 * Writes MessageProcedureInfoDbEntity rows into the message_procedure_info table through one
 * upsertion adapter, which the constructor builds from an insert statement and an update
 * statement. Each entity is flattened into eighteen positional parameters in the same column order
 * in both statements. The update adds the message_workbox_id and message_uuid pair as its WHERE
 * key. insert and insertAll each wrap their adapter call in a transaction on the shared
 * RoomDatabase, so in this class the adapter is only driven inside begin/end pairs.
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
public final class MessageProcedureInfoDao_Impl implements MessageProcedureInfoDao {
  // Database whose transaction methods insert and insertAll call; the same instance is handed to
  // both inner adapters.
  private final RoomDatabase db;

  // Built once in the constructor and reused on every call; both public write methods go through
  // it.
  private final EntityUpsertionAdapter<MessageProcedureInfoDbEntity> __upsertionAdapterOfMessageProcedureInfoDbEntity;

  public MessageProcedureInfoDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    // The upsertion adapter tries the insert first and turns to the update only when the insert
    // raises a uniqueness conflict; both inner adapters take the same db.
    this.__upsertionAdapterOfMessageProcedureInfoDbEntity = new EntityUpsertionAdapter<MessageProcedureInfoDbEntity>(new EntityInsertionAdapter<MessageProcedureInfoDbEntity>(db) {
      @Override
      @NonNull
      public String createQuery() {
        // INSERT OR IGNORE makes SQLite skip a row that collides with an existing key instead of
        // raising an error. The column order here fixes the parameter indexes used by bind, from
        // message_workbox_id at 1 to is_forwarded at 18.
        return "INSERT OR IGNORE INTO `message_procedure_info` (`message_workbox_id`,`message_uuid`,`type`,`subtype`,`comment`,`name`,`step_caption`,`step_number`,`action_number`,`task_uuid`,`task_id`,`procedure_name`,`id`,`action_time`,`value_info`,`step_mandatory`,`knowledge_procedure_id`,`is_forwarded`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          final MessageProcedureInfoDbEntity entity) {
        // Indexes are 1-based and follow the column list; numeric getters go straight to bindLong
        // with no null check.
        statement.bindLong(1, entity.getMessageWorkboxId());
        // A null string is bound with bindNull, because bindString does not accept null; the same
        // branch repeats for indexes 2 to 7, 10, 12 and 15.
        if (entity.getMessageUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageUuid());
        }
        if (entity.getType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getType());
        }
        if (entity.getSubtype() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSubtype());
        }
        if (entity.getComment() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getComment());
        }
        if (entity.getName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getName());
        }
        if (entity.getStepCaption() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getStepCaption());
        }
        statement.bindLong(8, entity.getStepNumber());
        statement.bindLong(9, entity.getActionNumber());
        if (entity.getTaskUuid() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getTaskUuid());
        }
        statement.bindLong(11, entity.getTaskId());
        if (entity.getProcedureName() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getProcedureName());
        }
        statement.bindLong(13, entity.getId());
        statement.bindLong(14, entity.getActionTime());
        if (entity.getValueInfo() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getValueInfo());
        }
        // SQLite has no boolean type, so flags are stored as integers: true becomes 1 and false
        // becomes 0, and the same holds for is_forwarded at index 18.
        final int _tmp = entity.getStepMandatory() ? 1 : 0;
        statement.bindLong(16, _tmp);
        statement.bindLong(17, entity.getKnowledgeProcedureId());
        final int _tmp_1 = entity.getForwarded() ? 1 : 0;
        statement.bindLong(18, _tmp_1);
      }
    }, new EntityDeletionOrUpdateAdapter<MessageProcedureInfoDbEntity>(db) {
      @Override
      @NonNull
      public String createQuery() {
        // The SET list repeats the insert's eighteen columns in the same order, so indexes 1 to 18
        // bind identically, and the WHERE pair takes indexes 19 and 20.
        return "UPDATE `message_procedure_info` SET `message_workbox_id` = ?,`message_uuid` = ?,`type` = ?,`subtype` = ?,`comment` = ?,`name` = ?,`step_caption` = ?,`step_number` = ?,`action_number` = ?,`task_uuid` = ?,`task_id` = ?,`procedure_name` = ?,`id` = ?,`action_time` = ?,`value_info` = ?,`step_mandatory` = ?,`knowledge_procedure_id` = ?,`is_forwarded` = ? WHERE `message_workbox_id` = ? AND `message_uuid` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          final MessageProcedureInfoDbEntity entity) {
        // Indexes 1 to 18 mirror the insertion bind exactly, so a change to one column's binding
        // has to be made in both.
        statement.bindLong(1, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageUuid());
        }
        if (entity.getType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getType());
        }
        if (entity.getSubtype() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSubtype());
        }
        if (entity.getComment() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getComment());
        }
        if (entity.getName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getName());
        }
        if (entity.getStepCaption() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getStepCaption());
        }
        statement.bindLong(8, entity.getStepNumber());
        statement.bindLong(9, entity.getActionNumber());
        if (entity.getTaskUuid() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getTaskUuid());
        }
        statement.bindLong(11, entity.getTaskId());
        if (entity.getProcedureName() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getProcedureName());
        }
        statement.bindLong(13, entity.getId());
        statement.bindLong(14, entity.getActionTime());
        if (entity.getValueInfo() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getValueInfo());
        }
        final int _tmp = entity.getStepMandatory() ? 1 : 0;
        statement.bindLong(16, _tmp);
        statement.bindLong(17, entity.getKnowledgeProcedureId());
        final int _tmp_1 = entity.getForwarded() ? 1 : 0;
        statement.bindLong(18, _tmp_1);
        // The key values come from the same entity, so the update targets the row whose key equals
        // the entity's own. If message_uuid is null, the SQL comparison message_uuid = NULL is
        // never true and no row is updated.
        statement.bindLong(19, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getMessageUuid());
        }
      }
    });
  }

  @Override
  public void insert(final MessageProcedureInfoDbEntity mediaData) {
    // Room check that rejects the call while a suspending transaction is active on this database,
    // before the blocking transaction below is opened.
    db.assertNotSuspendingTransaction();
    // The insert attempt runs in a transaction; a row whose key already exists is skipped. If it
    // throws, setTransactionSuccessful is skipped and endTransaction rolls back.
    db.beginTransaction();
    try {
      __upsertionAdapterOfMessageProcedureInfoDbEntity.upsert(mediaData);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<MessageProcedureInfoDbEntity> mediaDataItems) {
    // Same check as in insert, run before the batch transaction starts.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The whole list is one transaction, so a failure on any element undoes the elements already
      // written. An empty list writes nothing. If two elements share message_workbox_id and
      // message_uuid, the first one is kept and the later one is ignored.
      __upsertionAdapterOfMessageProcedureInfoDbEntity.upsert(mediaDataItems);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column is bound as a plain long or string, so no type converter classes are needed and
    // the list is empty.
    return Collections.emptyList();
  }
}
