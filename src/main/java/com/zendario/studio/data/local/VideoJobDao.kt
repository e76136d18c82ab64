/*
 * Declares the Room queries on video_jobs that run the job queue. A job is inserted, fetched as
 * the oldest QUEUED row, moved through status strings by updateProgress, and ended by
 * markCompleted or markFailed. requeue and resetStaleJobs send jobs back to QUEUED.
 */
package com.zendario.studio.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoJobDao {
    /**
     * REPLACE overwrites any row with the same jobId, so inserting again resets every column of
     * that job.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(job: VideoJobEntity)

    @Query("SELECT * FROM video_jobs ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<VideoJobEntity>>

    /**
     * Oldest first, so queued jobs run in creation order; returns null when none is queued.
     */
    @Query("SELECT * FROM video_jobs WHERE status = 'QUEUED' ORDER BY createdAt ASC LIMIT 1")
    suspend fun getNextQueuedJob(): VideoJobEntity?

    @Query("UPDATE video_jobs SET status = :status, progressPercent = :progressPercent, currentStepText = :currentStepText WHERE jobId = :jobId")
    suspend fun updateProgress(jobId: String, status: String, progressPercent: Int, currentStepText: String)

    @Query("UPDATE video_jobs SET status = 'COMPLETED', progressPercent = 100, currentStepText = 'Pipeline complete.', title = :title, thumbnailHeadline = :headline, outputVideoUri = :videoUri, outputThumbnailUri = :thumbnailUri WHERE jobId = :jobId")
    suspend fun markCompleted(jobId: String, title: String, headline: String, videoUri: String?, thumbnailUri: String?)

    @Query("UPDATE video_jobs SET status = 'FAILED', errorLog = :errorLog, currentStepText = 'Pipeline aborted.' WHERE jobId = :jobId")
    suspend fun markFailed(jobId: String, errorLog: String)

    @Query("UPDATE video_jobs SET status = 'QUEUED', errorLog = NULL, currentStepText = 'Requeued.', progressPercent = 0 WHERE jobId = :jobId")
    suspend fun requeue(jobId: String)

    /**
     * Changes only the status, so progress and step text keep their old values.
     */
    @Query("UPDATE video_jobs SET status = 'QUEUED' WHERE status IN ('PROCESSING', 'IDEATING', 'WRITING_SCRIPT', 'RENDERING_MEDIA', 'ASSEMBLING', 'THUMBNAIL')")
    suspend fun resetStaleJobs()

    @Query("SELECT COUNT(*) FROM video_jobs WHERE status = 'QUEUED'")
    suspend fun countQueued(): Int
}
