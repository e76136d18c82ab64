package com.zendario.studio.core.network.image

import com.zendario.studio.data.local.ApiSlotEntity
import java.io.File

/**
 * Generates one image for a prompt and saves it locally. Returns the saved file.
 */
interface ImageProvider {
    val providerName: String

    /**
     * apiKey may be null; each implementation decides whether that is an error.
     */
    suspend fun generate(request: ImageRequest, slot: ApiSlotEntity, apiKey: String?): File
}
