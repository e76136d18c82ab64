package com.zendario.studio.media

import com.zendario.studio.core.network.voice.WordTiming
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenderRulesTest {
    @Test
    fun captionPhrasesAndActiveWord() {
        // Without timings: split by character count, phrases 4, 3, 2.
        val split = CaptionTimingCalculator.phrases("hi there", 2_000, null)
        assertEquals(listOf(TimedWord("hi", 0, 571), TimedWord("there", 571, 2_000)), split.single().words)
        val nine = CaptionTimingCalculator.phrases("a b c d e f g h i", 900, emptyList())
        assertEquals(listOf(4, 3, 2), nine.map { it.words.size })
        assertEquals(listOf(0L, 400L, 700L), nine.map { it.startMs })
        assertEquals(listOf(4, 3), CaptionTimingCalculator.phrases("a b c d e f g", 700, null).map { it.words.size })
        assertEquals(emptyList<CaptionPhrase>(), CaptionTimingCalculator.phrases("  ", 1_000, null))
        assertEquals(emptyList<CaptionPhrase>(), CaptionTimingCalculator.phrases("words here", 0, null))

        // With timings: they win over the narration; a word ends at start + duration.
        val timings = listOf(
            WordTiming("One", 100, 300), WordTiming("two", 400, 200), WordTiming("three", 600, 400),
            WordTiming("four", 1_000, 250), WordTiming("five", 1_300, 300), WordTiming("six", 1_700, 300),
        )
        val timed = CaptionTimingCalculator.phrases("ignored narration", 9_999, timings)
        assertEquals(listOf(3, 3), timed.map { it.words.size })
        assertEquals(TimedWord("three", 600, 1_000), timed[0].words[2])
        assertEquals(listOf(100L to 1_000L, 1_000L to 2_000L), timed.map { it.startMs to it.endMs })

        val active = { ms: Long -> CaptionTimingCalculator.active(timed, ms) }
        assertEquals(0 to 0, active(0))          // before the first word: the first word
        assertEquals(0 to 1, active(400))        // a word's end belongs to the next word
        assertEquals(0 to 2, active(999))
        assertEquals(1 to 0, active(1_000))
        assertEquals(1 to 1, active(1_450))
        assertEquals(1 to 2, active(1_650))      // the gap before "six" counts toward "six"
        assertEquals(1 to 2, active(1_999))
        assertEquals(1 to 2, active(60_000))     // past the end: last phrase, last word
        assertNull(CaptionTimingCalculator.active(emptyList(), 0))
    }

    @Test
    fun kenBurnsMatrixOverTime() {
        fun values(scene: Int, timeUs: Long, durationUs: Long = 2_000_000) =
            FloatArray(9).also { KenBurnsEffect(scene, durationUs).getMatrix(timeUs).getValues(it) }
        fun expected(scale: Float, dx: Float) = floatArrayOf(scale, 0f, dx, 0f, scale, dx / 2, 0f, 0f, 1f)
        // Even scenes zoom in and drift right/down from none; odd scenes start there and ease back.
        assertArrayEquals(expected(1f, 0f), values(0, 0), 1e-5f)
        assertArrayEquals(expected(1.06f, 0.02f), values(0, 1_000_000), 1e-5f)
        assertArrayEquals(expected(1.12f, 0.04f), values(0, 2_000_000), 1e-5f)
        assertArrayEquals(expected(1.12f, 0.04f), values(2, 5_000_000), 1e-5f)
        assertArrayEquals(expected(1.12f, -0.04f), values(1, 0), 1e-5f)
        assertArrayEquals(expected(1.03f, -0.01f), values(3, 1_500_000), 1e-5f)
        assertArrayEquals(expected(1f, 0f), values(1, 2_000_000), 1e-5f)
        // No duration: the end state at once.
        assertArrayEquals(expected(1.12f, 0.04f), values(0, 0, durationUs = 0), 1e-5f)
    }

    @Test
    fun frameSizeByAspectRatio() {
        assertEquals(1920 to 1080, frameSize("16:9"))
        assertEquals(1080 to 1920, frameSize("9:16"))
        assertEquals(1080 to 1920, frameSize("1:1"))
    }

    @Test
    fun inSampleSizeKeepsBothSidesAtLeastTheFrame() {
        assertEquals(2, inSampleSize(4000, 3000, 1920, 1080))
        assertEquals(4, inSampleSize(4320, 7680, 1080, 1920))
        assertEquals(1, inSampleSize(4320, 1000, 1080, 1920))  // the short side limits
        assertEquals(1, inSampleSize(720, 1280, 1080, 1920))
        assertEquals(2, inSampleSize(2160, 3840, 1080, 1920))  // exactly twice is still allowed
        assertEquals(1, inSampleSize(0, 0, 1080, 1920))
    }
}
