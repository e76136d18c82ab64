package com.zendario.studio.worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import com.zendario.studio.domain.queue.BatchQueueManager

/**
 * Target of the progress notification's Cancel action; stops the whole batch queue, not only the
 * job being shown.
 */
class CancelQueueReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        WorkManager.getInstance(context).cancelUniqueWork(BatchQueueManager.UNIQUE_WORK)
    }
}
