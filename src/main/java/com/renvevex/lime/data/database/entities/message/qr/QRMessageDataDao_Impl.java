/*
 * Writes QR message rows into qr_message_data, either one entity or a list, always as an upsert
 * inside one database transaction per call. The constructor pairs an INSERT adapter with an UPDATE
 * adapter keyed on message_workbox_id and message_uuid. Room's upsertion adapter runs the INSERT
 * first. If the insert hits a unique-constraint conflict, it runs the UPDATE for that entity
 * instead. Both public methods share that one adapter and the database handle.
 */
package com.renvevex.lime.data.database.entities.message.qr;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class QRMessageDataDao_Impl implements QRMessageDataDao {
  private final RoomDatabase __db;

  private final EntityUpsertionAdapter<QRMessageDataDbEntity> __upsertionAdapterOfQRMessageDataDbEntity;

  public QRMessageDataDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertionAdapterOfQRMessageDataDbEntity = new EntityUpsertionAdapter<QRMessageDataDbEntity>(new EntityInsertionAdapter<QRMessageDataDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The placeholder order here fixes the bind indexes below: 1 is the workbox id, 2 the uuid
        // and 3 the title.
        return "INSERT INTO `qr_message_data` (`message_workbox_id`,`message_uuid`,`title`) VALUES (?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final QRMessageDataDbEntity entity) {
        statement.bindLong(1, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageUuid());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTitle());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<QRMessageDataDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // This runs only as the upsert's conflict fallback. The row is found by workbox id and
        // uuid, which is why those two values are bound again at 4 and 5.
        return "UPDATE `qr_message_data` SET `message_workbox_id` = ?,`message_uuid` = ?,`title` = ? WHERE `message_workbox_id` = ? AND `message_uuid` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final QRMessageDataDbEntity entity) {
        statement.bindLong(1, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMessageUuid());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTitle());
        }
        statement.bindLong(4, entity.getMessageWorkboxId());
        if (entity.getMessageUuid() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getMessageUuid());
        }
      }
    });
  }

  // Upserts rather than plain-inserting: an entity that clashes on a unique key overwrites the
  // stored title instead of raising an error.
  @Override
  public void insert(final QRMessageDataDbEntity mediaData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __upsertionAdapterOfQRMessageDataDbEntity.upsert(mediaData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<QRMessageDataDbEntity> mediaDataItems) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list shares one transaction, so if any row throws, endTransaction rolls back
      // every row written by this call.
      __upsertionAdapterOfQRMessageDataDbEntity.upsert(mediaDataItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Reports the type converter classes this DAO needs. There are none, since it binds only longs
  // and strings.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
