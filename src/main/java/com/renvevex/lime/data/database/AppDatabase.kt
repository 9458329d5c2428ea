/*
 * Declares the Room database: the listed entity classes become its tables, Converters maps the
 * Date fields they hold, and each abstract getter hands out a DAO that Room implements in a
 * generated subclass. Callers obtain DAOs from a database instance and do all reads and writes
 * through them, so every DAO works on the same database connection and transactions. The version
 * and migration list must agree with the schema files Room exports, because each auto-migration is
 * computed by comparing the stored schemas of its two versions.
 */
package com.renvevex.lime.data.database

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.renvevex.lime.data.database.entities.briefContact.BriefContactDao
import com.renvevex.lime.data.database.entities.briefContact.BriefContactDbEntity
import com.renvevex.lime.data.database.entities.customField.CustomFieldValueDbEntity
import com.renvevex.lime.data.database.entities.customField.CustomFieldValuesDao
import com.renvevex.lime.data.database.entities.message.WorkboxChatMessageDao
import com.renvevex.lime.data.database.entities.message.WorkboxChatMessageDbEntity
import com.renvevex.lime.data.database.entities.message.media.MediaChatMessageDataDao
import com.renvevex.lime.data.database.entities.message.media.MediaChatMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.procedure.MessageProcedureInfoDao
import com.renvevex.lime.data.database.entities.message.procedure.MessageProcedureInfoDbEntity
import com.renvevex.lime.data.database.entities.message.procedure.ProcedureStateMessageDataDao
import com.renvevex.lime.data.database.entities.message.procedure.ProcedureStateMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.qr.QRMessageDataDao
import com.renvevex.lime.data.database.entities.message.qr.QRMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.system.SystemChatMessageDataDao
import com.renvevex.lime.data.database.entities.message.system.SystemChatMessageDataDbEntity
import com.renvevex.lime.data.database.entities.message.system.guestAdded.GuestAddedMessageDataDao
import com.renvevex.lime.data.database.entities.message.system.guestAdded.GuestAddedMessageDataDbEntity
import com.renvevex.lime.data.database.entities.workbox.WorkboxDao
import com.renvevex.lime.data.database.entities.workbox.WorkboxDbEntity
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDao
import com.renvevex.lime.data.database.entities.workbox.guest.WorkboxGuestDbEntity
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDao
import com.renvevex.lime.data.database.entities.workbox.participant.WorkboxParticipantDbEntity
import com.renvevex.lime.data.database.migrations.DB_VERSION
import com.renvevex.lime.data.database.migrations.RemoveParticipantAssignFlagSpec
import com.renvevex.lime.data.database.migrations.RemoveWorkboxUpdatedInsertedFlagSpec
import com.renvevex.lime.data.database.migrations.RenameParticipantCreatorFlagSpec

/**
 * Room builds the schema from these entities at DB_VERSION. An older file steps up through the
 * auto-migrations below and the two hand-written ones of Migrations (14 to 15 and 21 to 22), which
 * DatabaseModule adds. Changing any entity's columns, keys or table name needs a version bump and a
 * migration; otherwise Room throws when opening an existing database with a mismatched schema.
 */
@Database(
    entities = [
        BriefContactDbEntity::class,

        WorkboxDbEntity::class,
        WorkboxParticipantDbEntity::class,
        WorkboxGuestDbEntity::class,

        WorkboxChatMessageDbEntity::class,
        MessageProcedureInfoDbEntity::class,
        MediaChatMessageDataDbEntity::class,
        QRMessageDataDbEntity::class,
        SystemChatMessageDataDbEntity::class,
        GuestAddedMessageDataDbEntity::class,
        ProcedureStateMessageDataDbEntity::class,

        CustomFieldValueDbEntity::class,
    ],
    version = DB_VERSION,
    autoMigrations = [
        AutoMigration(from = 6, to = 7, spec = RemoveParticipantAssignFlagSpec::class),
        AutoMigration(from = 7, to = 8, spec = RenameParticipantCreatorFlagSpec::class),
        AutoMigration(from = 8, to = 9),
        AutoMigration(from = 9, to = 10),
        AutoMigration(from = 10, to = 11, spec = RemoveWorkboxUpdatedInsertedFlagSpec::class),
        AutoMigration(from = 11, to = 12),
        AutoMigration(from = 12, to = 13),
        AutoMigration(from = 13, to = 14),
        AutoMigration(from = 15, to = 16),
        AutoMigration(from = 16, to = 17),
        AutoMigration(from = 17, to = 18),
        AutoMigration(from = 18, to = 19),
        AutoMigration(from = 19, to = 20),
        AutoMigration(from = 20, to = 21),
        AutoMigration(from = 22, to = 23),
        AutoMigration(from = 23, to = 24),
        AutoMigration(from = 24, to = 25),
        AutoMigration(from = 25, to = 26),
        AutoMigration(from = 26, to = 27),
        AutoMigration(from = 27, to = 28),
        AutoMigration(from = 28, to = 29),
    ]
)
/**
 * Registering Converters at database level lets every entity and DAO here use Date, so a column
 * such as avatar_time is stored as a nullable INTEGER of epoch milliseconds.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    // Room implements each of these getters; a DAO query may only name tables of the entities
    // listed above, or the generated code fails to compile.
    abstract fun briefContactDao(): BriefContactDao

    abstract fun workboxDao(): WorkboxDao
    abstract fun participantsDao(): WorkboxParticipantDao
    abstract fun guestsDao(): WorkboxGuestDao

    // Each message-related entity has its own DAO; writes spread across several of them are atomic
    // only if the caller groups them, for example inside runInTransaction.
    abstract fun workboxChatMessagesDao(): WorkboxChatMessageDao
    abstract fun messageProcedureInfoDao(): MessageProcedureInfoDao
    abstract fun mediaChatMessageDataDao(): MediaChatMessageDataDao
    // Room links this getter to its DAO only by the return type, so the getter name can differ
    // from the DAO's, but callers depend on the name as it stands.
    abstract fun qrMessageInfoDao(): QRMessageDataDao
    abstract fun systemChatMessageDataDao(): SystemChatMessageDataDao
    abstract fun guestAddedMessageDao(): GuestAddedMessageDataDao
    abstract fun procedureStateMessageDataDao(): ProcedureStateMessageDataDao

    // Custom field rows point at their owner only through the parent_id and parent_type columns,
    // and the entity declares no foreign key.
    abstract fun customFieldValuesDao(): CustomFieldValuesDao
}
