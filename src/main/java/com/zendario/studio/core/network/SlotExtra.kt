/*
 * Converts slot extra-config JSON to and from SlotExtra; blank or undecodable text yields an
 * all-default SlotExtra instead of an error.
 */
package com.zendario.studio.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Decoded shape of ApiSlotEntity.extraConfigJson.
 */
@Serializable
data class SlotExtra(
    val accountId: String = "",
    val voiceId: String = "",
    val voiceName: String = ""
)

/**
 * Ignores unknown keys, so stored extra fields don't fail decoding.
 */
private val extraJson = Json { ignoreUnknownKeys = true }

fun parseSlotExtra(raw: String): SlotExtra = try {
    // Blank text becomes "{}", which decodes to all defaults.
    extraJson.decodeFromString(raw.ifBlank { "{}" })
} catch (e: Exception) {
    SlotExtra()
}

fun encodeSlotExtra(extra: SlotExtra): String = extraJson.encodeToString(extra)
