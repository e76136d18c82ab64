/*
 * Builds the app's one Room database and hands its DAOs to Hilt. database() registers
 * MIGRATION_1_2, so an existing version-1 file is upgraded in place. The DAO providers are
 * unscoped and read from that singleton database each time they are injected.
 */
package com.zendario.studio.di

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zendario.studio.data.local.ApiSlotDao
import com.zendario.studio.data.local.AppDatabase
import com.zendario.studio.data.local.VideoJobDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Schema v1 → v2: adds the per-job visual style and the BGM flag to video_jobs.
 * Existing rows backfill to the 3D Pixar default with BGM enabled.
 */
val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // NOT NULL with a DEFAULT is what lets SQLite add the column to a table that already has
        // rows.
        db.execSQL(
            "ALTER TABLE video_jobs ADD COLUMN visualStyle TEXT NOT NULL DEFAULT '3D Pixar'"
        )
        // Room stores Boolean as INTEGER, so DEFAULT 1 reads back as bgmEnabled = true.
        db.execSQL(
            "ALTER TABLE video_jobs ADD COLUMN bgmEnabled INTEGER NOT NULL DEFAULT 1"
        )
    }
}

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Only this migration is registered, with no destructive fallback, so an upgrade path without
     * a matching Migration makes Room throw when the database opens instead of dropping data.
     */
    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "zendario_studio.db")
            .addMigrations(MIGRATION_1_2)
            .build()

    @Provides
    fun videoJobDao(db: AppDatabase): VideoJobDao = db.videoJobDao()

    @Provides
    fun apiSlotDao(db: AppDatabase): ApiSlotDao = db.apiSlotDao()
}
