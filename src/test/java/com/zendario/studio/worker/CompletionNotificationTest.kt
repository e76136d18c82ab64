/*
 * Checks the worker's completion notification and where its tap leads. Under Robolectric no render
 * succeeds, so the notification is built by reflectively calling the worker's private builder on a
 * hand-made COMPLETED job. Its content intent is then replayed into MainActivity twice: once as
 * the launch intent, and once through newIntent on an already open activity. setUp resets the
 * stores and marks onboarding done before any activity is built.
 */
package com.zendario.studio.worker

import android.app.Notification
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.testing.TestListenableWorkerBuilder
import com.zendario.studio.MainActivity
import com.zendario.studio.app
import com.zendario.studio.core.network.OnboardingStore
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.graph
import com.zendario.studio.resetStores
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Under Robolectric no render succeeds, so no job reaches onCompleted; the completion notification
 * is built by the worker's own (private) builder, and its content intent is handed to MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class CompletionNotificationTest {
    /**
     * The rule is empty because the activities are built by Robolectric rather than by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() {
        resetStores()
        runBlocking { graph<OnboardingStore>("onboardingStore").markDone() }
    }

    @Test fun completionIntentOpensTheQueueTabAtLaunchAndWhileOpen() {
        val notice = completionNotice()
        // The title comes from the job's title field, "Volcanoes", not from its lower-case topic.
        assertEquals("Volcanoes", notice.extras.getString(Notification.EXTRA_TITLE))
        val intent = shadowOf(notice.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        // Each launch gets its own copy of the saved intent.
        val launched = Robolectric.buildActivity(MainActivity::class.java, Intent(intent)).setup()
        // The stores are empty, so the queue tab shows its empty state.
        awaitText("No videos yet")
        launched.pause().stop().destroy()

        // An open activity gets the intent through onNewIntent (CLEAR_TOP | SINGLE_TOP).
        val open = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Opened without the intent, the activity shows a different screen, and only newIntent
        // switches it.
        awaitText("Add prompt")
        open.newIntent(Intent(intent))
        awaitText("No videos yet")
    }

    private fun completionNotice(): Notification {
        // The app's worker factory builds the worker with its real dependencies.
        val worker = TestListenableWorkerBuilder<BatchQueueWorker>(app).setWorkerFactory(app.workerFactory).build()
        val job = VideoJobEntity("j1", "volcanoes", "16:9", "ENGLISH", "COMPLETED", 100, "", "Volcanoes", "", null, null, null, 1L)
        // The method is looked up by its VideoJobEntity parameter and made accessible because it
        // is private.
        val build = BatchQueueWorker::class.java.getDeclaredMethod("completionNotification", VideoJobEntity::class.java)
        return build.apply { isAccessible = true }.invoke(worker, job) as Notification
    }

    /**
     * waitUntil fails after 10 seconds if no node carries the text.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}
