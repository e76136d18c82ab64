/*
 * Tests three parts of the Settings tab: the routing mode chips, clearing the temp cache, and
 * regenerating the latest completed job. openSettings opens the tab and waits for Regenerate
 * latest. Each result is read back from RoutingModeStore, the cache files, the VideoJobDao rows or
 * the unique batch work.
 */
package com.zendario.studio.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isSelected
import androidx.work.WorkManager
import com.zendario.studio.MainActivity
import com.zendario.studio.PastOnboarding
import com.zendario.studio.app
import com.zendario.studio.core.network.RoutingMode
import com.zendario.studio.core.network.RoutingModeStore
import com.zendario.studio.data.local.VideoJobDao
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.domain.queue.BatchQueueManager
import com.zendario.studio.graph
import com.zendario.studio.shows
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStudioScreenTest {
    @get:Rule(order = 0) val pastOnboarding = PastOnboarding()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val jobs get() = graph<VideoJobDao>("videoJobDao")

    private fun openSettings() {
        compose.shows("Settings")
        compose.onNodeWithText("Settings").performClick()
        compose.shows("Regenerate latest")
    }

    /**
     * Jobs are 9:16, ENGLISH, at 100 percent, with the title Title <id>; only the id, status and
     * creation time vary.
     */
    private fun job(id: String, status: String, createdAt: Long) = VideoJobEntity(
        id, "topic $id", "9:16", "ENGLISH", status, 100, "", "Title $id", "", null, null, null, createdAt,
    )

    @Test
    fun routingModeIsStored() {
        openSettings()
        compose.onNodeWithText("Paid first").performClick()
        // The chip turns selected once the router has stored the mode.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Paid first") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(RoutingMode.PAID_FIRST, runBlocking { graph<RoutingModeStore>("routingModeStore").current() })
    }

    @Test
    fun clearEmptiesTheTempCache() {
        // Two files of 1536 bytes each total 3072 bytes, shown as 3 KB. One sits under temp_jobs
        // and one under thumb_bg.
        val cache = listOf("temp_jobs/a/scene.wav", "thumb_bg/j.jpg").map { File(app.cacheDir, it) }
        // Parent directories are created first because writeBytes does not create them.
        cache.forEach { it.parentFile!!.mkdirs(); it.writeBytes(ByteArray(1536)) }
        openSettings()
        compose.shows("Temp cache: 3 KB")
        compose.onNodeWithText("Clear").performClick()
        compose.shows("Temp cache cleared")
        compose.shows("Temp cache: 0 KB")
        // Clear must delete the files themselves in both folders.
        cache.forEach { assertFalse(it.exists()) }
    }

    @Test
    fun regenerateRequeuesTheLatestCompletedJob() {
        openSettings()
        compose.onNodeWithText("Regenerate latest").performScrollTo().performClick()
        // Before any rows exist there is no completed job, so only the message is shown.
        compose.shows("No completed video to regenerate")

        runBlocking {
            // The failed job is the newest, so latest has to mean the newest COMPLETED job, new,
            // not the newest job of any status. The older job, old, stays as it is.
            jobs.insert(job("failed", "FAILED", 3))
            jobs.insert(job("new", "COMPLETED", 2))
            jobs.insert(job("old", "COMPLETED", 1))
        }
        compose.onNodeWithText("Regenerate latest").performScrollTo().performClick()
        compose.shows("Regenerating Title new")
        val rows = runBlocking { jobs.observeAll().first() }.associate { it.jobId to it.status }
        // Only new is requeued; the other two rows keep their statuses.
        assertEquals(mapOf("failed" to "FAILED", "new" to "QUEUED", "old" to "COMPLETED"), rows)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BatchQueueManager.UNIQUE_WORK).get()
        assertTrue(work.isNotEmpty())
    }
}
