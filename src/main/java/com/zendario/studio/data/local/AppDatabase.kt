/*
 * Registers both entity tables under schema version 8 and exposes one DAO accessor per table.
 */
package com.zendario.studio.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [VideoJobEntity::class, ApiSlotEntity::class],
    version = 8,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun videoJobDao(): VideoJobDao
    abstract fun apiSlotDao(): ApiSlotDao
}
