/*
 * Splits narration into timed words and groups them into caption phrases, then finds which phrase
 * and word cover a given playback time. `phrases` calls the private `timings` first. It uses the
 * supplied word timings when there are any, and otherwise spreads `durationMs` over the words by
 * their length. `active` only reads a list that `phrases` has built.
 */
package com.zendario.studio.media

import com.zendario.studio.core.network.voice.WordTiming

object CaptionTimingCalculator {

    fun phrases(narration: String, durationMs: Long, wordTimings: List<WordTiming>?): List<CaptionPhrase> {
        val timed = timings(narration, durationMs, wordTimings)
        if (timed.isEmpty()) return emptyList()
        val result = mutableListOf<CaptionPhrase>()
        var index = 0
        while (index < timed.size) {
            val remaining = timed.size - index
            // Groups hold up to four words, but five or six remaining words split as three plus
            // the rest, so ten words become 4, 3, 3 and five become 3, 2.
            val take = when {
                remaining <= 4 -> remaining
                remaining == 5 || remaining == 6 -> 3
                else -> 4
            }
            result += CaptionPhrase(timed.subList(index, index + take).toList())
            index += take
        }
        return result
    }

    fun active(phrases: List<CaptionPhrase>, timeMs: Long): Pair<Int, Int>? {
        if (phrases.isEmpty()) return null
        // A time past the last phrase's end keeps the last phrase and its last word active; the
        // result is null only for an empty list.
        val phraseIndex = phrases.indexOfFirst { timeMs < it.endMs }.let { if (it < 0) phrases.lastIndex else it }
        val phrase = phrases[phraseIndex]
        val wordIndex = phrase.words.indexOfFirst { timeMs < it.endMs }.let { if (it < 0) phrase.words.lastIndex else it }
        return phraseIndex to wordIndex
    }

    private fun timings(narration: String, durationMs: Long, wordTimings: List<WordTiming>?): List<TimedWord> {
        if (!wordTimings.isNullOrEmpty()) {
            // Supplied timings are used as given, each ending at its start plus its duration.
            return wordTimings.map { TimedWord(it.text, it.startMs, it.startMs + it.durationMs) }
        }
        // With no usable timings, the duration is split by character count. "hi there" over 2000
        // ms gives 0–571 and 571–2000.
        val words = narration.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty() || durationMs <= 0) return emptyList()
        val totalWeight = words.sumOf { it.length }.coerceAtLeast(1)
        var cursor = 0L
        return words.mapIndexed { index, word ->
            val end = if (index == words.lastIndex) durationMs else (cursor + durationMs * word.length / totalWeight).coerceAtMost(durationMs - 1)
            TimedWord(word, cursor, end.coerceAtLeast(cursor)).also { cursor = it.endMs }
        }
    }
}
