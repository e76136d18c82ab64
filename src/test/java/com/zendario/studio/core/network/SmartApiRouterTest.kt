package com.zendario.studio.core.network

import android.speech.tts.TextToSpeech
import com.zendario.studio.app
import com.zendario.studio.awaitSeededSlots
import com.zendario.studio.core.security.ApiKeyVault
import com.zendario.studio.graph
import com.zendario.studio.resetStores
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.StandInServer

/** The router as the app's graph builds it, against the stand-in providers. */
@RunWith(RobolectricTestRunner::class)
class SmartApiRouterTest {
    private val router get() = graph<SmartApiRouter>("smartApiRouter")
    private val vault get() = graph<ApiKeyVault>("apiKeyVault")
    private val modes get() = graph<RoutingModeStore>("routingModeStore")
    private val dao get() = app.apiSlotDao

    @Before fun setUp() {
        StandInServer.ensureStarted()
        resetStores()
        awaitSeededSlots()
    }

    @Test fun scriptComesFromTheFirstUsableSlot() = routed {
        // Slot 1 is INVALID and slot 3 answers 402: asking either would put it in COOLDOWN.
        vault.saveKey(1, "groq-http402"); dao.updateStatus(1, "INVALID", 0L)
        vault.saveKey(2, "gemini-key")
        vault.saveKey(3, "openai-http402")
        val script = router.generateScript("tea gardens of murree", "English", "Anime", "9:16")
        assertEquals("Tea Gardens Of Murree", script.title)
        assertTrue(script.scenes.all { it.imagePrompt.endsWith("Anime") })
        assertEquals(listOf("INVALID", "ACTIVE", "ACTIVE"), (1..3).map { slot(it).status })
    }

    @Test fun withoutAnAnsweringSlotPollinationsWritesTheScriptFetchedOnceMoreWhenMalformed() = routed {
        // No keys: every script slot fails before sending. The first answer is cut off, the second whole.
        val script = router.generateScript("lanterns malformedx1-${uid()}", "English", "Anime", "16:9")
        assertTrue(script.scenes.size in 5..8)
        // Only one re-fetch: two cut-off answers reach the caller.
        val twice = runCatching { router.generateScript("lanterns malformedx2-${uid()}", "English", "Anime", "16:9") }
        assertTrue(twice.exceptionOrNull().toString(), twice.exceptionOrNull() is ScriptParseException)
    }

    @Test fun imageFallsThroughAPaymentRequiredSlotThatCoolsDownForADay() = routed {
        modes.set(RoutingMode.PAID_FIRST)
        vault.saveKey(7, "fal-http402")
        val before = System.currentTimeMillis()
        val image = router.generateImage("a lighthouse at dusk", "9:16")
        val after = System.currentTimeMillis()
        assertEquals(768 to 1344, pngSize(image))
        val fal = slot(7)
        assertEquals("COOLDOWN", fal.status)
        assertTrue(fal.cooldownUntilTimestamp in before + DAY..after + DAY)
    }

    @Test fun narrationFallsThroughARejectedKeyToEdge() = routed {
        modes.set(RoutingMode.PAID_FIRST)
        vault.saveKey(10, "eleven-http401")
        val audio = router.synthesize("A calm evening by the river", "URDU")
        assertTrue(isMp3(audio.readBytes()))
        assertEquals("INVALID", slot(10).status)
    }

    @Test fun onDeviceSpeechIsTheLastVoiceFallback() = routed {
        // Edge ends the turn without audio on the trigger word; ElevenLabs has no key.
        // The router runs on this thread too, so the engine exists once this coroutine resumes.
        val text = "malformed words"
        val missing = async { runCatching { router.synthesize(text, "URDU") } }
        val first = startedEngine(previous = null)
        assertTrue(missing.await().exceptionOrNull() is MissingVoicePackException)

        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ur"))
        val spoken = async { router.synthesize(text, "URDU") }
        startedEngine(previous = first)
        // The shadow engine writes the text it was given into the file.
        assertEquals(text, spoken.await().readText().trim())
    }

    @Test fun rateLimitedSlotIsAskedAgainAfterEachBackoffWithoutRealWaiting() {
        val started = System.currentTimeMillis()
        runTest {
            // Pollinations answers 429 three times, then the image; the other image slots have no key.
            val image = router.generateImage("a red kite http429x3-${uid()}", "1:1")
            assertEquals(1344 to 768, pngSize(image))
            assertEquals(15_000L + 45_000L + 120_000L, currentTime)
        }
        assertTrue(System.currentTimeMillis() - started < 60_000L)
    }

    private fun routed(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(120_000L) { block() } }

    private suspend fun slot(index: Int) = dao.observeAll().first().first { it.slotIndex == index }

    /**
     * Once the router has created a new on-device engine, reports its start (as Android does later,
     * on the main thread) and lets its synthesis finish.
     */
    private suspend fun startedEngine(previous: TextToSpeech?): TextToSpeech {
        var tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        while (tts == null || tts === previous) {
            kotlinx.coroutines.delay(20)
            tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        }
        val engine = Shadow.extract<ShadowTextToSpeech>(tts)
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    private fun uid() = UUID.randomUUID().toString().substring(0, 8)

    private fun pngSize(file: File): Pair<Int, Int> {
        val b = file.readBytes()
        assertEquals("\u0089PNG", String(b, 0, 4, Charsets.ISO_8859_1))
        fun int(at: Int) = (0..3).fold(0) { acc, i -> (acc shl 8) or (b[at + i].toInt() and 0xFF) }
        return int(16) to int(20)
    }

    companion object {
        const val DAY = 86_400_000L

        fun isMp3(b: ByteArray) = b.size > 1000 &&
            (String(b, 0, 3, Charsets.ISO_8859_1) == "ID3" || (b[0] == 0xFF.toByte() && b[1].toInt() and 0xE0 == 0xE0))
    }
}
