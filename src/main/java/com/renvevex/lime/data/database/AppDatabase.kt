package com.renvevex.lime.data.database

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

/**
 * Room builds the schema from these entities and version 1. Changing any entity's columns, keys or
 * table name needs a version bump and a migration; otherwise Room throws when opening an existing
 * database with a mismatched schema.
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
    version = 1
)
/**
 * Registered on the whole database, so every Date field in any listed entity is stored as a Long
 * of epoch milliseconds.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the implementations of these getters. Each DAO works only on the tables
     * listed above.
     */
    abstract fun briefContactDao(): BriefContactDao

    abstract fun workboxDao(): WorkboxDao
    abstract fun participantsDao(): WorkboxParticipantDao
    abstract fun guestsDao(): WorkboxGuestDao

    abstract fun workboxChatMessagesDao(): WorkboxChatMessageDao
    abstract fun messageProcedureInfoDao(): MessageProcedureInfoDao
    abstract fun mediaChatMessageDataDao(): MediaChatMessageDataDao
    abstract fun qrMessageInfoDao(): QRMessageDataDao
    abstract fun systemChatMessageDataDao(): SystemChatMessageDataDao
    abstract fun guestAddedMessageDao(): GuestAddedMessageDataDao
    abstract fun procedureStateMessageDataDao(): ProcedureStateMessageDataDao

    abstract fun customFieldValuesDao(): CustomFieldValuesDao
}
