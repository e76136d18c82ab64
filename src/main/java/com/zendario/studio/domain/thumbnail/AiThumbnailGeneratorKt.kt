@file:JvmName("AiThumbnailGeneratorKt")

package com.zendario.studio.domain.thumbnail

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Writes a finished bitmap as a PNG into Pictures/ZendaRioStudio through MediaStore.
 */
fun saveThumbnailPng(context: Context, bitmap: Bitmap, name: String): Uri {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/ZendaRioStudio")
        // The entry stays pending until the PNG is fully written.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: error("MediaStore insert failed")
    // Any failure below, including a null stream or a false compress result, deletes the inserted
    // row before rethrowing.
    try {
        resolver.openOutputStream(uri)?.use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "PNG write failed" }
        } ?: error("MediaStore stream failed")
        // Cleared so the update changes only the pending flag and does not resend the name, type
        // and path.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return uri
    } catch (e: Exception) {
        resolver.delete(uri, null, null)   // never leave a half-written entry behind
        throw e
    }
}

/** Decodes [file] at roughly the final size, then centre-crops to it. */
fun frameFile(file: File, width: Int, height: Int): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Reads only the dimensions. For an unreadable file these are not positive, so sampling stays
    // at 1 and the full decode below raises the error.
    BitmapFactory.decodeFile(file.absolutePath, bounds)

    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height)
    }
    val sampled = BitmapFactory.decodeFile(file.absolutePath, options)
        ?: error("Could not decode ${file.name}")

    val framed = frameBitmap(sampled, width, height)
    // Recycles the sampled bitmap only when framing produced a different object, so the returned
    // bitmap is never recycled.
    if (framed !== sampled) sampled.recycle()
    return framed
}

/**
 * Scales [source] to cover [width]×[height] and centre-crops to it.
 */
fun frameBitmap(source: Bitmap, width: Int, height: Int): Bitmap {
    // Cover scale, for example 1024×1024 into 1280×720: max(1.25, 0.703) = 1.25, which gives
    // 1280×1280, cropped at y = 280.
    val scale = maxOf(width.toFloat() / source.width, height.toFloat() / source.height)
    // Keeps float truncation from leaving the scaled size a pixel short, which would push the crop
    // outside the bitmap.
    val scaledW = (source.width * scale).toInt().coerceAtLeast(width)
    val scaledH = (source.height * scale).toInt().coerceAtLeast(height)

    val scaled = if (scaledW == source.width && scaledH == source.height) source
    else Bitmap.createScaledBitmap(source, scaledW, scaledH, true)

    val x = ((scaled.width - width) / 2).coerceAtLeast(0)
    val y = ((scaled.height - height) / 2).coerceAtLeast(0)
    val cropped = Bitmap.createBitmap(scaled, x, y, width, height)

    // Recycles only the intermediate scaled copy, never the caller's source or the result.
    if (scaled !== source && scaled !== cropped) scaled.recycle()
    return cropped
}

/**
 * For example, 4096×4096 to 1280×720 gives 2, a 2048×2048 decode. Halving again to 1024 would fall
 * below 1280.
 */
private fun sampleSize(srcW: Int, srcH: Int, dstW: Int, dstH: Int): Int {
    var size = 1
    if (srcW <= 0 || srcH <= 0) return size
    // Decode a power of two or more above the target so the final scale-down
    // starts from a nearby size instead of the full-resolution source.
    while (srcW / (size * 2) >= dstW && srcH / (size * 2) >= dstH) size *= 2
    return size
}
