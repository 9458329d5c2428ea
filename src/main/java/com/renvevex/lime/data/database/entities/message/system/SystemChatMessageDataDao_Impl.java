/*
 * Persists system chat message details (a subject participant, an action time, a duration and the
 * participant who acted) into system_chat_message_data as upserts, each call in its own
 * transaction. An insertion adapter and an update adapter keyed on message_workbox_id plus
 * message_uuid are combined into one upsertion adapter. That adapter tries the INSERT and, when
 * Room sees a unique-constraint conflict, reruns the entity as an UPDATE. insert and insertAll
 * differ only in passing one entity or a list to that adapter.
 */
package com.renvevex.lime.data.database.entities.message.system;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SystemChatMessageDataDao_Impl implements SystemChatMessageDataDao {
  private final RoomDatabase __db;

  private final EntityUpsertionAdapter<SystemChatMessageDataDbEntity> __upsertionAdapterOfSystemChatMessageDataDbEntity;

  public SystemChatMessageDataDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertionAdapterOfSystemChatMessageDataDbEntity = new EntityUpsertionAdapter<SystemChatMessageDataDbEntity>(new EntityInsertionAdapter<SystemChatMessageDataDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The column order sets the bind indexes. getParticipantId goes to subject_participant_id
        // and getParticipantName to subject_participant_name, while the by_participant_* columns
        // take the getByParticipant* values.
        return "INSERT INTO `system_chat_message_data` (`message_workbox_id`,`message_uuid`,`subject_participant_id`,`subject_participant_name`,`action_time`,`duration`,`by_participant_id`,`by_participant_name`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SystemChatMessageDataDbEntity entity) {
        statement.bindLong(1, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageUuid());
        }
        // participantId, actionTime and duration are bound without a null check, so these three
        // columns always receive a number. Only the uuid, both names and byParticipantId can be
        // stored as NULL.
        statement.bindLong(3, entity.getParticipantId());
        if (entity.getParticipantName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getParticipantName());
        }
        statement.bindLong(5, entity.getActionTime());
        statement.bindLong(6, entity.getDuration());
        // byParticipantId is null-checked, so an entity without one stores NULL in
        // by_participant_id rather than a number.
        if (entity.getByParticipantId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getByParticipantId());
        }
        if (entity.getByParticipantName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getByParticipantName());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<SystemChatMessageDataDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The same eight columns follow in the same order as the insert, then the key pair again
        // for the WHERE. The bind method must keep all ten positions aligned with this text.
        return "UPDATE `system_chat_message_data` SET `message_workbox_id` = ?,`message_uuid` = ?,`subject_participant_id` = ?,`subject_participant_name` = ?,`action_time` = ?,`duration` = ?,`by_participant_id` = ?,`by_participant_name` = ? WHERE `message_workbox_id` = ? AND `message_uuid` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SystemChatMessageDataDbEntity entity) {
        statement.bindLong(1, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageUuid());
        }
        statement.bindLong(3, entity.getParticipantId());
        if (entity.getParticipantName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getParticipantName());
        }
        statement.bindLong(5, entity.getActionTime());
        statement.bindLong(6, entity.getDuration());
        if (entity.getByParticipantId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getByParticipantId());
        }
        if (entity.getByParticipantName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getByParticipantName());
        }
        statement.bindLong(9, entity.getMessageWorkboxId());
        // With a null uuid the WHERE compares message_uuid = NULL, which SQL never treats as true,
        // so the fallback update changes no row.
        if (entity.getMessageUuid() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getMessageUuid());
        }
      }
    });
  }

  // A clash on a unique key becomes an update of the existing row instead of an exception, and the
  // change is committed only if the upsert returns normally.
  @Override
  public void insert(final SystemChatMessageDataDbEntity systemData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __upsertionAdapterOfSystemChatMessageDataDbEntity.upsert(systemData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<SystemChatMessageDataDbEntity> systemDataItems) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction spans the whole list; if any row throws, nothing from this call is
      // committed.
      __upsertionAdapterOfSystemChatMessageDataDbEntity.upsert(systemDataItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
