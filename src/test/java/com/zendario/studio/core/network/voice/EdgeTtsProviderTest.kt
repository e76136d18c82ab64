/*
 * Synthesizes a short English sentence with the seeded Edge-TTS slot against StandInServer, then
 * checks the Ready outcome's word timings, total duration and audio bytes. The slot is found by
 * provider name, not by index, and no stores are reset first.
 */
package com.zendario.studio.core.network.voice

import com.zendario.studio.app
import com.zendario.studio.awaitSeededSlots
import com.zendario.studio.core.network.SmartApiRouterTest
import com.zendario.studio.graph
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class EdgeTtsProviderTest {
    @Test fun wordTimingsAndAudioReachReady() = runBlocking {
        StandInServer.ensureStarted()
        awaitSeededSlots()
        val slot = app.apiSlotDao.observeAll().first().first { it.providerName == "Edge-TTS" }
        val edge = graph<EdgeTtsProvider>("edgeTts")

        // The cast fails the test with a ClassCastException if synthesis returns any outcome other
        // than Ready.
        val ready = edge.synthesize(VoiceRequest("Rain falls on quiet hills", "en"), slot, null) as VoiceOutcome.Ready

        val words = ready.wordTimings!!
        assertEquals(listOf("Rain", "falls", "on", "quiet", "hills"), words.map { it.text })
        // Each word has a positive duration and starts no earlier than the previous word ends, so
        // words never overlap.
        assertTrue(words.zipWithNext().all { (a, b) -> a.durationMs > 0 && b.startMs >= a.startMs + a.durationMs })
        assertEquals(words.last().startMs + words.last().durationMs, ready.durationMs)
        // The frames' headers are stripped: the file is the MP3 alone.
        assertTrue(SmartApiRouterTest.isMp3(ready.file.readBytes()))
    }
}
