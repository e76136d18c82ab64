/*
 * Runs the batch video queue as a long-lived WorkManager job that is shown by a foreground
 * notification. doWork promotes the worker to the foreground, then passes BatchQueueProcessor two
 * callbacks. Each step redraws one shared progress notification under PROGRESS_ID. Each finished
 * job posts its own notification, keyed by the hash of its job ID, which opens the Queue tab. The
 * progress notification is cleared when processing returns or is cancelled.
 */
package com.zendario.studio.worker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.zendario.studio.MainActivity
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.domain.queue.BatchQueueProcessor
import com.zendario.studio.ui.Tab
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.CancellationException

@HiltWorker
class BatchQueueWorker @AssistedInject constructor(@Assisted context: Context, @Assisted params: WorkerParameters, private val processor: BatchQueueProcessor) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val notifications = applicationContext.getSystemService(NotificationManager::class.java)!!
        // The channel is created before setForeground, because on API 26 and up a notification
        // needs an existing channel.
        ensureChannel(notifications)
        // Progress 0 shows an indeterminate bar until the first step arrives.
        setForeground(foreground("Starting the queue", 0))
        try {
            // Every step reuses PROGRESS_ID, so it replaces the same notification. Completion
            // notifications use the job ID hash, so each finished job keeps its own entry, and
            // jobs with equal hashes replace each other.
            processor.run(
                onStep = { job, _, progress, step -> notifications.notify(PROGRESS_ID, progressNotification(job, progress, step)) },
                onCompleted = { job -> notifications.notify(job.jobId.hashCode(), completionNotification(job)) }
            )
            notifications.cancel(PROGRESS_ID)
            return Result.success()
        } catch (error: CancellationException) {
            // The progress notification is cleared first, and the cancellation is then rethrown so
            // WorkManager still sees the work as stopped.
            notifications.cancel(PROGRESS_ID)
            throw error
        }
    }

    private fun foreground(text: String, progress: Int): ForegroundInfo {
        // The media processing type is used from API 35 onward, and older versions fall back to
        // data sync.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        return ForegroundInfo(PROGRESS_ID, progressNotification(null, progress, text), type)
    }

    /**
     * Progress is clamped to 0..100, so 42 shows 42% and 150 shows 100%. Any value of 0 or below
     * makes the bar indeterminate. A null job uses the app name as the title.
     */
    private fun progressNotification(job: VideoJobEntity?, progress: Int, step: String): Notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(job?.topicPrompt ?: "AI Creator Studio")
        .setContentText(step)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setProgress(100, progress.coerceIn(0, 100), progress <= 0)
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelPendingIntent())
        .build()

    private fun completionNotification(job: VideoJobEntity): Notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(job.title.ifBlank { "Video ready" })
        .setContentText(job.topicPrompt)
        .setAutoCancel(true)
        .setContentIntent(galleryPendingIntent(job.jobId.hashCode()))
        .build()

    private fun cancelPendingIntent(): PendingIntent {
        val intent = Intent(applicationContext, CancelQueueReceiver::class.java)
        // Because the request code is always 1 and FLAG_UPDATE_CURRENT is set, every progress
        // notification shares one broadcast PendingIntent to CancelQueueReceiver.
        return PendingIntent.getBroadcast(applicationContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun galleryPendingIntent(requestCode: Int): PendingIntent {
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_START_TAB, Tab.Queue.route)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The per-job request code keeps each completion's PendingIntent distinct. CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity, which receives the Queue tab route extra.
        return PendingIntent.getActivity(applicationContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun ensureChannel(notifications: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps progress updates quiet, and creating the channel again with the
            // same ID does not duplicate it.
            notifications.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Queue", NotificationManager.IMPORTANCE_LOW))
        }
    }

    private companion object {
        const val CHANNEL_ID = "ai_creator_queue"
        const val PROGRESS_ID = 1001
    }
}
