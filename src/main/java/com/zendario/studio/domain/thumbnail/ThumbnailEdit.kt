package com.zendario.studio.domain.thumbnail

/**
 * A thumbnail headline together with the style it is rendered in.
 */
data class ThumbnailEdit(
    val headline: String,
    val urdu: Boolean,
    val textSize: Float = 72f,
    /** ARGB. Defaults to yellow. */
    val textColor: Int = 0xFFFFFF00.toInt(),
    val outlineColor: Int = 0xFF000000.toInt(),
    val offsetX: Float = 0f,
    val offsetY: Float = 0f
)
