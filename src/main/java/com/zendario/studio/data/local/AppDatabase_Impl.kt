/*
 * Backs the AppDatabase Room database with two tables, video_jobs and api_slots, and hands out a
 * DAO for each. When opening, Room uses createOpenDelegate. On a new file, createAllTables builds
 * both tables and stores the identity hash. On an existing file, onValidateSchema builds the
 * expected layout of each table and compares it with what the file holds. The invalidation tracker
 * and clearAllTables name the same two tables, so observers hear about writes to either one and a
 * clear empties both.
 */
package com.zendario.studio.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Each DAO is built lazily on first request and then reused for the life of this database object.
 */
@Suppress("ClassName", "RedundantVisibilityModifier", "UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first videoJobDao() call and returned by every later call; it gets this database
   * so it can run its queries through it.
   */
  private val _videoJobDao: Lazy<VideoJobDao> = lazy {
    VideoJobDao_Impl(this)
  }

  /**
   * Follows the same lazy, single-instance pattern as the job DAO, and backs apiSlotDao().
   */
  private val _apiSlotDao: Lazy<ApiSlotDao> = lazy {
    ApiSlotDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 8, as AppDatabase declares, plus the identity hash. The hash must equal the one
    // written into room_master_table below, or Room treats the stored schema as different on open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "6cf08a80792bb475be24cf5b14376e7d", "b39ba629714648638bd1c745c570c853") {
      // IF NOT EXISTS turns each CREATE into a no-op when the table is already there.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The column names, types and NOT NULL flags here must match the map built in
        // onValidateSchema, or the next open fails. Only outputVideoUri, outputThumbnailUri and
        // errorLog may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_jobs` (`jobId` TEXT NOT NULL, `topicPrompt` TEXT NOT NULL, `aspectRatio` TEXT NOT NULL, `language` TEXT NOT NULL, `status` TEXT NOT NULL, `progressPercent` INTEGER NOT NULL, `currentStepText` TEXT NOT NULL, `title` TEXT NOT NULL, `thumbnailHeadline` TEXT NOT NULL, `outputVideoUri` TEXT, `outputThumbnailUri` TEXT, `errorLog` TEXT, `createdAt` INTEGER NOT NULL, `visualStyle` TEXT NOT NULL, `bgmEnabled` INTEGER NOT NULL, PRIMARY KEY(`jobId`))")
        // slotIndex is the primary key, so each slot index has at most one row, and every column
        // is NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `api_slots` (`slotIndex` INTEGER NOT NULL, `role` TEXT NOT NULL, `providerName` TEXT NOT NULL, `modelId` TEXT NOT NULL, `endpointUrl` TEXT NOT NULL, `extraConfigJson` TEXT NOT NULL, `tierBadge` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `priorityOrder` INTEGER NOT NULL, `status` TEXT NOT NULL, `cooldownUntilTimestamp` INTEGER NOT NULL, PRIMARY KEY(`slotIndex`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Because the id is fixed, INSERT OR REPLACE overwrites the one row instead of adding a
        // second if this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6cf08a80792bb475be24cf5b14376e7d')")
      }

      // Drops only the two app tables and leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `video_jobs`")
        connection.execSQL("DROP TABLE IF EXISTS `api_slots`")
      }

      // No extra setup runs after the tables are created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Binds the invalidation tracker to this connection so that writes to video_jobs or
        // api_slots reach Flow queries such as observeAll.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text search sync triggers before a migration changes tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in order and returns at the first mismatch, so a fault in video_jobs
      // hides any fault in api_slots. A passing result needs both tables to match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // A LinkedHashMap keeps the columns in insertion order when the expected layout is printed
        // in the error text.
        val _columnsVideoJobs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The arguments are name, SQL type, NOT NULL, position in the primary key (1 for the
        // single key column, 0 for the others), and a null default.
        _columnsVideoJobs.put("jobId", TableInfo.Column("jobId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("topicPrompt", TableInfo.Column("topicPrompt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("aspectRatio", TableInfo.Column("aspectRatio", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("progressPercent", TableInfo.Column("progressPercent", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("currentStepText", TableInfo.Column("currentStepText", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("thumbnailHeadline", TableInfo.Column("thumbnailHeadline", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // false marks the column nullable, matching the plain TEXT with no NOT NULL in
        // createAllTables.
        _columnsVideoJobs.put("outputVideoUri", TableInfo.Column("outputVideoUri", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("outputThumbnailUri", TableInfo.Column("outputThumbnailUri", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("errorLog", TableInfo.Column("errorLog", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("visualStyle", TableInfo.Column("visualStyle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoJobs.put("bgmEnabled", TableInfo.Column("bgmEnabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The table declares no foreign keys or indices.
        val _foreignKeysVideoJobs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoJobs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoJobs: TableInfo = TableInfo("video_jobs", _columnsVideoJobs,
            _foreignKeysVideoJobs, _indicesVideoJobs)
        // Reads the live columns, foreign keys and indices of video_jobs from the open connection.
        val _existingVideoJobs: TableInfo = read(connection, "video_jobs")
        if (!_infoVideoJobs.equals(_existingVideoJobs)) {
          // A false result fails the open; the message shows the expected layout and then the
          // found one, each after its label.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |video_jobs(com.zendario.studio.data.local.VideoJobEntity).
              | Expected:
              |""".trimMargin() + _infoVideoJobs + """
              |
              | Found:
              |""".trimMargin() + _existingVideoJobs)
        }
        // The same check for api_slots, reached only when video_jobs matched.
        val _columnsApiSlots: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // slotIndex is the only key column, so its primary-key position is 1.
        _columnsApiSlots.put("slotIndex", TableInfo.Column("slotIndex", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsApiSlots.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsApiSlots.put("providerName", TableInfo.Column("providerName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsApiSlots.put("modelId", TableInfo.Column("modelId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsApiSlots.put("endpointUrl", TableInfo.Column("endpointUrl", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsApiSlots.put("extraConfigJson", TableInfo.Column("extraConfigJson", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApiSlots.put("tierBadge", TableInfo.Column("tierBadge", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsApiSlots.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsApiSlots.put("priorityOrder", TableInfo.Column("priorityOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApiSlots.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsApiSlots.put("cooldownUntilTimestamp", TableInfo.Column("cooldownUntilTimestamp",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Like video_jobs, this table declares no foreign keys or indices.
        val _foreignKeysApiSlots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesApiSlots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoApiSlots: TableInfo = TableInfo("api_slots", _columnsApiSlots, _foreignKeysApiSlots,
            _indicesApiSlots)
        val _existingApiSlots: TableInfo = read(connection, "api_slots")
        // A mismatch here fails the open with a message built the same way as for video_jobs.
        if (!_infoApiSlots.equals(_existingApiSlots)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |api_slots(com.zendario.studio.data.local.ApiSlotEntity).
              | Expected:
              |""".trimMargin() + _infoApiSlots + """
              |
              | Found:
              |""".trimMargin() + _existingApiSlots)
        }
        // Both tables matched, so no error message is needed.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // With no shadow tables and no views, both maps stay empty and the tracker watches only the
    // two named tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "video_jobs", "api_slots")
  }

  public override fun clearAllTables() {
    // false tells Room that neither table has foreign keys, matching the empty foreign-key sets
    // checked in onValidateSchema.
    super.performClear(false, "video_jobs", "api_slots")
  }

  protected override
      /**
       * Pairs each DAO interface with the converter classes its implementation reports needing.
       */
      fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    _typeConvertersMap.put(VideoJobDao::class, VideoJobDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ApiSlotDao::class, ApiSlotDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: there are no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list whatever specs are passed in.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call builds VideoJobDao_Impl, and later calls return that same object.
   */
  public override fun videoJobDao(): VideoJobDao = _videoJobDao.value

  public override fun apiSlotDao(): ApiSlotDao = _apiSlotDao.value
}
