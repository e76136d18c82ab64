/*
 * Holds the topic, language, visual style and aspect ratio as plain strings.
 */
package com.zendario.studio.core.network.script

data class ScriptRequest(
    val topic: String,
    val language: String,
    val visualStyle: String,
    val aspectRatio: String,
)
