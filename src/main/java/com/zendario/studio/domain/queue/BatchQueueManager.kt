/*
 * Saves prompts as queued video jobs in the local database, then starts one WorkManager worker to
 * process them. addJobs inserts the rows and then calls ensureWorkerRunning.
 * ensureWorkerRunningIfQueued enqueues only when queued rows exist. Because every request uses the
 * same unique name with the KEEP policy, only one batch worker exists at a time.
 */
package com.zendario.studio.domain.queue

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zendario.studio.core.config.AppConfig
import com.zendario.studio.core.model.JobStatus
import com.zendario.studio.data.local.VideoJobDao
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.worker.BatchQueueWorker
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BatchQueueManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val jobs: VideoJobDao
) {
    suspend fun addJobs(
        prompts: List<String>,
        aspectRatio: String,
        language: String,
        visualStyle: String = AppConfig.visualStyles.first(),
        bgmEnabled: Boolean = true
    ) {
        // Blank or whitespace-only prompts are dropped before the count check, so five prompts
        // plus blanks pass, while all-blank input throws IllegalArgumentException.
        val cleanPrompts = prompts.map { it.trim() }.filter { it.isNotEmpty() }
        require(cleanPrompts.size in 1..5) { "Add 1 to 5 prompts" }
        val created = System.currentTimeMillis()
        // Each job gets the shared timestamp plus its index, so a batch created at 1000 ms gets
        // 1000, 1001 and 1002, which keeps the values distinct and in prompt order.
        cleanPrompts.forEachIndexed { index, prompt ->
            jobs.insert(
                VideoJobEntity(
                    UUID.randomUUID().toString(),
                    prompt,
                    aspectRatio,
                    language,
                    JobStatus.QUEUED,
                    0,
                    "",
                    "",
                    "",
                    null,
                    null,
                    null,
                    created + index,
                    visualStyle,
                    bgmEnabled
                )
            )
        }
        // Runs after every insert, so the rows exist before a newly enqueued worker starts.
        ensureWorkerRunning()
    }

    suspend fun ensureWorkerRunningIfQueued() {
        // A zero count leaves WorkManager untouched.
        if (jobs.countQueued() > 0) ensureWorkerRunning()
    }

    /**
     * Enqueues the batch worker as unique work; a worker that is already queued or running is kept.
     */
    fun ensureWorkerRunning() {
        val request = OneTimeWorkRequest.Builder(BatchQueueWorker::class.java).build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.KEEP, request)
    }

    companion object {
        const val UNIQUE_WORK = "ai_creator_batch_queue"
    }
}
