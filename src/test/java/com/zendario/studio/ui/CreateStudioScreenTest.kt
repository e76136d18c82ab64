/*
 * Exercises the create screen of MainActivity: the prompt fields, the option chips, the Add to
 * queue button and the Edge TTS debug tool. Queued prompts are checked as rows in the VideoJobDao
 * and by the presence of unique work under BatchQueueManager.UNIQUE_WORK.
 */
package com.zendario.studio.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import com.zendario.studio.MainActivity
import com.zendario.studio.PastOnboarding
import com.zendario.studio.app
import com.zendario.studio.data.local.VideoJobDao
import com.zendario.studio.domain.queue.BatchQueueManager
import com.zendario.studio.graph
import com.zendario.studio.shows
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

// Tall enough that the chip rows are on screen: performScrollTo scrolls only a chip's own row.
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner::class)
class CreateStudioScreenTest {
    @get:Rule(order = 0) val pastOnboarding = PastOnboarding()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val jobs get() = graph<VideoJobDao>("videoJobDao")

    /**
     * onNodeWithText fails on zero or several matches, so each label clicked this way must appear
     * exactly once on screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun promptsAreQueuedWithTheFormsChoices() {
        compose.shows("Add to queue")
        // The surrounding spaces must be trimmed from the stored prompt, as the later assertion
        // expects Cats in space.
        compose.onNodeWithText("Prompt 1").performTextInput(" Cats in space ")
        click("Add prompt")
        compose.onNodeWithText("Prompt 2").performTextInput("Dogs at sea")
        // Each chip is tapped once. The rows below must then hold the language as URDU and
        // bgmEnabled as false.
        listOf("16:9", "Urdu", "Anime", "Background music").forEach(::click)
        click("Add to queue")
        compose.shows("Added to the batch queue")
        compose.shows("Queued: 2")

        val rows = runBlocking { jobs.observeAll().first() }
        // Prompt 2's job comes first in the order observeAll returns.
        assertEquals(listOf("Dogs at sea", "Cats in space"), rows.map { it.topicPrompt })
        rows.forEach {
            assertEquals(listOf("QUEUED", "16:9", "URDU", "Anime", false), listOf(it.status, it.aspectRatio, it.language, it.visualStyle, it.bgmEnabled))
        }
        // Queuing must also enqueue the unique batch work; get() blocks on WorkManager's future.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(BatchQueueManager.UNIQUE_WORK).get().isNotEmpty())
    }

    /** The form stops at five fields, so six prompts can't be entered; the refusal left to check is zero. */
    @Test
    fun zeroPromptsAreRefusedAndASixthFieldIsNotOffered() {
        compose.shows("Add to queue")
        click("Add to queue")
        compose.shows("Add 1 to 5 prompts")
        assertEquals(0, runBlocking { jobs.observeAll().first() }.size)

        // Four taps from the single starting field make five fields, and after that no Add prompt
        // node exists.
        repeat(4) { click("Add prompt") }
        compose.shows("Prompt 5")
        assertTrue(compose.onAllNodes(hasText("Add prompt")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun edgeTtsDebugToolReportsWordTimings() {
        // Robolectric's MediaPlayer plays only sources it has media info for.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        compose.shows("Test Edge TTS MP3s")
        click("Test Edge TTS MP3s")
        // Each result line shows the language, a sample word and text after @, matched as a
        // substring.
        compose.shows("English: weather @ ", substring = true)
        compose.shows("Urdu: موسم @ ", substring = true)
    }
}
