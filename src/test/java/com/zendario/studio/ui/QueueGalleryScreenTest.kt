/*
 * Tests the Queue & Gallery tab on three jobs inserted before each test: one queued, one failed
 * with HTTP 500, and one completed with a title. Cancel and Retry are checked in the job rows and
 * in the unique batch work. The thumbnail editor is checked for regenerating a background from
 * StandInServer, saving a PNG through a registered output stream, and opening when the stored link
 * points at a missing file.
 */
package com.zendario.studio.ui

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkManager
import com.zendario.studio.MainActivity
import com.zendario.studio.PastOnboarding
import com.zendario.studio.app
import com.zendario.studio.data.local.VideoJobDao
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.domain.queue.BatchQueueManager
import com.zendario.studio.graph
import com.zendario.studio.shows
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough for all three rows of the lazy list to be composed.
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner::class)
class QueueGalleryScreenTest {
    @get:Rule(order = 0) val pastOnboarding = PastOnboarding()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val jobs get() = graph<VideoJobDao>("videoJobDao")

    /**
     * Every job has 16:9, ENGLISH, progress 40 and the headline Headline <id>; only the status,
     * creation time, title and error differ.
     */
    private fun job(id: String, status: String, createdAt: Long, title: String = "", error: String? = null) =
        VideoJobEntity(id, "topic $id", "16:9", "ENGLISH", status, 40, "", title, "Headline $id", null, null, error, createdAt)

    /**
     * Reads a fresh snapshot and fails unless exactly one row has this id.
     */
    private fun row(id: String) = runBlocking { jobs.observeAll().first() }.single { it.jobId == id }

    @Before
    fun openQueue() {
        runBlocking {
            // createdAt values 3, 2 and 1 make waiting the newest job and done the oldest.
            jobs.insert(job("waiting", "QUEUED", 3))
            jobs.insert(job("broken", "FAILED", 2, error = "HTTP 500"))
            jobs.insert(job("done", "COMPLETED", 1, title = "Done title"))
        }
        compose.shows("Queue & Gallery")
        compose.onNodeWithText("Queue & Gallery").performClick()
        // Waiting for one text from each job makes sure all three rows are composed before the
        // test acts.
        compose.shows("Done title")
        compose.shows("topic waiting")
        compose.shows("HTTP 500")
    }

    @Test
    fun cancelMarksAWaitingJobAndRetryRequeuesAFailedOne() {
        // onNodeWithText needs exactly one match, so only one row, the queued job's, may offer
        // Cancel.
        compose.onNodeWithText("Cancel").performClick()
        // A cancelled job stays in the table as FAILED with errorLog Cancelled.
        compose.waitUntil(10_000) { row("waiting").errorLog == "Cancelled" }
        assertEquals("FAILED", row("waiting").status)

        // Newest first: the cancelled job's Retry, then the failed job's.
        compose.shows("Cancelled")
        compose.onAllNodesWithText("Retry")[1].performClick()
        compose.waitUntil(10_000) { row("broken").status == "QUEUED" }
        // The requeue resets progress from 40 to 0.
        assertEquals(0, row("broken").progressPercent)
        // The worker is ensured after the requeue resumes on the main thread.
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(BatchQueueManager.UNIQUE_WORK).get().isNotEmpty()
        }
    }

    @Test
    fun thumbnailEditorRegeneratesFromTheStandInAndSavesToMediaStore() {
        compose.onNodeWithText("Edit thumbnail").performScrollTo().performClick()
        compose.shows("Edit Thumbnail")
        compose.shows("Headline done")

        compose.onNodeWithText("Regenerate").performScrollTo().performClick()
        compose.shows("Background updated", timeoutMs = 30_000)
        // Regenerating must write the background to thumb_bg/<jobId>.jpg in the cache at 1280x720.
        val background = BitmapFactory.decodeFile(File(app.cacheDir, "thumb_bg/done.jpg").path)
        assertEquals(1280 to 720, background.width to background.height)

        // Robolectric has no MediaStore: the first inserted image gets id 1, and its stream is ours.
        val png = ByteArrayOutputStream()
        val uri = "content://media/external/images/media/1"
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse(uri), png)
        // Save stays disabled until the preview is ready, so the test waits for an enabled Save
        // node before clicking.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // The saved URI appears on screen once the write has finished.
        compose.shows(uri, timeoutMs = 30_000)
        val saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        assertEquals(1280 to 720, saved.width to saved.height)
    }

    @Test
    fun thumbnailEditorOpensOverAStaleThumbnailLink() {
        val gone = Uri.fromFile(File(app.cacheDir, "deleted.png")).toString()
        // gone points at a cache file that is never written, and it is passed to markCompleted for
        // the done job.
        runBlocking { jobs.markCompleted("done", "Done title", "Headline done", null, gone) }

        compose.onNodeWithText("Edit thumbnail").performScrollTo().performClick()
        compose.shows("Headline done")
        // The preview is drawn on the plain fallback canvas, so it can be saved.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }
}
