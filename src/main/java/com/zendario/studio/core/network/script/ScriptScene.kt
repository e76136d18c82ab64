/*
 * Serializable value holding one numbered scene's narration text and image prompt.
 */
package com.zendario.studio.core.network.script

import kotlinx.serialization.Serializable

@Serializable
data class ScriptScene(
    val sceneNumber: Int,
    val narrationText: String,
    val imagePrompt: String,
)
