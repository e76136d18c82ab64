/*
 * Holds one scene's image, narration audio and its length, and optional caption text, word timings
 * and language.
 */
package com.zendario.studio.media

import com.zendario.studio.core.model.ScriptLanguage
import com.zendario.studio.core.network.voice.WordTiming
import java.io.File

data class Scene(
    val imageFile: File,
    val audioFile: File,
    val audioDurationMs: Long,
    val narrationText: String = "",
    val wordTimings: List<WordTiming>? = null,
    val language: String = ScriptLanguage.ENGLISH
)
