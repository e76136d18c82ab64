package com.zendario.studio.core.network.image

/**
 * aspectRatio is a width:height string such as "16:9" or "9:16".
 */
data class ImageRequest(val prompt: String, val aspectRatio: String)
