/*
 * Runs queued video jobs one at a time through the pipeline, recording each outcome in the DAO.
 * run resets stale jobs and recreates the temp root, then keeps fetching the next queued job until
 * none is left. handle wraps progress reporting so each step is stored before the caller's onStep
 * sees it. It then marks the job completed, failed or requeued.
 */
package com.zendario.studio.domain.queue

import com.zendario.studio.core.model.JobStatus
import com.zendario.studio.data.local.VideoJobDao
import com.zendario.studio.data.local.VideoJobEntity
import java.io.File
import java.util.concurrent.CancellationException

class BatchQueueProcessor(
    private val jobs: VideoJobDao,
    private val pipeline: VideoPipeline,
    private val tempRoot: File,
) {
    suspend fun run(
        onStep: suspend (VideoJobEntity, String, Int, String) -> Unit = { _, _, _, _ -> },
        onCompleted: suspend (VideoJobEntity) -> Unit = {},
    ) {
        // Runs before any job is fetched, and the temp root is wiped before any job starts.
        jobs.resetStaleJobs()
        tempRoot.deleteRecursively()
        tempRoot.mkdirs()

        var pending = jobs.getNextQueuedJob()
        while (pending != null) {
            handle(pending, onStep, onCompleted)
            pending = jobs.getNextQueuedJob()
        }

        // More lookups once the queue looked empty, so jobs added meanwhile are all handled while
        // KEEP enqueues no second worker.
        var next = jobs.getNextQueuedJob()
        while (next != null) {
            handle(next, onStep, onCompleted)
            next = jobs.getNextQueuedJob()
        }
    }

    private suspend fun handle(
        job: VideoJobEntity,
        onStep: suspend (VideoJobEntity, String, Int, String) -> Unit,
        onCompleted: suspend (VideoJobEntity) -> Unit,
    ) {
        val id = job.jobId
        try {
            // Each step is written to the database first, then forwarded to the caller's callback.
            val update = object : StepUpdate {
                override suspend fun onStep(status: String, progressPercent: Int, currentStepText: String) {
                    jobs.updateProgress(id, status, progressPercent, currentStepText)
                    onStep(job, status, progressPercent, currentStepText)
                }
            }
            val result = pipeline.process(job, update)
            // Reached only if process returns normally; the job's temp folder is deleted only
            // after the row is marked completed.
            jobs.markCompleted(id, result.title, result.headline, result.videoUri, result.thumbnailUri)
            File(tempRoot, id).deleteRecursively()
            // Builds the completed job in memory with the same values given to markCompleted, so
            // onCompleted needs no re-read.
            val completed = job.copy(
                status = JobStatus.COMPLETED,
                progressPercent = 100,
                currentStepText = "Completed",
                title = result.title,
                thumbnailHeadline = result.headline,
                outputVideoUri = result.videoUri,
                outputThumbnailUri = result.thumbnailUri,
            )
            onCompleted(completed)
        } catch (exception: CancellationException) {
            jobs.requeue(id)
            throw exception
        } catch (exception: Exception) {
            // Any other error is stored with its stack trace and not rethrown, so run moves on to
            // the next job.
            jobs.markFailed(id, exception.stackTraceToString())
        }
    }
}
