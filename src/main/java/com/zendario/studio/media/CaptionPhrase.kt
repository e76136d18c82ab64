package com.zendario.studio.media

/**
 * A run of timed words shown together, spanning from the first word's start to the
 * last word's end.
 */
data class CaptionPhrase(val words: List<TimedWord>) {
    /**
     * words must not be empty, or first() throws.
     */
    val startMs: Long = words.first().startMs
    val endMs: Long = words.last().endMs
}
