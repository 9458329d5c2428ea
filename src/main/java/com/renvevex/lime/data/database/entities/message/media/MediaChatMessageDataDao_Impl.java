/*
 * Stores rows of media_chat_message_data and changes single columns of them, matching each update
 * by message_uuid. A row holds a remote url, a placeholder url, optional description and local
 * URIs, and two copied flags. Inserts go through an adapter built once, which skips conflicting
 * rows. The four public update methods all pass their own prepared statement to the private update
 * helper, which binds, executes in a transaction and then releases that statement. Every write
 * commits in its own transaction.
 */
package com.renvevex.lime.data.database.entities.message.media;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MediaChatMessageDataDao_Impl implements MediaChatMessageDataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MediaChatMessageDataDbEntity> __insertionAdapterOfMediaChatMessageDataDbEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMediaMessageUrl;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMediaMessagePlaceholderUrl;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUrlCopied;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePlaceholderUrlCopied;

  public MediaChatMessageDataDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Because of INSERT OR IGNORE, an entity that conflicts with a stored row on a key or unique
    // constraint is dropped without error. The stored row keeps its urls and flags, so changing an
    // existing row must go through the update methods.
    this.__insertionAdapterOfMediaChatMessageDataDbEntity = new EntityInsertionAdapter<MediaChatMessageDataDbEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT OR IGNORE INTO `media_chat_message_data` (`message_workbox_id`,`message_uuid`,`url`,`description`,`filename`,`mime_type`,`placeholder_url`,`local_uri`,`local_placeholderuri`,`is_url_copied`,`is_placeholder_url_copied`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MediaChatMessageDataDbEntity entity) {
        statement.bindLong(1, entity.getMessageWorkboxId());
        statement.bindString(2, entity.getMessageUuid());
        statement.bindString(3, entity.getUrl());
        // description, placeholder_url, local_uri and local_placeholderuri may be null and go
        // through bindNullable. message_uuid, url, filename and mime_type use bindString directly,
        // which does not accept null.
        bindNullable(statement, 4, entity.getDescription());
        statement.bindString(5, entity.getFilename());
        statement.bindString(6, entity.getMimeType());
        bindNullable(statement, 7, entity.getPlaceholderUrl());
        bindNullable(statement, 8, entity.getLocalUri());
        bindNullable(statement, 9, entity.getLocalPlaceholderUri());
        // The two booleans are stored as integers, true as 1 and false as 0, at positions 10 and
        // 11.
        final int _tmp = entity.isUrlCopied() ? 1 : 0;
        statement.bindLong(10, _tmp);
        final int _tmp_1 = entity.isPlaceholderUrlCopied() ? 1 : 0;
        statement.bindLong(11, _tmp_1);
      }
    };
    // Each SharedSQLiteStatement compiles its UPDATE once and hands it out through acquire. It
    // must go back through release before it can be reused instead of being compiled again.
    this.__preparedStmtOfUpdateMediaMessageUrl = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE media_chat_message_data SET url = ? WHERE message_uuid = ?";
      }
    };
    this.__preparedStmtOfUpdateMediaMessagePlaceholderUrl = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE media_chat_message_data SET placeholder_url = ? WHERE message_uuid = ?";
      }
    };
    this.__preparedStmtOfUpdateUrlCopied = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE media_chat_message_data SET is_url_copied = ? WHERE message_uuid = ?";
      }
    };
    this.__preparedStmtOfUpdatePlaceholderUrlCopied = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE media_chat_message_data SET is_placeholder_url_copied = ? WHERE message_uuid = ?";
      }
    };
  }

  // Binds NULL for a null value and the string otherwise, since bindString itself does not accept
  // null.
  private static void bindNullable(final SupportSQLiteStatement statement, final int index,
      final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  @Override
  public void insert(final MediaChatMessageDataDbEntity mediaData) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in the
      // finally block rolls the insert back.
      __insertionAdapterOfMediaChatMessageDataDbEntity.insert(mediaData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<MediaChatMessageDataDbEntity> mediaDataItems) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so an exception on one item rolls back the items
      // before it. Items that merely conflict are skipped and do not fail the call.
      __insertionAdapterOfMediaChatMessageDataDbEntity.insert(mediaDataItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMediaMessageUrl(final String messageUuid, final String url) {
    // The 0 is ignored here because update binds the non-null url at position 1 instead of the
    // flag.
    update(__preparedStmtOfUpdateMediaMessageUrl, messageUuid, url, 0);
  }

  @Override
  public void updateMediaMessagePlaceholderUrl(final String messageUuid, final String url) {
    update(__preparedStmtOfUpdateMediaMessagePlaceholderUrl, messageUuid, url, 0);
  }

  @Override
  public void updateUrlCopied(final String messageUuid, final boolean isCopied) {
    // Passing null as the url makes update bind the flag at position 1, as 1 for true and 0 for
    // false, for example is_url_copied = 1 for isCopied true.
    update(__preparedStmtOfUpdateUrlCopied, messageUuid, null, isCopied ? 1 : 0);
  }

  @Override
  public void updatePlaceholderUrlCopied(final String messageUuid, final boolean isCopied) {
    update(__preparedStmtOfUpdatePlaceholderUrlCopied, messageUuid, null, isCopied ? 1 : 0);
  }

  // Binds the new value first (a url, or the 0/1 flag when url is null) and the uuid second, in
  // the order of the placeholders in the SQL.
  private void update(final SharedSQLiteStatement prepared, final String messageUuid,
      final String url, final int flag) {
    __db.assertNotSuspendingTransaction();
    // acquire hands back the shared compiled statement. The finally block returns it through
    // release after endTransaction, whether or not the UPDATE succeeds.
    final SupportSQLiteStatement _stmt = prepared.acquire();
    if (url != null) {
      _stmt.bindString(1, url);
    } else {
      _stmt.bindLong(1, flag);
    }
    _stmt.bindString(2, messageUuid);
    __db.beginTransaction();
    try {
      // A uuid that matches no row changes nothing and raises no error; the affected-row count
      // from executeUpdateDelete is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      prepared.release(_stmt);
    }
  }

  // Returns an empty list: no type converter classes are listed for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
