/*
 * Application entry point that gives WorkManager a Hilt worker factory. On start it seeds the
 * default API slots and revives the batch queue worker, both on a background coroutine.
 */
package com.zendario.studio

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.zendario.studio.data.local.ApiSlotDao
import com.zendario.studio.data.local.defaultApiSlots
import com.zendario.studio.domain.queue.BatchQueueManager
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@HiltAndroidApp
class ZendaRioApplication : Hilt_ZendaRioApplication(), Configuration.Provider {

    @Inject lateinit var apiSlotDao: ApiSlotDao
    @Inject lateinit var batchQueue: BatchQueueManager
    @Inject lateinit var workerFactory: HiltWorkerFactory

    /**
     * SupervisorJob stops one failed child from cancelling the scope, and Dispatchers.IO keeps the
     * DAO calls off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    override fun onCreate() {
        super.onCreate()
        appScope.launch {
            // Seeding only an empty table keeps edited slots across restarts. The queue check runs
            // after it in the same coroutine.
            if (apiSlotDao.count() == 0) {
                apiSlotDao.insertAll(defaultApiSlots())
            }
            // restart the worker if anything is still queued
            batchQueue.ensureWorkerRunningIfQueued()
        }
    }
}
