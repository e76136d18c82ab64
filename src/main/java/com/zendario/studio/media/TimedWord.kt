/*
 * Holds one caption word with its start and end in milliseconds.
 */
package com.zendario.studio.media

data class TimedWord(val text: String, val startMs: Long, val endMs: Long)
