/*
 * Stores the extra data of guest-added system messages, an action string and an invite type, in
 * guest_added_message_data. Each public call upserts inside its own transaction through one
 * adapter. That adapter first tries an INSERT and, on a unique-constraint conflict, updates the
 * row matched by message_workbox_id and message_uuid. Both text columns may be NULL, while the
 * workbox id is always bound as a number.
 */
package com.renvevex.lime.data.database.entities.message.system.guestAdded;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GuestAddedMessageDataDao_Impl implements GuestAddedMessageDataDao {
  private final RoomDatabase __db;

  private final EntityUpsertionAdapter<GuestAddedMessageDataDbEntity> __upsertionAdapterOfGuestAddedMessageDataDbEntity;

  public GuestAddedMessageDataDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertionAdapterOfGuestAddedMessageDataDbEntity = new EntityUpsertionAdapter<GuestAddedMessageDataDbEntity>(new EntityInsertionAdapter<GuestAddedMessageDataDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The bind indexes follow this column list: 1 is the workbox id, 2 the uuid, 3 the action
        // and 4 the invite type.
        return "INSERT INTO `guest_added_message_data` (`message_workbox_id`,`message_uuid`,`action`,`invite_type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GuestAddedMessageDataDbEntity entity) {
        statement.bindLong(1, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageUuid());
        }
        if (entity.getAction() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAction());
        }
        if (entity.getInviteType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getInviteType());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<GuestAddedMessageDataDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The key columns are set to the entity's own values, the same ones used in the WHERE, so
        // the fallback update rewrites action and invite_type without moving the row to another
        // key.
        return "UPDATE `guest_added_message_data` SET `message_workbox_id` = ?,`message_uuid` = ?,`action` = ?,`invite_type` = ? WHERE `message_workbox_id` = ? AND `message_uuid` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GuestAddedMessageDataDbEntity entity) {
        statement.bindLong(1, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageUuid());
        }
        if (entity.getAction() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAction());
        }
        if (entity.getInviteType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getInviteType());
        }
        // Positions 5 and 6 repeat the key for the WHERE clause; any column added to the SET list
        // shifts these indexes.
        statement.bindLong(5, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getMessageUuid());
        }
      }
    });
  }

  // Runs the upsert and commits only if it returns. An exception skips setTransactionSuccessful,
  // so endTransaction rolls the write back.
  @Override
  public void insert(final GuestAddedMessageDataDbEntity data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __upsertionAdapterOfGuestAddedMessageDataDbEntity.upsert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<GuestAddedMessageDataDbEntity> dataItems) {
    // This is Room's check that the blocking call is not made from a suspending transaction's
    // context; it throws instead of running the write.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All items share one transaction, so either every row is written or, on failure, none are.
      __upsertionAdapterOfGuestAddedMessageDataDbEntity.upsert(dataItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
