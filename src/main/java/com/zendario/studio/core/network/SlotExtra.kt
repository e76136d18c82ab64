package com.zendario.studio.core.network

import kotlinx.serialization.Serializable

/**
 * Decoded shape of ApiSlotEntity.extraConfigJson.
 */
@Serializable
data class SlotExtra(
    val accountId: String = "",
    val voiceId: String = "",
    val voiceName: String = ""
)
