/*
 * Room row for one video job in the video_jobs table, keyed by jobId; the visualStyle and
 * bgmEnabled defaults match the column defaults that MIGRATION_1_2 backfills into existing rows.
 */
package com.zendario.studio.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "video_jobs")
data class VideoJobEntity(
    @PrimaryKey val jobId: String,
    val topicPrompt: String,
    val aspectRatio: String,
    val language: String,
    val status: String,
    val progressPercent: Int,
    val currentStepText: String,
    val title: String,
    val thumbnailHeadline: String,
    val outputVideoUri: String?,
    val outputThumbnailUri: String?,
    val errorLog: String?,
    val createdAt: Long,
    val visualStyle: String = "3D Pixar",
    val bgmEnabled: Boolean = true
)
