/*
 * Decoded script shape: title, thumbnail headline and the list of scenes.
 */
package com.zendario.studio.core.network.script

import kotlinx.serialization.Serializable

@Serializable
data class ScriptDocument(
    val title: String,
    val thumbnailHeadline: String,
    val scenes: List<ScriptScene>,
)
