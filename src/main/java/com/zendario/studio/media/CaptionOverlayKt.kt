@file:JvmName("CaptionOverlayKt")

package com.zendario.studio.media

/**
 * Size of the caption strip in pixels, spanning the full frame width.
 */
fun captionStripSize(landscape: Boolean): Pair<Int, Int> =
    if (landscape) Pair(1920, 300) else Pair(1080, 400)

/**
 * Vertical background anchor of the caption strip: lower third in landscape,
 * centre in portrait.
 */
fun captionAnchorY(landscape: Boolean): Float = if (landscape) -0.6666667f else 0f
