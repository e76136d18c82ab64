/*
 * Hands an image request, slot entity and key to the provider unchanged and returns its File.
 */
package com.zendario.studio.core.network

import com.zendario.studio.core.network.image.ImageProvider
import com.zendario.studio.core.network.image.ImageRequest
import com.zendario.studio.data.local.ApiSlotEntity
import java.io.File

/**
 * No handling here, so any exception from generate reaches the caller.
 */
internal suspend fun generateImage(provider: ImageProvider, request: ImageRequest, entity: ApiSlotEntity, key: String): File = provider.generate(request, entity, key)
