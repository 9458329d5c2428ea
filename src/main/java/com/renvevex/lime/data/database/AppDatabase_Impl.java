/*
 * Builds and manages the app's SQLite database through Room. It creates, drops, validates and
 * clears twelve app tables and hands out one lazily built DAO per table group. Room calls
 * createOpenHelper when the database is first needed. The delegate inside it creates tables on a
 * fresh file, checks the live schema against the expected one after migrating, and turns on
 * foreign keys at each open so the cascading links from workbox to messages to per-message detail
 * tables take effect. Each table name appears in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so a schema change must be made in all five
 * places. The DAO getters share the database instance and build each DAO at most once, even when
 * called from several threads.
 */
package com.renvevex.lime.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renvevex.lime.data.database.entities.briefContact.BriefContactDao;
import com.renvevex.lime.data.database.entities.briefContact.BriefContactDao_Impl;
import com.renvevex.lime.data.database.entities.customField.CustomFieldValuesDao;
import com.renvevex.lime.data.database.entities.customField.CustomFieldValuesDao_Impl;
import com.renvevex.lime.data.database.entities.message.WorkboxChatMessageDao;
import com.renvevex.lime.data.database.entities.message.WorkboxChatMessageDao_Impl;
import com.renvevex.lime.data.database.entities.message.media.MediaChatMessageDataDao;
import com.renvevex.lime.data.database.entities.message.media.MediaChatMessageDataDao_Impl;
import com.renvevex.lime.data.database.entities.message.procedure.MessageProcedureInfoDao;
import com.renvevex.lime.data.database.entities.message.procedure.MessageProcedureInfoDao_Impl;
import com.renvevex.lime.data.database.entities.message.procedure.ProcedureStateMessageDataDao;
import com.renvevex.lime.data.database.entities.message.procedure.ProcedureStateMessageDataDao_Impl;
import com.renvevex.lime.data.database.entities.message.qr.QRMessageDataDao;
import com.renvevex.lime.data.database.entities.message.qr.QRMessageDataDao_Impl;
import com.renvevex.lime.data.database.entities.message.system.SystemChatMessageDataDao;
import com.renvevex.lime.data.database.entities.message.system.SystemChatMessageDataDao_Impl;
import com.renvevex.lime.data.database.entities.message.system.guestAdded.GuestAddedMessageDataDao;
import com.renvevex.lime.data.database.entities.message.system.guestAdded.GuestAddedMessageDataDao_Impl;
import com.renvevex.lime.data.database.entities.workbox.WorkboxDao;
import com.renvevex.lime.data.database.entities.workbox.WorkboxDao_Impl;
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDao;
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDao_Impl;
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDao;
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database behind AppDatabase: the schema SQL, the expected table descriptions and the
 * DAO instances all live here, and Room reaches them through the RoomDatabase hooks overridden
 * below. Table definitions in createAllTables and onValidateSchema must stay identical. Validation
 * compares the live schema read back from SQLite against the expected descriptions, and any
 * difference in type, nullability, key position, default text, foreign key or index makes opening
 * fail.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached DAO instances, one per field below, each null until its getter first runs. They are
  // volatile so the unsynchronized fast-path read in a getter sees either null or a fully
  // constructed instance stored by another thread, never a half-built one. The double-checked
  // locking in the getters depends on this.
  private volatile WorkboxDao _workboxDao;

  private volatile BriefContactDao _briefContactDao;

  // Filled and returned by participantsDao(); the getter name differs from the field and type
  // names.
  private volatile WorkboxParticipantDao _workboxParticipantDao;

  // Filled and returned by guestsDao().
  private volatile WorkboxGuestDao _workboxGuestDao;

  private volatile WorkboxChatMessageDao _workboxChatMessageDao;

  private volatile CustomFieldValuesDao _customFieldValuesDao;

  private volatile MediaChatMessageDataDao _mediaChatMessageDataDao;

  private volatile SystemChatMessageDataDao _systemChatMessageDataDao;

  private volatile ProcedureStateMessageDataDao _procedureStateMessageDataDao;

  private volatile MessageProcedureInfoDao _messageProcedureInfoDao;

  // Filled and returned by qrMessageInfoDao().
  private volatile QRMessageDataDao _qRMessageDataDao;

  // Filled and returned by guestAddedMessageDao().
  private volatile GuestAddedMessageDataDao _guestAddedMessageDataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 29 is the schema version this code expects. When the file on disk is older, Room looks for
    // migrations from the file's version up to 29. If they do not form a path, it may fall back to
    // dropAllTables and createAllTables, depending on the builder settings.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(29) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The primary key is id alone. closed_at and title are the only nullable columns.
        // procedures_count, title and is_synced carry defaults, so rows inserted without them get
        // 0, an empty string and true. Those default texts must match what onValidateSchema
        // expects, character for character.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `workbox` (`id` INTEGER NOT NULL, `workspace_id` INTEGER NOT NULL, `last_active_at` INTEGER NOT NULL, `reported_at` INTEGER NOT NULL, `creator_id` INTEGER NOT NULL, `unread_message_count` INTEGER NOT NULL, `status` TEXT NOT NULL, `closed_at` INTEGER, `procedures_count` INTEGER NOT NULL DEFAULT 0, `title` TEXT DEFAULT '', `is_synced` INTEGER NOT NULL DEFAULT true, PRIMARY KEY(`id`))");
        // brief_contact has no foreign keys. The three avatar columns are nullable; the other
        // columns are required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `brief_contact` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `username` TEXT NOT NULL, `favorite` INTEGER NOT NULL, `avatar_is_default` INTEGER, `avatar_url` TEXT, `avatar_time` INTEGER, PRIMARY KEY(`id`))");
        // Participants are keyed by the pair (id, workbox_id), so the same participant id can
        // appear once per workbox. There is no foreign key to workbox, so deleting a workbox row
        // does not cascade into this table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `participants` (`id` INTEGER NOT NULL, `workbox_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `owner` INTEGER NOT NULL, `removed` INTEGER NOT NULL, `has_participated` INTEGER NOT NULL DEFAULT false, `avatar_url` TEXT, `avatar_time` INTEGER, `avatar_is_default` INTEGER, `last_read_message` INTEGER, PRIMARY KEY(`id`, `workbox_id`))");
        // Messages are identified by (workbox_id, uuid), not by id, which is an ordinary NOT NULL
        // column that may repeat. The foreign key cascades: deleting a workbox deletes its
        // messages, and changing a workbox id rewrites workbox_id here, which in turn cascades
        // into the detail tables that point at these messages. While foreign keys are on,
        // inserting a message whose workbox_id has no workbox row fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `workbox_messages` (`id` INTEGER NOT NULL, `content` TEXT NOT NULL, `workbox_id` INTEGER NOT NULL, `sender_id` INTEGER NOT NULL, `sender_name` TEXT NOT NULL, `type` TEXT NOT NULL, `status` TEXT NOT NULL, `sent_time` INTEGER NOT NULL, `edited_time` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL, `is_edited` INTEGER NOT NULL, `version` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `is_synced` INTEGER NOT NULL DEFAULT true, PRIMARY KEY(`workbox_id`, `uuid`), FOREIGN KEY(`workbox_id`) REFERENCES `workbox`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Index on the child column of the foreign key, so finding the messages of one workbox
        // during a cascade or a lookup need not scan the whole table. The same index is expected
        // in onValidateSchema, so the name and column must change in both places together.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_workbox_messages_workbox_id` ON `workbox_messages` (`workbox_id`)");
        // Keyed by (id, parent_id), with parent_type stored beside it. No foreign key ties
        // parent_id to another table, so these rows are never removed by a cascade.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `custom_field_values` (`id` INTEGER NOT NULL, `parent_id` INTEGER NOT NULL, `type` TEXT NOT NULL, `parent_type` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`id`, `parent_id`))");
        // The primary key is exactly the foreign-key pair, so each message has at most one media
        // row. Deleting a workbox removes its messages, and that removes their media rows too. The
        // two copied flags default to false when an insert omits them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `media_chat_message_data` (`message_workbox_id` INTEGER NOT NULL, `message_uuid` TEXT NOT NULL, `url` TEXT NOT NULL, `description` TEXT, `filename` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `placeholder_url` TEXT, `local_uri` TEXT, `local_placeholderuri` TEXT, `is_url_copied` INTEGER NOT NULL DEFAULT false, `is_placeholder_url_copied` INTEGER NOT NULL DEFAULT false, PRIMARY KEY(`message_workbox_id`, `message_uuid`), FOREIGN KEY(`message_workbox_id`, `message_uuid`) REFERENCES `workbox_messages`(`workbox_id`, `uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Same one-row-per-message layout as the media table. subject_participant_id, action_time
        // and duration are required. The by_participant columns and subject_participant_name may
        // be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `system_chat_message_data` (`message_workbox_id` INTEGER NOT NULL, `message_uuid` TEXT NOT NULL, `subject_participant_id` INTEGER NOT NULL, `subject_participant_name` TEXT, `action_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `by_participant_id` INTEGER, `by_participant_name` TEXT, PRIMARY KEY(`message_workbox_id`, `message_uuid`), FOREIGN KEY(`message_workbox_id`, `message_uuid`) REFERENCES `workbox_messages`(`workbox_id`, `uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // One row per message. assignee_id and assignee_name default to 0 and an empty string, and
        // validation checks both defaults.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `procedure_state_message_data` (`message_workbox_id` INTEGER NOT NULL, `message_uuid` TEXT NOT NULL, `procedure_name` TEXT NOT NULL, `procedure_state` TEXT NOT NULL, `comment` TEXT, `procedure_id` INTEGER NOT NULL, `procedure_uuid` TEXT NOT NULL, `knowledge_procedure_id` INTEGER NOT NULL, `assignee_id` INTEGER NOT NULL DEFAULT 0, `assignee_name` TEXT DEFAULT '', PRIMARY KEY(`message_workbox_id`, `message_uuid`), FOREIGN KEY(`message_workbox_id`, `message_uuid`) REFERENCES `workbox_messages`(`workbox_id`, `uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // One row per message, with eighteen columns. Its id column is an ordinary required value,
        // not part of the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `message_procedure_info` (`message_workbox_id` INTEGER NOT NULL, `message_uuid` TEXT NOT NULL, `type` TEXT NOT NULL, `subtype` TEXT NOT NULL, `comment` TEXT, `name` TEXT NOT NULL, `step_caption` TEXT NOT NULL, `step_number` INTEGER NOT NULL, `action_number` INTEGER NOT NULL, `task_uuid` TEXT NOT NULL, `task_id` INTEGER NOT NULL, `procedure_name` TEXT NOT NULL, `id` INTEGER NOT NULL, `action_time` INTEGER NOT NULL, `value_info` TEXT, `step_mandatory` INTEGER NOT NULL, `knowledge_procedure_id` INTEGER NOT NULL, `is_forwarded` INTEGER NOT NULL, PRIMARY KEY(`message_workbox_id`, `message_uuid`), FOREIGN KEY(`message_workbox_id`, `message_uuid`) REFERENCES `workbox_messages`(`workbox_id`, `uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // One row per message, holding only an optional title beyond the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `qr_message_data` (`message_workbox_id` INTEGER NOT NULL, `message_uuid` TEXT NOT NULL, `title` TEXT, PRIMARY KEY(`message_workbox_id`, `message_uuid`), FOREIGN KEY(`message_workbox_id`, `message_uuid`) REFERENCES `workbox_messages`(`workbox_id`, `uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Guests are keyed by (uuid, workbox_id). id is required but is not unique on its own.
        // Like participants, guests have no foreign key, so workbox deletes do not reach this
        // table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `guests` (`id` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `workbox_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `joined` INTEGER NOT NULL, `unread_count` INTEGER NOT NULL, `avatar_url` TEXT, `avatar_time` INTEGER, `avatar_is_default` INTEGER, `last_read_message` INTEGER, PRIMARY KEY(`uuid`, `workbox_id`))");
        // One row per message, linked and cascaded like the other detail tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `guest_added_message_data` (`message_workbox_id` INTEGER NOT NULL, `message_uuid` TEXT NOT NULL, `action` TEXT NOT NULL, `invite_type` TEXT NOT NULL, PRIMARY KEY(`message_workbox_id`, `message_uuid`), FOREIGN KEY(`message_workbox_id`, `message_uuid`) REFERENCES `workbox_messages`(`workbox_id`, `uuid`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Bookkeeping table that Room reads to learn which schema built this file.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash under a fixed row id; INSERT OR REPLACE on that primary key
        // keeps the table at a single row. The value equals the first hash passed to
        // RoomOpenHelper below. If the stored hash matches neither hash given there, Room refuses
        // the file on open.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b6d0522da43447d3bdcbe2a7b08821b7')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `workbox`");
        _db.execSQL("DROP TABLE IF EXISTS `brief_contact`");
        _db.execSQL("DROP TABLE IF EXISTS `participants`");
        _db.execSQL("DROP TABLE IF EXISTS `workbox_messages`");
        _db.execSQL("DROP TABLE IF EXISTS `custom_field_values`");
        _db.execSQL("DROP TABLE IF EXISTS `media_chat_message_data`");
        _db.execSQL("DROP TABLE IF EXISTS `system_chat_message_data`");
        _db.execSQL("DROP TABLE IF EXISTS `procedure_state_message_data`");
        _db.execSQL("DROP TABLE IF EXISTS `message_procedure_info`");
        _db.execSQL("DROP TABLE IF EXISTS `qr_message_data`");
        _db.execSQL("DROP TABLE IF EXISTS `guests`");
        _db.execSQL("DROP TABLE IF EXISTS `guest_added_message_data`");
        // mCallbacks may be null when the builder registered no callbacks, so each hook checks it
        // before looping. Callbacks here are told after the drops have run.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open connection in the base class before anything else, so DAO and
        // transaction code reached from the callbacks below already has a database to use.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the invalidation tracker's bookkeeping on this connection, so later writes to
        // the tracked tables can be reported to observers.
        internalInitInvalidationTracker(_db);
        // User callbacks run last, after foreign keys and change tracking are already active.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The constructor argument matches the column count, eleven for workbox, and only sets the
        // map's initial capacity. Validation compares the entries, not this number.
        final HashMap<String, TableInfo.Column> _columnsWorkbox = new HashMap<String, TableInfo.Column>(11);
        // The arguments are: name, declared type, NOT NULL flag, position in the primary key (0
        // for none, 1 for the first key column), default value text and origin. id is NOT NULL and
        // the only key column, so its position is 1.
        _columnsWorkbox.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkbox.put("workspace_id", new TableInfo.Column("workspace_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkbox.put("last_active_at", new TableInfo.Column("last_active_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkbox.put("reported_at", new TableInfo.Column("reported_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkbox.put("creator_id", new TableInfo.Column("creator_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkbox.put("unread_message_count", new TableInfo.Column("unread_message_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkbox.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // closed_at is expected to allow NULL and to have no default. A migration that made it NOT
        // NULL would fail validation.
        _columnsWorkbox.put("closed_at", new TableInfo.Column("closed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Defaults are compared as SQL text. DEFAULT 0 in the table must read back as 0, and
        // title's DEFAULT '' must read back as two single quotes.
        _columnsWorkbox.put("procedures_count", new TableInfo.Column("procedures_count", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkbox.put("title", new TableInfo.Column("title", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        // is_synced expects the default text true, the same word written in createAllTables.
        _columnsWorkbox.put("is_synced", new TableInfo.Column("is_synced", "INTEGER", true, 0, "true", TableInfo.CREATED_FROM_ENTITY));
        // Empty sets state that workbox should have no foreign keys and no declared indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkbox = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWorkbox = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWorkbox = new TableInfo("workbox", _columnsWorkbox, _foreignKeysWorkbox, _indicesWorkbox);
        // Reads the live table's columns, foreign keys and indices through the connection. If the
        // table is absent, the result has no columns and the comparison below fails.
        final TableInfo _existingWorkbox = TableInfo.read(_db, "workbox");
        // On a mismatch the method returns at once, so tables after this one are not checked until
        // this one matches.
        if (!_infoWorkbox.equals(_existingWorkbox)) {
          // The message names the table and its entity class, then prints the expected description
          // followed by the one found. This text surfaces in the error Room raises.
          return new RoomOpenHelper.ValidationResult(false, "workbox(com.renvevex.lime.data.database.entities.workbox.WorkboxDbEntity).\n"
                  + " Expected:\n" + _infoWorkbox + "\n"
                  + " Found:\n" + _existingWorkbox);
        }
        // Same check for brief_contact: seven columns, id as the only key column, and three
        // nullable avatar columns.
        final HashMap<String, TableInfo.Column> _columnsBriefContact = new HashMap<String, TableInfo.Column>(7);
        _columnsBriefContact.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBriefContact.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBriefContact.put("username", new TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBriefContact.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBriefContact.put("avatar_is_default", new TableInfo.Column("avatar_is_default", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBriefContact.put("avatar_url", new TableInfo.Column("avatar_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBriefContact.put("avatar_time", new TableInfo.Column("avatar_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBriefContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBriefContact = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBriefContact = new TableInfo("brief_contact", _columnsBriefContact, _foreignKeysBriefContact, _indicesBriefContact);
        final TableInfo _existingBriefContact = TableInfo.read(_db, "brief_contact");
        if (!_infoBriefContact.equals(_existingBriefContact)) {
          return new RoomOpenHelper.ValidationResult(false, "brief_contact(com.renvevex.lime.data.database.entities.briefContact.BriefContactDbEntity).\n"
                  + " Expected:\n" + _infoBriefContact + "\n"
                  + " Found:\n" + _existingBriefContact);
        }
        final HashMap<String, TableInfo.Column> _columnsParticipants = new HashMap<String, TableInfo.Column>(10);
        _columnsParticipants.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // workbox_id has key position 2 because the key is declared as (id, workbox_id). Swapping
        // the order in createAllTables without swapping these positions fails validation.
        _columnsParticipants.put("workbox_id", new TableInfo.Column("workbox_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParticipants.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParticipants.put("owner", new TableInfo.Column("owner", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParticipants.put("removed", new TableInfo.Column("removed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // has_participated expects the default text false, matching its DEFAULT clause.
        _columnsParticipants.put("has_participated", new TableInfo.Column("has_participated", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY));
        _columnsParticipants.put("avatar_url", new TableInfo.Column("avatar_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParticipants.put("avatar_time", new TableInfo.Column("avatar_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParticipants.put("avatar_is_default", new TableInfo.Column("avatar_is_default", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParticipants.put("last_read_message", new TableInfo.Column("last_read_message", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysParticipants = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesParticipants = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoParticipants = new TableInfo("participants", _columnsParticipants, _foreignKeysParticipants, _indicesParticipants);
        final TableInfo _existingParticipants = TableInfo.read(_db, "participants");
        if (!_infoParticipants.equals(_existingParticipants)) {
          return new RoomOpenHelper.ValidationResult(false, "participants(com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity).\n"
                  + " Expected:\n" + _infoParticipants + "\n"
                  + " Found:\n" + _existingParticipants);
        }
        final HashMap<String, TableInfo.Column> _columnsWorkboxMessages = new HashMap<String, TableInfo.Column>(14);
        // id has key position 0 here. The key is workbox_id at position 1 and uuid at position 2,
        // matching PRIMARY KEY(workbox_id, uuid).
        _columnsWorkboxMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("workbox_id", new TableInfo.Column("workbox_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("sender_id", new TableInfo.Column("sender_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("sender_name", new TableInfo.Column("sender_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("sent_time", new TableInfo.Column("sent_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("edited_time", new TableInfo.Column("edited_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("is_edited", new TableInfo.Column("is_edited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkboxMessages.put("is_synced", new TableInfo.Column("is_synced", "INTEGER", true, 0, "true", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkboxMessages = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are: referenced table, ON DELETE action, ON UPDATE action, local columns
        // and referenced columns. Both actions must read back as CASCADE, or validation fails.
        _foreignKeysWorkboxMessages.add(new TableInfo.ForeignKey("workbox", "CASCADE", "CASCADE", Arrays.asList("workbox_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesWorkboxMessages = new HashSet<TableInfo.Index>(1);
        // The arguments are: index name, unique flag (false), column list and sort orders. The
        // name must match the CREATE INDEX in createAllTables exactly.
        _indicesWorkboxMessages.add(new TableInfo.Index("index_workbox_messages_workbox_id", false, Arrays.asList("workbox_id"), Arrays.asList("ASC")));
        final TableInfo _infoWorkboxMessages = new TableInfo("workbox_messages", _columnsWorkboxMessages, _foreignKeysWorkboxMessages, _indicesWorkboxMessages);
        final TableInfo _existingWorkboxMessages = TableInfo.read(_db, "workbox_messages");
        if (!_infoWorkboxMessages.equals(_existingWorkboxMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "workbox_messages(com.renvevex.lime.data.database.entities.message.WorkboxChatMessageDbEntity).\n"
                  + " Expected:\n" + _infoWorkboxMessages + "\n"
                  + " Found:\n" + _existingWorkboxMessages);
        }
        final HashMap<String, TableInfo.Column> _columnsCustomFieldValues = new HashMap<String, TableInfo.Column>(5);
        // id and parent_id take key positions 1 and 2, matching PRIMARY KEY(id, parent_id).
        _columnsCustomFieldValues.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFieldValues.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFieldValues.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFieldValues.put("parent_type", new TableInfo.Column("parent_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCustomFieldValues.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCustomFieldValues = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCustomFieldValues = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCustomFieldValues = new TableInfo("custom_field_values", _columnsCustomFieldValues, _foreignKeysCustomFieldValues, _indicesCustomFieldValues);
        final TableInfo _existingCustomFieldValues = TableInfo.read(_db, "custom_field_values");
        if (!_infoCustomFieldValues.equals(_existingCustomFieldValues)) {
          return new RoomOpenHelper.ValidationResult(false, "custom_field_values(com.renvevex.lime.data.database.entities.customField.CustomFieldValueDbEntity).\n"
                  + " Expected:\n" + _infoCustomFieldValues + "\n"
                  + " Found:\n" + _existingCustomFieldValues);
        }
        final HashMap<String, TableInfo.Column> _columnsMediaChatMessageData = new HashMap<String, TableInfo.Column>(11);
        // message_workbox_id and message_uuid take key positions 1 and 2. They are the same pair
        // that references the parent message.
        _columnsMediaChatMessageData.put("message_workbox_id", new TableInfo.Column("message_workbox_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaChatMessageData.put("message_uuid", new TableInfo.Column("message_uuid", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaChatMessageData.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaChatMessageData.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaChatMessageData.put("filename", new TableInfo.Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaChatMessageData.put("mime_type", new TableInfo.Column("mime_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaChatMessageData.put("placeholder_url", new TableInfo.Column("placeholder_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaChatMessageData.put("local_uri", new TableInfo.Column("local_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaChatMessageData.put("local_placeholderuri", new TableInfo.Column("local_placeholderuri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both copied flags expect the default text false.
        _columnsMediaChatMessageData.put("is_url_copied", new TableInfo.Column("is_url_copied", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaChatMessageData.put("is_placeholder_url_copied", new TableInfo.Column("is_placeholder_url_copied", "INTEGER", true, 0, "false", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaChatMessageData = new HashSet<TableInfo.ForeignKey>(1);
        // The local and referenced column lists pair up by position: message_workbox_id maps to
        // workbox_id, and message_uuid maps to uuid. Reordering one list without the other no
        // longer matches the live foreign key.
        _foreignKeysMediaChatMessageData.add(new TableInfo.ForeignKey("workbox_messages", "CASCADE", "CASCADE", Arrays.asList("message_workbox_id", "message_uuid"), Arrays.asList("workbox_id", "uuid")));
        final HashSet<TableInfo.Index> _indicesMediaChatMessageData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaChatMessageData = new TableInfo("media_chat_message_data", _columnsMediaChatMessageData, _foreignKeysMediaChatMessageData, _indicesMediaChatMessageData);
        final TableInfo _existingMediaChatMessageData = TableInfo.read(_db, "media_chat_message_data");
        if (!_infoMediaChatMessageData.equals(_existingMediaChatMessageData)) {
          return new RoomOpenHelper.ValidationResult(false, "media_chat_message_data(com.renvevex.lime.data.database.entities.message.media.MediaChatMessageDataDbEntity).\n"
                  + " Expected:\n" + _infoMediaChatMessageData + "\n"
                  + " Found:\n" + _existingMediaChatMessageData);
        }
        final HashMap<String, TableInfo.Column> _columnsSystemChatMessageData = new HashMap<String, TableInfo.Column>(8);
        _columnsSystemChatMessageData.put("message_workbox_id", new TableInfo.Column("message_workbox_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemChatMessageData.put("message_uuid", new TableInfo.Column("message_uuid", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemChatMessageData.put("subject_participant_id", new TableInfo.Column("subject_participant_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemChatMessageData.put("subject_participant_name", new TableInfo.Column("subject_participant_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemChatMessageData.put("action_time", new TableInfo.Column("action_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemChatMessageData.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // by_participant_id is expected to be nullable, unlike subject_participant_id above.
        _columnsSystemChatMessageData.put("by_participant_id", new TableInfo.Column("by_participant_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSystemChatMessageData.put("by_participant_name", new TableInfo.Column("by_participant_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSystemChatMessageData = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSystemChatMessageData.add(new TableInfo.ForeignKey("workbox_messages", "CASCADE", "CASCADE", Arrays.asList("message_workbox_id", "message_uuid"), Arrays.asList("workbox_id", "uuid")));
        final HashSet<TableInfo.Index> _indicesSystemChatMessageData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSystemChatMessageData = new TableInfo("system_chat_message_data", _columnsSystemChatMessageData, _foreignKeysSystemChatMessageData, _indicesSystemChatMessageData);
        final TableInfo _existingSystemChatMessageData = TableInfo.read(_db, "system_chat_message_data");
        if (!_infoSystemChatMessageData.equals(_existingSystemChatMessageData)) {
          return new RoomOpenHelper.ValidationResult(false, "system_chat_message_data(com.renvevex.lime.data.database.entities.message.system.SystemChatMessageDataDbEntity).\n"
                  + " Expected:\n" + _infoSystemChatMessageData + "\n"
                  + " Found:\n" + _existingSystemChatMessageData);
        }
        final HashMap<String, TableInfo.Column> _columnsProcedureStateMessageData = new HashMap<String, TableInfo.Column>(10);
        _columnsProcedureStateMessageData.put("message_workbox_id", new TableInfo.Column("message_workbox_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProcedureStateMessageData.put("message_uuid", new TableInfo.Column("message_uuid", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProcedureStateMessageData.put("procedure_name", new TableInfo.Column("procedure_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProcedureStateMessageData.put("procedure_state", new TableInfo.Column("procedure_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProcedureStateMessageData.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProcedureStateMessageData.put("procedure_id", new TableInfo.Column("procedure_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProcedureStateMessageData.put("procedure_uuid", new TableInfo.Column("procedure_uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProcedureStateMessageData.put("knowledge_procedure_id", new TableInfo.Column("knowledge_procedure_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default texts 0 for assignee_id and two single quotes for assignee_name mirror the
        // DEFAULT clauses. Both are compared exactly.
        _columnsProcedureStateMessageData.put("assignee_id", new TableInfo.Column("assignee_id", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsProcedureStateMessageData.put("assignee_name", new TableInfo.Column("assignee_name", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProcedureStateMessageData = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysProcedureStateMessageData.add(new TableInfo.ForeignKey("workbox_messages", "CASCADE", "CASCADE", Arrays.asList("message_workbox_id", "message_uuid"), Arrays.asList("workbox_id", "uuid")));
        final HashSet<TableInfo.Index> _indicesProcedureStateMessageData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProcedureStateMessageData = new TableInfo("procedure_state_message_data", _columnsProcedureStateMessageData, _foreignKeysProcedureStateMessageData, _indicesProcedureStateMessageData);
        final TableInfo _existingProcedureStateMessageData = TableInfo.read(_db, "procedure_state_message_data");
        if (!_infoProcedureStateMessageData.equals(_existingProcedureStateMessageData)) {
          return new RoomOpenHelper.ValidationResult(false, "procedure_state_message_data(com.renvevex.lime.data.database.entities.message.procedure.ProcedureStateMessageDataDbEntity).\n"
                  + " Expected:\n" + _infoProcedureStateMessageData + "\n"
                  + " Found:\n" + _existingProcedureStateMessageData);
        }
        final HashMap<String, TableInfo.Column> _columnsMessageProcedureInfo = new HashMap<String, TableInfo.Column>(18);
        _columnsMessageProcedureInfo.put("message_workbox_id", new TableInfo.Column("message_workbox_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("message_uuid", new TableInfo.Column("message_uuid", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("subtype", new TableInfo.Column("subtype", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("step_caption", new TableInfo.Column("step_caption", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("step_number", new TableInfo.Column("step_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("action_number", new TableInfo.Column("action_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("task_uuid", new TableInfo.Column("task_uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("task_id", new TableInfo.Column("task_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("procedure_name", new TableInfo.Column("procedure_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // id is a plain NOT NULL column with position 0 here; the key is the message pair only.
        _columnsMessageProcedureInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("action_time", new TableInfo.Column("action_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("value_info", new TableInfo.Column("value_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("step_mandatory", new TableInfo.Column("step_mandatory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("knowledge_procedure_id", new TableInfo.Column("knowledge_procedure_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageProcedureInfo.put("is_forwarded", new TableInfo.Column("is_forwarded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageProcedureInfo = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysMessageProcedureInfo.add(new TableInfo.ForeignKey("workbox_messages", "CASCADE", "CASCADE", Arrays.asList("message_workbox_id", "message_uuid"), Arrays.asList("workbox_id", "uuid")));
        final HashSet<TableInfo.Index> _indicesMessageProcedureInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageProcedureInfo = new TableInfo("message_procedure_info", _columnsMessageProcedureInfo, _foreignKeysMessageProcedureInfo, _indicesMessageProcedureInfo);
        final TableInfo _existingMessageProcedureInfo = TableInfo.read(_db, "message_procedure_info");
        if (!_infoMessageProcedureInfo.equals(_existingMessageProcedureInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "message_procedure_info(com.renvevex.lime.data.database.entities.message.procedure.MessageProcedureInfoDbEntity).\n"
                  + " Expected:\n" + _infoMessageProcedureInfo + "\n"
                  + " Found:\n" + _existingMessageProcedureInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsQrMessageData = new HashMap<String, TableInfo.Column>(3);
        _columnsQrMessageData.put("message_workbox_id", new TableInfo.Column("message_workbox_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQrMessageData.put("message_uuid", new TableInfo.Column("message_uuid", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // title is the only non-key column and may be NULL.
        _columnsQrMessageData.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQrMessageData = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysQrMessageData.add(new TableInfo.ForeignKey("workbox_messages", "CASCADE", "CASCADE", Arrays.asList("message_workbox_id", "message_uuid"), Arrays.asList("workbox_id", "uuid")));
        final HashSet<TableInfo.Index> _indicesQrMessageData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQrMessageData = new TableInfo("qr_message_data", _columnsQrMessageData, _foreignKeysQrMessageData, _indicesQrMessageData);
        final TableInfo _existingQrMessageData = TableInfo.read(_db, "qr_message_data");
        if (!_infoQrMessageData.equals(_existingQrMessageData)) {
          return new RoomOpenHelper.ValidationResult(false, "qr_message_data(com.renvevex.lime.data.database.entities.message.qr.QRMessageDataDbEntity).\n"
                  + " Expected:\n" + _infoQrMessageData + "\n"
                  + " Found:\n" + _existingQrMessageData);
        }
        final HashMap<String, TableInfo.Column> _columnsGuests = new HashMap<String, TableInfo.Column>(10);
        // id is required but has position 0. The key is uuid at position 1, then workbox_id at
        // position 2, which is the reverse of the column order used by participants.
        _columnsGuests.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("workbox_id", new TableInfo.Column("workbox_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("joined", new TableInfo.Column("joined", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("unread_count", new TableInfo.Column("unread_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("avatar_url", new TableInfo.Column("avatar_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("avatar_time", new TableInfo.Column("avatar_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("avatar_is_default", new TableInfo.Column("avatar_is_default", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuests.put("last_read_message", new TableInfo.Column("last_read_message", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are expected for guests, matching its table definition, which has no
        // references.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGuests = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGuests = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGuests = new TableInfo("guests", _columnsGuests, _foreignKeysGuests, _indicesGuests);
        final TableInfo _existingGuests = TableInfo.read(_db, "guests");
        if (!_infoGuests.equals(_existingGuests)) {
          return new RoomOpenHelper.ValidationResult(false, "guests(com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity).\n"
                  + " Expected:\n" + _infoGuests + "\n"
                  + " Found:\n" + _existingGuests);
        }
        final HashMap<String, TableInfo.Column> _columnsGuestAddedMessageData = new HashMap<String, TableInfo.Column>(4);
        _columnsGuestAddedMessageData.put("message_workbox_id", new TableInfo.Column("message_workbox_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestAddedMessageData.put("message_uuid", new TableInfo.Column("message_uuid", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // action and invite_type are both required text.
        _columnsGuestAddedMessageData.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestAddedMessageData.put("invite_type", new TableInfo.Column("invite_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGuestAddedMessageData = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysGuestAddedMessageData.add(new TableInfo.ForeignKey("workbox_messages", "CASCADE", "CASCADE", Arrays.asList("message_workbox_id", "message_uuid"), Arrays.asList("workbox_id", "uuid")));
        final HashSet<TableInfo.Index> _indicesGuestAddedMessageData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGuestAddedMessageData = new TableInfo("guest_added_message_data", _columnsGuestAddedMessageData, _foreignKeysGuestAddedMessageData, _indicesGuestAddedMessageData);
        final TableInfo _existingGuestAddedMessageData = TableInfo.read(_db, "guest_added_message_data");
        if (!_infoGuestAddedMessageData.equals(_existingGuestAddedMessageData)) {
          return new RoomOpenHelper.ValidationResult(false, "guest_added_message_data(com.renvevex.lime.data.database.entities.message.system.guestAdded.GuestAddedMessageDataDbEntity).\n"
                  + " Expected:\n" + _infoGuestAddedMessageData + "\n"
                  + " Found:\n" + _existingGuestAddedMessageData);
        }
        // Reached only when all twelve tables matched their descriptions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "b6d0522da43447d3bdcbe2a7b08821b7", "77d879e77be55426846767bba8fbcd7c");
    // Combines the context and file name from Room's configuration with the callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the SQLite binding can be swapped without
    // changing this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "workbox","brief_contact","participants","workbox_messages","custom_field_values","media_chat_message_data","system_chat_message_data","procedure_state_message_data","message_procedure_info","qr_message_data","guests","guest_added_message_data");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run this blocking bulk delete on the main thread, as enforced by the base class.
    super.assertNotMainThread();
    // Uses the writable connection and opens the database first if it is not open yet.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes run in one transaction through the base class, so a failure part way through
      // rolls every table back.
      super.beginTransaction();
      // Defers foreign-key checks to commit time for this transaction, so no constraint can fail
      // midway through the delete sequence. By commit, every referencing table is empty as well.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // Deleting workbox rows cascades into workbox_messages and from there into the message
      // detail tables, so the later deletes of those tables may find them empty already. The
      // separate deletes still clear participants, guests, contacts and custom field values, which
      // no cascade reaches.
      _db.execSQL("DELETE FROM `workbox`");
      _db.execSQL("DELETE FROM `brief_contact`");
      _db.execSQL("DELETE FROM `participants`");
      _db.execSQL("DELETE FROM `workbox_messages`");
      _db.execSQL("DELETE FROM `custom_field_values`");
      _db.execSQL("DELETE FROM `media_chat_message_data`");
      _db.execSQL("DELETE FROM `system_chat_message_data`");
      _db.execSQL("DELETE FROM `procedure_state_message_data`");
      _db.execSQL("DELETE FROM `message_procedure_info`");
      _db.execSQL("DELETE FROM `qr_message_data`");
      _db.execSQL("DELETE FROM `guests`");
      _db.execSQL("DELETE FROM `guest_added_message_data`");
      // Marks success; without this call, endTransaction would roll every delete back.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction whether or not a delete threw an exception.
      super.endTransaction();
      // Forces a full checkpoint of the write-ahead log, moving the deletions out of the log file.
      // The cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite does not allow VACUUM inside a transaction, so it is skipped when the caller still
      // holds an outer transaction. Otherwise VACUUM rebuilds the file and releases the freed
      // pages.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(WorkboxDao.class, WorkboxDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BriefContactDao.class, BriefContactDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WorkboxParticipantDao.class, WorkboxParticipantDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WorkboxGuestDao.class, WorkboxGuestDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WorkboxChatMessageDao.class, WorkboxChatMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CustomFieldValuesDao.class, CustomFieldValuesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MediaChatMessageDataDao.class, MediaChatMessageDataDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SystemChatMessageDataDao.class, SystemChatMessageDataDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProcedureStateMessageDataDao.class, ProcedureStateMessageDataDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageProcedureInfoDao.class, MessageProcedureInfoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QRMessageDataDao.class, QRMessageDataDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GuestAddedMessageDataDao.class, GuestAddedMessageDataDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // The list is in ascending order of the version pairs in the class names.
    return Arrays.asList(new AppDatabase_AutoMigration_6_7_Impl(),
        new AppDatabase_AutoMigration_7_8_Impl(),
        new AppDatabase_AutoMigration_8_9_Impl(),
        new AppDatabase_AutoMigration_9_10_Impl(),
        new AppDatabase_AutoMigration_10_11_Impl(),
        new AppDatabase_AutoMigration_11_12_Impl(),
        new AppDatabase_AutoMigration_12_13_Impl(),
        new AppDatabase_AutoMigration_13_14_Impl(),
        new AppDatabase_AutoMigration_15_16_Impl(),
        new AppDatabase_AutoMigration_16_17_Impl(),
        new AppDatabase_AutoMigration_17_18_Impl(),
        new AppDatabase_AutoMigration_18_19_Impl(),
        new AppDatabase_AutoMigration_19_20_Impl(),
        new AppDatabase_AutoMigration_20_21_Impl(),
        new AppDatabase_AutoMigration_22_23_Impl(),
        new AppDatabase_AutoMigration_23_24_Impl(),
        new AppDatabase_AutoMigration_24_25_Impl(),
        new AppDatabase_AutoMigration_25_26_Impl(),
        new AppDatabase_AutoMigration_26_27_Impl(),
        new AppDatabase_AutoMigration_27_28_Impl(),
        new AppDatabase_AutoMigration_28_29_Impl());
  }

  @Override
  public WorkboxDao workboxDao() {
    if (_workboxDao != null) {
      return _workboxDao;
    } else {
      // Locks on the database object itself, which every DAO getter uses, so the first creation of
      // different DAOs is also serialized.
      synchronized(this) {
        if(_workboxDao == null) {
          _workboxDao = new WorkboxDao_Impl(this);
        }
        // Returns the field read under the lock, which may be the instance another thread has just
        // stored.
        return _workboxDao;
      }
    }
  }

  @Override
  public BriefContactDao briefContactDao() {
    if (_briefContactDao != null) {
      return _briefContactDao;
    } else {
      synchronized(this) {
        if(_briefContactDao == null) {
          _briefContactDao = new BriefContactDao_Impl(this);
        }
        return _briefContactDao;
      }
    }
  }

  @Override
  public WorkboxParticipantDao participantsDao() {
    if (_workboxParticipantDao != null) {
      return _workboxParticipantDao;
    } else {
      synchronized(this) {
        if(_workboxParticipantDao == null) {
          _workboxParticipantDao = new WorkboxParticipantDao_Impl(this);
        }
        return _workboxParticipantDao;
      }
    }
  }

  @Override
  public WorkboxGuestDao guestsDao() {
    if (_workboxGuestDao != null) {
      return _workboxGuestDao;
    } else {
      synchronized(this) {
        if(_workboxGuestDao == null) {
          _workboxGuestDao = new WorkboxGuestDao_Impl(this);
        }
        return _workboxGuestDao;
      }
    }
  }

  @Override
  public WorkboxChatMessageDao workboxChatMessagesDao() {
    if (_workboxChatMessageDao != null) {
      return _workboxChatMessageDao;
    } else {
      synchronized(this) {
        if(_workboxChatMessageDao == null) {
          _workboxChatMessageDao = new WorkboxChatMessageDao_Impl(this);
        }
        return _workboxChatMessageDao;
      }
    }
  }

  @Override
  public CustomFieldValuesDao customFieldValuesDao() {
    if (_customFieldValuesDao != null) {
      return _customFieldValuesDao;
    } else {
      synchronized(this) {
        if(_customFieldValuesDao == null) {
          _customFieldValuesDao = new CustomFieldValuesDao_Impl(this);
        }
        return _customFieldValuesDao;
      }
    }
  }

  @Override
  public MediaChatMessageDataDao mediaChatMessageDataDao() {
    if (_mediaChatMessageDataDao != null) {
      return _mediaChatMessageDataDao;
    } else {
      synchronized(this) {
        if(_mediaChatMessageDataDao == null) {
          _mediaChatMessageDataDao = new MediaChatMessageDataDao_Impl(this);
        }
        return _mediaChatMessageDataDao;
      }
    }
  }

  @Override
  public SystemChatMessageDataDao systemChatMessageDataDao() {
    if (_systemChatMessageDataDao != null) {
      return _systemChatMessageDataDao;
    } else {
      synchronized(this) {
        if(_systemChatMessageDataDao == null) {
          _systemChatMessageDataDao = new SystemChatMessageDataDao_Impl(this);
        }
        return _systemChatMessageDataDao;
      }
    }
  }

  @Override
  public ProcedureStateMessageDataDao procedureStateMessageDataDao() {
    if (_procedureStateMessageDataDao != null) {
      return _procedureStateMessageDataDao;
    } else {
      synchronized(this) {
        if(_procedureStateMessageDataDao == null) {
          _procedureStateMessageDataDao = new ProcedureStateMessageDataDao_Impl(this);
        }
        return _procedureStateMessageDataDao;
      }
    }
  }

  @Override
  public MessageProcedureInfoDao messageProcedureInfoDao() {
    if (_messageProcedureInfoDao != null) {
      return _messageProcedureInfoDao;
    } else {
      synchronized(this) {
        if(_messageProcedureInfoDao == null) {
          _messageProcedureInfoDao = new MessageProcedureInfoDao_Impl(this);
        }
        return _messageProcedureInfoDao;
      }
    }
  }

  @Override
  public QRMessageDataDao qrMessageInfoDao() {
    if (_qRMessageDataDao != null) {
      return _qRMessageDataDao;
    } else {
      synchronized(this) {
        if(_qRMessageDataDao == null) {
          _qRMessageDataDao = new QRMessageDataDao_Impl(this);
        }
        return _qRMessageDataDao;
      }
    }
  }

  @Override
  public GuestAddedMessageDataDao guestAddedMessageDao() {
    if (_guestAddedMessageDataDao != null) {
      return _guestAddedMessageDataDao;
    } else {
      synchronized(this) {
        if(_guestAddedMessageDataDao == null) {
          _guestAddedMessageDataDao = new GuestAddedMessageDataDao_Impl(this);
        }
        return _guestAddedMessageDataDao;
      }
    }
  }
}
