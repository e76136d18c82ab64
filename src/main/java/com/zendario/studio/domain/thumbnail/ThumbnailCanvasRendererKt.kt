@file:JvmName("ThumbnailCanvasRendererKt")

package com.zendario.studio.domain.thumbnail

/**
 * Output size per aspect ratio: 1080×1920 for 9:16, otherwise 1280×720.
 */
fun thumbnailSize(aspectRatio: String): Pair<Int, Int> =
    if (aspectRatio == "9:16") 1080 to 1920 else 1280 to 720
