package com.renvevex.lime.data.di

import android.content.Context
import androidx.room.Room
import com.renvevex.lime.data.database.AppDatabase
import com.renvevex.lime.data.database.migrations.Migrations
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * The one Room database of the app. Room steps older files up through the generated
 * auto-migrations and the two hand-written ones of [Migrations].
 */
@Module
object DatabaseModule {
    private const val DATABASE_NAME = "lime_database"

    @Singleton
    @Provides
    fun providesDatabase(context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, DATABASE_NAME)
            .addMigrations(
                Migrations.MIGRATION_ADD_WORKBOX_MESSAGE_COLUMN_SYNCED__CHANGED_WORKBOX_MESSAGES_PRIMARY_KEY,
                Migrations.ADD_IS_COPIED_COLUMNS__ADD_SYSTEM_CHAT_MESSAGE_DATA,
            )
            .build()
}
