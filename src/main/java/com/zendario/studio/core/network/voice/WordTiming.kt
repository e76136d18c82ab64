/*
 * Holds one word's text with its start time and duration in milliseconds.
 */
package com.zendario.studio.core.network.voice

data class WordTiming(val text: String, val startMs: Long, val durationMs: Long)
