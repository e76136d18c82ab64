/*
 * Turns raw model output into a checked ScriptDocument. parse first trims fences and surrounding
 * prose with stripFences, then decodes with a Json that ignores unknown keys and wraps any decode
 * error in ScriptParseException. It then checks the required text fields and the scene count.
 */
package com.zendario.studio.core.network.script

import com.zendario.studio.core.network.ScriptParseException
import kotlinx.serialization.json.Json

/**
 * Strict validation layer for raw provider output; a response that fails any
 * check is rejected whole.
 */
object ScriptJson {
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(raw: String): ScriptDocument {
        val cleaned = stripFences(raw)
        val document = try {
            json.decodeFromString(ScriptDocument.serializer(), cleaned)
        } catch (error: Exception) {
            throw ScriptParseException(error.message ?: "invalid script json")
        }
        if (document.title.isBlank() || document.thumbnailHeadline.isBlank()) {
            throw ScriptParseException("title and thumbnailHeadline are required")
        }
        // The range is inclusive: 5 or 8 scenes pass, while 4 or 9 are rejected.
        if (document.scenes.size !in 5..8) {
            throw ScriptParseException("expected 5 to 8 scenes")
        }
        document.scenes.forEach { scene ->
            if (scene.narrationText.isBlank() || scene.imagePrompt.isBlank()) {
                throw ScriptParseException("scene ${scene.sceneNumber} is incomplete")
            }
        }
        return document
    }

    /** Removes markdown code fences and any text around the outermost JSON object. */
    fun stripFences(raw: String): String {
        var text = raw.trim()
        if (text.startsWith("```")) {
            // For "```json\n{...}\n```" everything after the first newline is kept. With no
            // newline, the opening backticks are dropped and the rest is kept.
            text = text.substringAfter('\n', text.removePrefix("```").trimStart())
            text = text.removeSuffix("```").trim()
        }
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // Cutting happens only when a '{' comes before the last '}'. For "Sure: {\"a\":1} done" it
        // keeps {"a":1}.
        if (start in 0..<end) text = text.substring(start, end + 1)
        return text
    }
}
