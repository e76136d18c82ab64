/*
 * Turns a job and its script into a saved thumbnail. A generated image file is decoded at a
 * reduced sample size and centre-cropped to the output size, then cached as a JPEG.
 * ThumbnailCanvasRenderer draws the headline on it, and the result is written as a PNG through
 * MediaStore, whose content URI string is returned. Each step recycles only the intermediate
 * bitmaps it created, so render has to run before the background is recycled, and the save has to
 * run before the composed bitmap is recycled.
 */
package com.zendario.studio.domain.thumbnail

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.zendario.studio.core.config.AppConfig
import com.zendario.studio.core.model.ScriptLanguage
import com.zendario.studio.core.network.SmartApiRouter
import com.zendario.studio.core.network.script.ScriptDocument
import com.zendario.studio.data.local.VideoJobEntity
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AiThumbnailGenerator @Inject constructor(
    @ApplicationContext private val context: Context,
    private val router: SmartApiRouter,
    private val canvas: ThumbnailCanvasRenderer,
) : ThumbnailGenerator {

    override suspend fun generate(job: VideoJobEntity, script: ScriptDocument): String {
        val (width, height) = thumbnailSize(job.aspectRatio)
        // The image prompt is the script title and the visual style joined by ". ", and a blank
        // style falls back to the first entry of AppConfig.visualStyles.
        val description = listOf(script.title, job.visualStyle.ifBlank { AppConfig.visualStyles.first() })
            .joinToString(". ")

        // Scale and centre-crop the generated image to the output size.
        val photo = frameFile(router.generateImage(description, job.aspectRatio), width, height)
        // Keeps the background without the headline as a JPEG at quality 92 under
        // cacheDir/thumb_bg/<jobId>.jpg, replacing any earlier file for the same job.
        writeRaw(job.jobId, photo)

        val final = canvas.render(
            background = photo,
            edit = ThumbnailEdit(
                headline = script.thumbnailHeadline,
                urdu = job.language == ScriptLanguage.URDU,
            ),
        )
        // render draws into its own new bitmap, so the background can be freed before the save.
        photo.recycle()
        // The finally frees the composed bitmap whether the MediaStore write succeeds or throws.
        try {
            return saveThumbnailPng(context, final, "thumb-${job.jobId}.png").toString()
        } finally {
            final.recycle()
        }
    }

    private fun writeRaw(jobId: String, photo: Bitmap) {
        val dir = File(context.cacheDir, "thumb_bg").apply { mkdirs() }
        File(dir, "$jobId.jpg").outputStream().use {
            photo.compress(Bitmap.CompressFormat.JPEG, 92, it)
        }
    }
}

/**
 * Writes a finished bitmap as a PNG into Pictures/ZendaRioStudio through MediaStore.
 */
fun saveThumbnailPng(context: Context, bitmap: Bitmap, name: String): Uri {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/ZendaRioStudio")
        // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are still being
        // written.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: error("MediaStore insert failed")
    try {
        resolver.openOutputStream(uri)?.use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "PNG write failed" }
        } ?: error("MediaStore stream failed")
        // Clearing the values leaves only IS_PENDING 0 for the update, which makes the finished
        // file visible.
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
    BitmapFactory.decodeFile(file.absolutePath, bounds)

    val options = BitmapFactory.Options().apply {
        // Example: a 4096×2304 source with a 1280×720 target decodes at sample size 2, giving
        // 2048×1152.
        inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height)
    }
    val sampled = BitmapFactory.decodeFile(file.absolutePath, options)
        ?: error("Could not decode ${file.name}")

    val framed = frameBitmap(sampled, width, height)
    // frameBitmap may hand back the decoded bitmap itself, which must then stay alive as the
    // result.
    if (framed !== sampled) sampled.recycle()
    return framed
}

/**
 * Scales [source] to cover [width]×[height] and centre-crops to it.
 */
fun frameBitmap(source: Bitmap, width: Int, height: Int): Bitmap {
    // Taking the larger ratio makes both sides cover the target. For example, 2048×1152 into
    // 1080×1920 gives a scale of about 1.667, or about 3413×1920.
    val scale = maxOf(width.toFloat() / source.width, height.toFloat() / source.height)
    // coerceAtLeast stops float truncation from leaving a side one pixel short, which would push
    // the crop below past the bitmap's edge.
    val scaledW = (source.width * scale).toInt().coerceAtLeast(width)
    val scaledH = (source.height * scale).toInt().coerceAtLeast(height)

    val scaled = if (scaledW == source.width && scaledH == source.height) source
    else Bitmap.createScaledBitmap(source, scaledW, scaledH, true)

    // Continuing the example, a 3413-wide bitmap with a 1080 target gives x = 1166, so equal
    // margins are trimmed on the left and right.
    val x = ((scaled.width - width) / 2).coerceAtLeast(0)
    val y = ((scaled.height - height) / 2).coerceAtLeast(0)
    val cropped = Bitmap.createBitmap(scaled, x, y, width, height)

    // Only the temporary scaled copy is recycled. The caller's source and the returned crop are
    // left alone.
    if (scaled !== source && scaled !== cropped) scaled.recycle()
    return cropped
}

private fun sampleSize(srcW: Int, srcH: Int, dstW: Int, dstH: Int): Int {
    var size = 1
    // Non-positive source dimensions keep the sample size at 1.
    if (srcW <= 0 || srcH <= 0) return size
    // Decode a power of two or more above the target so the final scale-down
    // starts from a nearby size instead of the full-resolution source.
    while (srcW / (size * 2) >= dstW && srcH / (size * 2) >= dstH) size *= 2
    return size
}
