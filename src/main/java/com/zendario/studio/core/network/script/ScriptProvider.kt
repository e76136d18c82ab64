package com.zendario.studio.core.network.script

import com.zendario.studio.data.local.ApiSlotEntity

/**
 * Generates script JSON text. Returns the model's raw content string.
 */
interface ScriptProvider {
    val providerName: String

    /**
     * apiKey may be null; each implementation decides whether that is an error.
     */
    suspend fun complete(
        request: ScriptRequest,
        slot: ApiSlotEntity,
        apiKey: String?,
    ): String
}
