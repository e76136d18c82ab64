/*
 * Stores video jobs as rows of the video_jobs table in a Room database and reads them back, so the
 * table works as a small job queue. Inserts go through an insert adapter that binds each entity
 * field by position. Reads turn each result row into a VideoJobEntity, column by column. A job
 * moves between statuses through plain UPDATE statements: getNextQueuedJob finds the oldest QUEUED
 * row, updateProgress moves it forward, and markCompleted, markFailed or requeue finish or restart
 * it, while resetStaleJobs sends rows stuck in a working status back to QUEUED. Each statement is
 * prepared on the connection passed to the block and is closed in a finally block.
 */
package com.zendario.studio.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Every query and update runs against the single database passed in here; the class keeps no other
 * state between calls.
 */
public class VideoJobDao_Impl(
  private val db: RoomDatabase,
) : VideoJobDao {
  /**
   * The adapter fills the fixed INSERT statement from an entity, so insert only needs to hand it a
   * connection and the entity.
   */
  private val insertAdapterOfVideoJobEntity: EntityInsertAdapter<VideoJobEntity> = object :
      EntityInsertAdapter<VideoJobEntity>() {
    // With OR ABORT, a row that breaks a uniqueness or other constraint aborts this statement and
    // the insert fails instead of replacing the existing row.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `video_jobs` (`jobId`,`topicPrompt`,`aspectRatio`,`language`,`status`,`progressPercent`,`currentStepText`,`title`,`thumbnailHeadline`,`outputVideoUri`,`outputThumbnailUri`,`errorLog`,`createdAt`,`visualStyle`,`bgmEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Bind positions start at 1 and must follow the column list in createQuery exactly, so adding
    // or reordering a column means changing both places together.
    protected override fun bind(statement: SQLiteStatement, entity: VideoJobEntity) {
      statement.bindText(1, entity.jobId)
      statement.bindText(2, entity.topicPrompt)
      statement.bindText(3, entity.aspectRatio)
      statement.bindText(4, entity.language)
      statement.bindText(5, entity.status)
      // progressPercent is widened to a Long because SQLite stores integers as 64-bit values;
      // observeAll and getNextQueuedJob narrow it back with toInt.
      statement.bindLong(6, entity.progressPercent.toLong())
      statement.bindText(7, entity.currentStepText)
      statement.bindText(8, entity.title)
      statement.bindText(9, entity.thumbnailHeadline)
      // The three nullable columns bind an explicit NULL when the field is null, because bindText
      // takes only a non-null String.
      val _tmpOutputVideoUri: String? = entity.outputVideoUri
      if (_tmpOutputVideoUri == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpOutputVideoUri)
      }
      val _tmpOutputThumbnailUri: String? = entity.outputThumbnailUri
      if (_tmpOutputThumbnailUri == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpOutputThumbnailUri)
      }
      val _tmpErrorLog: String? = entity.errorLog
      if (_tmpErrorLog == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpErrorLog)
      }
      statement.bindLong(13, entity.createdAt)
      statement.bindText(14, entity.visualStyle)
      // SQLite has no boolean type, so the flag is stored as 1 or 0; readers treat any nonzero
      // value as true.
      val _tmp: Int = if (entity.bgmEnabled) 1 else 0
      statement.bindLong(15, _tmp.toLong())
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction, and suspends the caller until the insert
   * finishes or throws.
   */
  public override suspend fun insert(job: VideoJobEntity): Unit = performSuspending(db, false, true)
      { _connection ->
    insertAdapterOfVideoJobEntity.insert(_connection, job)
  }

  /**
   * Emits the whole table newest first and runs the query again whenever Room reports a change to
   * video_jobs; an empty table emits an empty list.
   */
  public override fun observeAll(): Flow<List<VideoJobEntity>> {
    val _sql: String = "SELECT * FROM video_jobs ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("video_jobs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * leaves column positions to the table definition, so each index is looked up by
        // name once before the loop; a missing column throws here before any row is read.
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfTopicPrompt: Int = getColumnIndexOrThrow(_stmt, "topicPrompt")
        val _columnIndexOfAspectRatio: Int = getColumnIndexOrThrow(_stmt, "aspectRatio")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgressPercent: Int = getColumnIndexOrThrow(_stmt, "progressPercent")
        val _columnIndexOfCurrentStepText: Int = getColumnIndexOrThrow(_stmt, "currentStepText")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfThumbnailHeadline: Int = getColumnIndexOrThrow(_stmt, "thumbnailHeadline")
        val _columnIndexOfOutputVideoUri: Int = getColumnIndexOrThrow(_stmt, "outputVideoUri")
        val _columnIndexOfOutputThumbnailUri: Int = getColumnIndexOrThrow(_stmt,
            "outputThumbnailUri")
        val _columnIndexOfErrorLog: Int = getColumnIndexOrThrow(_stmt, "errorLog")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfVisualStyle: Int = getColumnIndexOrThrow(_stmt, "visualStyle")
        val _columnIndexOfBgmEnabled: Int = getColumnIndexOrThrow(_stmt, "bgmEnabled")
        val _result: MutableList<VideoJobEntity> = mutableListOf()
        // step returns true once per row and false after the last one, so the loop maps every row
        // in query order.
        while (_stmt.step()) {
          val _item: VideoJobEntity
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpTopicPrompt: String
          _tmpTopicPrompt = _stmt.getText(_columnIndexOfTopicPrompt)
          val _tmpAspectRatio: String
          _tmpAspectRatio = _stmt.getText(_columnIndexOfAspectRatio)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgressPercent: Int
          // The stored integer is narrowed to Int; values outside the Int range would wrap,
          // although the code only ever writes Int values.
          _tmpProgressPercent = _stmt.getLong(_columnIndexOfProgressPercent).toInt()
          val _tmpCurrentStepText: String
          _tmpCurrentStepText = _stmt.getText(_columnIndexOfCurrentStepText)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpThumbnailHeadline: String
          _tmpThumbnailHeadline = _stmt.getText(_columnIndexOfThumbnailHeadline)
          // A nullable column is checked with isNull before getText, so a NULL becomes a Kotlin
          // null rather than being read as text.
          val _tmpOutputVideoUri: String?
          if (_stmt.isNull(_columnIndexOfOutputVideoUri)) {
            _tmpOutputVideoUri = null
          } else {
            _tmpOutputVideoUri = _stmt.getText(_columnIndexOfOutputVideoUri)
          }
          val _tmpOutputThumbnailUri: String?
          if (_stmt.isNull(_columnIndexOfOutputThumbnailUri)) {
            _tmpOutputThumbnailUri = null
          } else {
            _tmpOutputThumbnailUri = _stmt.getText(_columnIndexOfOutputThumbnailUri)
          }
          val _tmpErrorLog: String?
          if (_stmt.isNull(_columnIndexOfErrorLog)) {
            _tmpErrorLog = null
          } else {
            _tmpErrorLog = _stmt.getText(_columnIndexOfErrorLog)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpVisualStyle: String
          _tmpVisualStyle = _stmt.getText(_columnIndexOfVisualStyle)
          val _tmpBgmEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBgmEnabled).toInt()
          _tmpBgmEnabled = _tmp != 0
          // Fields are passed by name, so the argument order here does not need to match the
          // column order.
          _item = VideoJobEntity(jobId = _tmpJobId, topicPrompt = _tmpTopicPrompt, aspectRatio =
              _tmpAspectRatio, language = _tmpLanguage, status = _tmpStatus, progressPercent =
              _tmpProgressPercent, currentStepText = _tmpCurrentStepText, title = _tmpTitle,
              thumbnailHeadline = _tmpThumbnailHeadline, outputVideoUri = _tmpOutputVideoUri,
              outputThumbnailUri = _tmpOutputThumbnailUri, errorLog = _tmpErrorLog, createdAt =
              _tmpCreatedAt, visualStyle = _tmpVisualStyle, bgmEnabled = _tmpBgmEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even if a column lookup or row mapping throws, so an early
        // exception does not leave it open.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the QUEUED row with the smallest createdAt, or null when none is queued. Reading does
   * not change the row's status, so the same row stays next until an update moves it off QUEUED.
   * Rows with equal createdAt come back in no fixed order.
   */
  public override suspend fun getNextQueuedJob(): VideoJobEntity? {
    val _sql: String =
        "SELECT * FROM video_jobs WHERE status = 'QUEUED' ORDER BY createdAt ASC LIMIT 1"
    // Runs as a read-only call without a transaction.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfJobId: Int = getColumnIndexOrThrow(_stmt, "jobId")
        val _columnIndexOfTopicPrompt: Int = getColumnIndexOrThrow(_stmt, "topicPrompt")
        val _columnIndexOfAspectRatio: Int = getColumnIndexOrThrow(_stmt, "aspectRatio")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgressPercent: Int = getColumnIndexOrThrow(_stmt, "progressPercent")
        val _columnIndexOfCurrentStepText: Int = getColumnIndexOrThrow(_stmt, "currentStepText")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfThumbnailHeadline: Int = getColumnIndexOrThrow(_stmt, "thumbnailHeadline")
        val _columnIndexOfOutputVideoUri: Int = getColumnIndexOrThrow(_stmt, "outputVideoUri")
        val _columnIndexOfOutputThumbnailUri: Int = getColumnIndexOrThrow(_stmt,
            "outputThumbnailUri")
        val _columnIndexOfErrorLog: Int = getColumnIndexOrThrow(_stmt, "errorLog")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfVisualStyle: Int = getColumnIndexOrThrow(_stmt, "visualStyle")
        val _columnIndexOfBgmEnabled: Int = getColumnIndexOrThrow(_stmt, "bgmEnabled")
        val _result: VideoJobEntity?
        if (_stmt.step()) {
          val _tmpJobId: String
          _tmpJobId = _stmt.getText(_columnIndexOfJobId)
          val _tmpTopicPrompt: String
          _tmpTopicPrompt = _stmt.getText(_columnIndexOfTopicPrompt)
          val _tmpAspectRatio: String
          _tmpAspectRatio = _stmt.getText(_columnIndexOfAspectRatio)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgressPercent: Int
          _tmpProgressPercent = _stmt.getLong(_columnIndexOfProgressPercent).toInt()
          val _tmpCurrentStepText: String
          _tmpCurrentStepText = _stmt.getText(_columnIndexOfCurrentStepText)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpThumbnailHeadline: String
          _tmpThumbnailHeadline = _stmt.getText(_columnIndexOfThumbnailHeadline)
          val _tmpOutputVideoUri: String?
          if (_stmt.isNull(_columnIndexOfOutputVideoUri)) {
            _tmpOutputVideoUri = null
          } else {
            _tmpOutputVideoUri = _stmt.getText(_columnIndexOfOutputVideoUri)
          }
          val _tmpOutputThumbnailUri: String?
          if (_stmt.isNull(_columnIndexOfOutputThumbnailUri)) {
            _tmpOutputThumbnailUri = null
          } else {
            _tmpOutputThumbnailUri = _stmt.getText(_columnIndexOfOutputThumbnailUri)
          }
          val _tmpErrorLog: String?
          if (_stmt.isNull(_columnIndexOfErrorLog)) {
            _tmpErrorLog = null
          } else {
            _tmpErrorLog = _stmt.getText(_columnIndexOfErrorLog)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpVisualStyle: String
          _tmpVisualStyle = _stmt.getText(_columnIndexOfVisualStyle)
          val _tmpBgmEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBgmEnabled).toInt()
          _tmpBgmEnabled = _tmp != 0
          _result = VideoJobEntity(jobId = _tmpJobId, topicPrompt = _tmpTopicPrompt, aspectRatio =
              _tmpAspectRatio, language = _tmpLanguage, status = _tmpStatus, progressPercent =
              _tmpProgressPercent, currentStepText = _tmpCurrentStepText, title = _tmpTitle,
              thumbnailHeadline = _tmpThumbnailHeadline, outputVideoUri = _tmpOutputVideoUri,
              outputThumbnailUri = _tmpOutputThumbnailUri, errorLog = _tmpErrorLog, createdAt =
              _tmpCreatedAt, visualStyle = _tmpVisualStyle, bgmEnabled = _tmpBgmEnabled)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts QUEUED rows; COUNT(*) always returns exactly one row, so the zero branch is only a
   * fallback.
   */
  public override suspend fun countQueued(): Int {
    val _sql: String = "SELECT COUNT(*) FROM video_jobs WHERE status = 'QUEUED'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count comes back as a Long in column 0 and is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status, progress and step text for one jobId. If no row has that jobId, nothing changes
   * and no error is raised. The caller chooses the status string, so the method enforces no
   * particular order of statuses.
   */
  public override suspend fun updateProgress(
    jobId: String,
    status: String,
    progressPercent: Int,
    currentStepText: String,
  ): Unit {
    val _sql: String =
        "UPDATE video_jobs SET status = ?, progressPercent = ?, currentStepText = ? WHERE jobId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Argument indexes follow the placeholders in the SQL: status 1, progressPercent 2,
        // currentStepText 3, jobId 4.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, progressPercent.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, currentStepText)
        _argIndex = 4
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every row in GENERATING_SCRIPT, GENERATING_MEDIA or RENDERING_VIDEO back to QUEUED. For
   * example, a row in GENERATING_MEDIA at 40 becomes QUEUED at 0 with empty step text. Rows that
   * are QUEUED, COMPLETED or FAILED, and every other column, stay as they are.
   */
  public override suspend fun resetStaleJobs(): Unit {
    val _sql: String =
        "UPDATE video_jobs SET status = 'QUEUED', progressPercent = 0, currentStepText = '' WHERE status IN ('GENERATING_SCRIPT', 'GENERATING_MEDIA', 'RENDERING_VIDEO')"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the UPDATE; it returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the row to FAILED with step text Failed and replaces errorLog with the given text.
   * progressPercent keeps whatever value it last had.
   */
  public override suspend fun markFailed(jobId: String, errorLog: String): Unit {
    val _sql: String =
        "UPDATE video_jobs SET status = 'FAILED', currentStepText = 'Failed', errorLog = ? WHERE jobId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // errorLog binds to the first placeholder and jobId to the second, in the order they
        // appear in the SQL.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, errorLog)
        _argIndex = 2
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks one job COMPLETED at 100 percent and stores its title, headline and output URIs.
   * errorLog is set to NULL, so a job that failed earlier and then completes keeps no old error
   * text.
   */
  public override suspend fun markCompleted(
    jobId: String,
    title: String,
    headline: String,
    videoUri: String?,
    thumbnailUri: String?,
  ): Unit {
    val _sql: String =
        "UPDATE video_jobs SET status = 'COMPLETED', progressPercent = 100, currentStepText = 'Completed', title = ?, thumbnailHeadline = ?, outputVideoUri = ?, outputThumbnailUri = ?, errorLog = NULL WHERE jobId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindText(_argIndex, headline)
        _argIndex = 3
        // A null URI is stored as SQL NULL, matching how the insert adapter writes the same
        // nullable columns.
        if (videoUri == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, videoUri)
        }
        _argIndex = 4
        if (thumbnailUri == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, thumbnailUri)
        }
        // jobId is always the last placeholder, at position 5, after the four values being set.
        _argIndex = 5
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resets one job to QUEUED with progress 0 and empty step text, whatever its current status.
   * Unlike resetStaleJobs it is not limited to working statuses. Title, outputs and errorLog are
   * left unchanged.
   */
  public override suspend fun requeue(jobId: String): Unit {
    val _sql: String =
        "UPDATE video_jobs SET status = 'QUEUED', progressPercent = 0, currentStepText = '' WHERE jobId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This DAO needs no type converters, so the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
