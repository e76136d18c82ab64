/*
 * Holds a generated audio file, its optional word timings and its length in milliseconds.
 */
package com.zendario.studio.core.network.voice

import java.io.File

data class AudioResult(
    val file: File,
    val wordTimings: List<WordTiming>?,
    val durationMs: Long,
)
