/*
 * Turns one video job into a rendered video and thumbnail through a fixed sequence: script
 * generation, per-scene image and narration generation, checking and copying that media into a
 * per-job directory, rendering, then the thumbnail. Before each stage, progress is reported
 * through StepUpdate with rising percentages. Scene requests run concurrently, but at most four
 * scenes at a time. Results keep script order because they are awaited in list order. A scene
 * lacking either file fails the whole job with an exception.
 */
package com.zendario.studio.domain.queue

import android.media.MediaMetadataRetriever
import com.zendario.studio.core.config.AppConfig
import com.zendario.studio.core.model.JobStatus
import com.zendario.studio.core.network.SmartApiRouter
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.domain.thumbnail.ThumbnailGenerator
import com.zendario.studio.media.Media3VideoRenderer
import com.zendario.studio.media.Scene
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.io.File
import javax.inject.Inject

class ProductionVideoPipeline @Inject constructor(
    private val router: SmartApiRouter,
    private val renderer: Media3VideoRenderer,
    private val thumbnails: ThumbnailGenerator,
    private val tempRoot: File
) : VideoPipeline {

    override suspend fun process(job: VideoJobEntity, steps: StepUpdate): PipelineResult {
        steps.onStep(JobStatus.GENERATING_SCRIPT, 8, "Writing the script")
        // A blank style falls back to the first configured visual style.
        val style = job.visualStyle.ifBlank { AppConfig.visualStyles.first() }
        val script = router.generateScript(job.topicPrompt, job.language, style, job.aspectRatio)

        steps.onStep(JobStatus.GENERATING_MEDIA, 30, "Creating images and narration")
        // Each job gets its own subdirectory under tempRoot, named by jobId.
        val jobDir = File(tempRoot, job.jobId).apply { mkdirs() }
        // Inside coroutineScope, one failed scene request cancels the others and rethrows from
        // process.
        val generated = coroutineScope {
            val semaphore = Semaphore(MEDIA_PERMITS)
            script.scenes.map { scene ->
                async {
                    // Within one permit, the image and the narration for a scene are requested one
                    // after the other.
                    semaphore.withPermit {
                        val image = router.generateImage(scene.imagePrompt, job.aspectRatio)
                        val audio = router.synthesize(scene.narrationText, job.language)
                        scene to (image to audio)
                    }
                }
            }.map { it.await() }
        }

        steps.onStep(JobStatus.GENERATING_MEDIA, 60, "Checking scenes")
        val scenes = generated.map { (scene, files) ->
            val (image, audio) = files
            // check throws IllegalStateException before any rendering if either file is absent or
            // zero bytes long.
            check(image.exists() && image.length() != 0L && audio.exists() && audio.length() != 0L) {
                "Scene ${scene.sceneNumber} is missing image or narration"
            }
            // The copies are named by sceneNumber, so two scenes sharing a number write to the
            // same files.
            val stableImage = File(jobDir, "scene-${scene.sceneNumber}.jpg")
            val stableAudio = File(jobDir, "scene-${scene.sceneNumber}.audio")
            image.copyTo(stableImage, overwrite = true)
            audio.copyTo(stableAudio, overwrite = true)
            Scene(
                imageFile = stableImage,
                audioFile = stableAudio,
                audioDurationMs = audioDuration(stableAudio).coerceAtLeast(500),
                narrationText = scene.narrationText,
                language = job.language
            )
        }

        steps.onStep(JobStatus.RENDERING_VIDEO, 75, "Rendering video")
        val output = File(jobDir, "render.mp4")
        val videoUri = renderer.render(scenes, job.aspectRatio, output, job.bgmEnabled)
        steps.onStep(JobStatus.RENDERING_VIDEO, 92, "Saving thumbnail")
        val thumbnail = thumbnails.generate(job, script)
        return PipelineResult(script.title, script.thumbnailHeadline, videoUri.toString(), thumbnail)
    }

    /**
     * Reads the duration metadata in milliseconds. Missing, non-numeric or unreadable input yields
     * FALLBACK_MS, and the retriever is released on every path.
     */
    private fun audioDuration(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?: FALLBACK_MS
        } catch (_: Exception) {
            FALLBACK_MS
        } finally {
            retriever.release()
        }
    }

    private companion object {
        const val MEDIA_PERMITS = 4
        const val FALLBACK_MS = 4_000L
    }
}
