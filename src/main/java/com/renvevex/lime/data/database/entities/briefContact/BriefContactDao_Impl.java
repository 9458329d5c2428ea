/*
 * Writes BriefContactDbEntity rows to the brief_contact table through Room. The insertion adapter
 * built in the constructor holds one INSERT OR REPLACE statement and binds an entity's seven
 * fields to its placeholders. insert and insertAll each run that adapter inside a single
 * transaction on the given database.
 */
package com.renvevex.lime.data.database.entities.briefContact;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renvevex.lime.data.database.Converters;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BriefContactDao_Impl implements BriefContactDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BriefContactDbEntity> __insertionAdapterOfBriefContactDbEntity;

  private final Converters __converters = new Converters();

  public BriefContactDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBriefContactDbEntity = new EntityInsertionAdapter<BriefContactDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means a row that clashes with an existing key overwrites it instead of
        // failing.
        return "INSERT OR REPLACE INTO `brief_contact` (`id`,`name`,`username`,`favorite`,`avatar_is_default`,`avatar_url`,`avatar_time`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BriefContactDbEntity entity) {
        statement.bindLong(1, entity.getContactId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getUsername());
        // SQLite has no boolean type, so favorite is stored as 1 or 0.
        final int _tmp = entity.getFavorite() ? 1 : 0;
        statement.bindLong(4, _tmp);
        // The nullable avatarIsDefault keeps three states: null binds SQL NULL, true binds 1 and
        // false binds 0.
        final Integer _tmp_1 = entity.getAvatarIsDefault() == null ? null : (entity.getAvatarIsDefault() ? 1 : 0);
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp_1);
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAvatarUrl());
        }
        // Converters turns the avatar time into a Long timestamp; a null result binds NULL.
        final Long _tmp_2 = __converters.dateToTimestamp(entity.getAvatarTime());
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_2);
        }
      }
    };
  }

  @Override
  public void insert(final BriefContactDbEntity contact) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBriefContactDbEntity.insert(contact);
      // endTransaction commits only a transaction marked successful. An exception skips this line,
      // so the insert is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<BriefContactDbEntity> contacts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list shares one transaction, so if any row fails, none are kept.
      __insertionAdapterOfBriefContactDbEntity.insert(contacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
