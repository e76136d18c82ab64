package com.zendario.studio.domain.thumbnail

import android.content.Context
import android.graphics.Bitmap
import com.zendario.studio.core.config.AppConfig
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

    /**
     * Frames the generated image to the output size, draws the headline and saves a PNG, returning
     * the saved content URI as a string.
     */
    override suspend fun generate(job: VideoJobEntity, script: ScriptDocument): String {
        val (width, height) = thumbnailSize(job.aspectRatio)
        // A blank visual style falls back to the first configured one, so the prompt reads
        // "<title>. <style>".
        val description = listOf(script.title, job.visualStyle.ifBlank { AppConfig.visualStyles.first() })
            .joinToString(". ")

        // Scale and centre-crop the generated image to the output size.
        val photo = frameFile(router.generateImage(description, job.aspectRatio), width, height)
        // Keeps the framed background as cache/thumb_bg/<jobId>.jpg, replacing any earlier file
        // for the same job.
        writeRaw(job.jobId, photo)

        val final = canvas.render(
            background = photo,
            edit = ThumbnailEdit(
                headline = script.thumbnailHeadline,
                urdu = job.language == "URDU",
            ),
        )
        // Recycled only after render, because the canvas draws from it. The rendered bitmap is
        // recycled even if saving throws.
        photo.recycle()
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
