/*
 * Runs the batch worker as WorkManager drives it from the app's graph, and checks jobs, cached
 * files and the progress notification. Jobs go in through the app's batch queue, and each test
 * polls the DAO and the notification shadow with waitFor until a state is reached. Whether waitFor
 * idles the main looper decides if main-looper work, such as the render export, can advance. setUp
 * must start the provider server, reset stores and await the seeded slots before WorkManager is
 * initialised. The last test skips WorkManager and runs BatchQueueProcessor on a wrapped DAO with
 * a pipeline that always fails.
 */
package com.zendario.studio.worker

import android.app.Notification
import android.app.NotificationManager
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zendario.studio.app
import com.zendario.studio.awaitSeededSlots
import com.zendario.studio.core.config.AppConfig
import com.zendario.studio.core.network.SmartApiRouter
import com.zendario.studio.data.local.VideoJobDao
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.domain.queue.BatchQueueManager
import com.zendario.studio.domain.queue.BatchQueueProcessor
import com.zendario.studio.domain.queue.PipelineResult
import com.zendario.studio.domain.queue.StepUpdate
import com.zendario.studio.domain.queue.VideoPipeline
import com.zendario.studio.graph
import com.zendario.studio.resetStores
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The batch worker as WorkManager runs it from the app's own graph, providers answered by stubs/. */
@RunWith(RobolectricTestRunner::class)
class BatchQueueWorkerTest {
    /**
     * These are custom getters, so the DAO and the notification shadow are looked up on every
     * access rather than held in a field.
     */
    private val dao get() = graph<VideoJobDao>("videoJobDao")
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        stubs.StandInServer.ensureStarted()
        resetStores()
        // The image and voice roles need the seeded slots, as they are on any started app.
        awaitSeededSlots()
        // The app's own WorkManager configuration is used so that its worker factory builds the
        // worker.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
    }

    /** Leaves no worker running into the next test. */
    @After fun tearDown() {
        WorkManager.getInstance(app).cancelUniqueWork(BatchQueueManager.UNIQUE_WORK)
        // The main looper is idled here so the cancelled worker can finish and remove its notice
        // before the next test starts.
        waitFor(30_000, idleMain = true) { progressNotice() == null }
    }

    @Test fun twoPromptsEachRunToRenderFailThereAndTheLoopGoesOn() {
        val topics = listOf("volcanoes of iceland", "deep sea fish")
        // Both prompts are queued at once, and the loop below expects them to be handled one after
        // the other in this order.
        runBlocking { app.batchQueue.addJobs(topics, "16:9", "ENGLISH") }
        for ((index, topic) in topics.withIndex()) {
            // Media3 runs on the main looper, which the test holds still: the job waits at render.
            waitFor(60_000, idleMain = false) { job(topic).status == "RENDERING_VIDEO" }
            // The job is expected to have reached 75 percent progress when it arrives at
            // RENDERING_VIDEO.
            assertEquals(75, job(topic).progressPercent)
            // Only one job runs at a time, so while the first job renders, the second must still
            // be QUEUED.
            if (index == 0) assertEquals("QUEUED", job(topics[1]).status)
            // The scripted answer is derived from the topic alone, so asking again gives the same
            // scenes the worker received.
            val scenes = runBlocking {
                graph<SmartApiRouter>("smartApiRouter").generateScript(topic, "ENGLISH", AppConfig.visualStyles.first(), "16:9")
            }.scenes
            val dir = File(app.cacheDir, "temp_jobs/${job(topic).jobId}")
            for (n in scenes.map { it.sceneNumber }) {
                // inJustDecodeBounds reads only the image header, so a positive outWidth shows the
                // file decodes without loading any pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(File(dir, "scene-$n.jpg").path, bounds)
                assertTrue("image of scene $n", bounds.outWidth > 0)
                assertTrue("narration of scene $n", File(dir, "scene-$n.audio").length() > 0)
            }
            // The number of .jpg files must equal the scene count, so no image is missing and none
            // is left over.
            assertEquals(scenes.size, dir.list { _, name -> name.endsWith(".jpg") }!!.size)

            val notice = progressNotice()!!
            assertEquals(topic, notice.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Rendering video", notice.extras.getString(Notification.EXTRA_TEXT))
            assertEquals("Cancel", notice.actions.single().title)

            // Robolectric has no codecs, so the export fails and the error is kept on the job.
            waitFor(60_000, idleMain = true) { job(topic).status == "FAILED" }
            val error = job(topic).errorLog!!
            assertTrue(error, error.startsWith("java.lang.IllegalStateException") && "Media3VideoRenderer" in error)
        }
        // Although both jobs fail, the worker itself still ends SUCCEEDED, and its notice is
        // cleared.
        waitFor(10_000, idleMain = true) { work().state == WorkInfo.State.SUCCEEDED }
        assertNull(progressNotice())
    }

    @Test fun cancelActionStopsTheWorkerAndRequeuesTheLiveJob() {
        runBlocking { app.batchQueue.addJobs(listOf("honey bees"), "9:16", "ENGLISH") }
        // The main looper is not idled, so the job is caught mid-pipeline while the cancel is
        // sent.
        waitFor(60_000, idleMain = false) { job("honey bees").status == "GENERATING_MEDIA" }

        // Sending the action's PendingIntent is what a user's tap on Cancel does.
        progressNotice()!!.actions.single { it.title == "Cancel" }.actionIntent.send()
        waitFor(60_000, idleMain = true) { progressNotice() == null }
        assertEquals(WorkInfo.State.CANCELLED, work().state)
        val job = job("honey bees")
        // The interrupted job is put back as QUEUED with progress 0 rather than being marked
        // failed.
        assertEquals("QUEUED" to 0, job.status to job.progressPercent)
    }

    @Test fun appStartEnqueuesTheWorkerAgainWhenJobsAreQueued() {
        runBlocking {
            // The job goes straight into the DAO rather than through addJobs, so the work checked
            // below has to come from app.onCreate.
            dao.insert(VideoJobEntity("left", "paper boats", "16:9", "ENGLISH", "QUEUED", 0, "", "", "", null, null, null, 1L))
        }
        // The same start-up code, now over a store that holds a queued job, as after a relaunch.
        app.onCreate()
        waitFor(60_000, idleMain = false) { job("paper boats").status != "QUEUED" }
        assertEquals(WorkInfo.State.RUNNING, work().state)
    }

    @Test fun jobsAddedAfterTheQueueLookedEmptyAreAllHandledByTheRunningWorker() = runBlocking {
        val real = dao
        var added = false
        // Two prompts arrive just after the first lookup finds the queue empty.
        val lateDao = object : VideoJobDao by real {
            override suspend fun getNextQueuedJob(): VideoJobEntity? {
                val next = real.getNextQueuedJob()
                // On the first empty answer the two jobs are inserted but null is still returned,
                // so they are handled only if the processor looks again after an empty lookup.
                if (next == null && !added) {
                    added = true
                    listOf("late one", "late two").forEachIndexed { i, topic ->
                        real.insert(VideoJobEntity("late$i", topic, "16:9", "ENGLISH", "QUEUED", 0, "", "", "", null, null, null, i + 1L))
                    }
                }
                return next
            }
        }
        val failing = object : VideoPipeline {
            // error throws an IllegalStateException, so each job fails without rendering anything.
            override suspend fun process(job: VideoJobEntity, steps: StepUpdate): PipelineResult = error("no render")
        }
        BatchQueueProcessor(lateDao, failing, File(app.cacheDir, "temp_jobs")).run()
        assertEquals(listOf("FAILED", "FAILED"), listOf("late one", "late two").map { job(it).status })
    }

    /**
     * This reads the first emission of observeAll, and single throws if no job, or more than one
     * job, has this topic.
     */
    private fun job(topic: String): VideoJobEntity =
        runBlocking { dao.observeAll().first() }.single { it.topicPrompt == topic }

    /**
     * single assumes exactly one WorkInfo exists under the unique work name.
     */
    private fun work(): WorkInfo =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(BatchQueueManager.UNIQUE_WORK).get().single()

    private fun progressNotice(): Notification? = notifications.getNotification(1001)

    /**
     * It polls every 20 ms, so a 60_000 ms timeout allows about 3000 checks. When the timeout
     * passes, it fails with all jobs and the WorkInfo in the message.
     */
    private fun waitFor(timeoutMs: Long, idleMain: Boolean, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out: ${runBlocking { dao.observeAll().first() }} ${work()}" }
            if (idleMain) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
