/*
 * Presses the render test button on a freshly reset app whose onboarding is marked done, and waits
 * until no Rendering text remains. It then checks that a codec or frame-processing failure is
 * shown and that the button is enabled again. Last, it checks the files left in render_test in the
 * cache: three 720x1280 scene JPEGs and three WAV files whose sizes follow from their durations.
 */
package com.zendario.studio.ui

import android.graphics.BitmapFactory
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.zendario.studio.MainActivity
import com.zendario.studio.app
import com.zendario.studio.core.network.OnboardingStore
import com.zendario.studio.graph
import com.zendario.studio.resetStores
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric has no codecs and no GL, so the Transformer fails to make its audio encoder (the
 * narration and the background music need one) or to process the first video frame, whichever
 * comes first; the render test must get that far and show it.
 */
@RunWith(RobolectricTestRunner::class)
class RenderTestButtonTest {
    /**
     * An empty compose rule launches no activity, so the stores can be reset and onboarding marked
     * done before ActivityScenario starts MainActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun renderTestWritesTheSamplesRunsTheRendererAndShowsItsFailure() {
        resetStores()
        runBlocking { graph<OnboardingStore>("onboardingStore").markDone() }
        ActivityScenario.launch(MainActivity::class.java).use {
            val button = compose.onNodeWithText("Render Test 50s Short").performScrollTo()
            button.performClick()
            compose.onNodeWithText("Rendering 0%").assertExists()
            // The button stays disabled while a render runs.
            button.assertIsNotEnabled()

            // The loop drives the main looper itself: each pass idles it and sleeps 50 ms, for at
            // most 60 seconds.
            val deadline = System.currentTimeMillis() + 60_000
            while (compose.onAllNodes(hasText("Rendering", substring = true)).fetchSemanticsNodes().isNotEmpty()) {
                check(System.currentTimeMillis() < deadline) { "render test still running" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            compose.onNode(
                hasText("Codec exception: CodecInfo{type=AudioEncoder", substring = true) or
                    hasText("Video frame processing error")
            ).assertExists()
            button.assertIsEnabled()
        }

        val dir = File(app.cacheDir, "render_test")
        for (scene in 0..2) {
            // inJustDecodeBounds fills only outWidth and outHeight, without decoding a bitmap.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(File(dir, "scene-$scene.jpg").path, bounds)
            assertEquals(720 to 1280, bounds.outWidth to bounds.outHeight)
            // 22050 Hz, 16-bit mono for 2000, 2500, 3000 ms after a 44-byte header.
            val wav = File(dir, "scene-$scene.wav").readBytes()
            // For scene 1, 2500 ms gives 22050 * 2 * 2500 / 1000 = 110250 bytes of samples; adding
            // 44 gives 110294.
            assertEquals(44 + 22_050 * 2 * (2_000 + scene * 500) / 1_000, wav.size)
            assertEquals("RIFF", String(wav, 0, 4, Charsets.US_ASCII))
        }
    }
}
