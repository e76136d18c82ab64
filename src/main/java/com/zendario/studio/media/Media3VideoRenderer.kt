package com.zendario.studio.media

/**
 * Any ratio other than "16:9" gets a portrait frame.
 */
fun frameSize(aspectRatio: String): Pair<Int, Int> = if (aspectRatio == "16:9") 1920 to 1080 else 1080 to 1920

/**
 * Largest power of two keeping both sides at least the target. 4000x3000 to 1920x1080 gives 2.
 */
fun inSampleSize(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int): Int {
    var sample = 1
    if (srcWidth <= 0 || srcHeight <= 0) return sample
    while (srcWidth / (sample * 2) >= dstWidth && srcHeight / (sample * 2) >= dstHeight) sample *= 2
    return sample
}
