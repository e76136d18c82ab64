/*
 * Builds the script generation prompts. The system prompt comes from AppConfig, and the user
 * prompt puts the request's topic, language, aspect ratio and style suffix on separate lines.
 */
package com.zendario.studio.core.network.script

import com.zendario.studio.core.config.AppConfig

/** System prompt describing the required script JSON shape. */
fun scriptSystemPrompt(): String = AppConfig.SCRIPT_SYSTEM_PROMPT

fun scriptUserPrompt(request: ScriptRequest): String =
    "Topic: ${request.topic}\n" +
        "Language: ${request.language}\n" +
        "Aspect ratio: ${request.aspectRatio}\n" +
        "Visual style suffix to append to every imagePrompt: ${request.visualStyle}\n" +
        "Return only the JSON object."
