package com.zendario.studio.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.OverlaySettings
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.common.util.BitmapLoader
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.MatrixTransformation
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.zendario.studio.R
import com.zendario.studio.core.model.AspectRatio
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Renders scenes into one MP4 with Media3 Transformer: each image is shown for its narration with
 * a Ken Burns move and word-timed captions, with hard cuts between scenes.
 */
@Singleton
class Media3VideoRenderer @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val _progress = MutableStateFlow(0)

    /** Export progress, from 0 to 100 while a render runs. */
    val progress: StateFlow<Int> = _progress.asStateFlow()

    /**
     * Writes [output] and returns its file URI. The narrations play in sequence, over
     * R.raw.bgm_ambient looped at low volume when [bgmEnabled]. A failed export throws
     * IllegalStateException with the Transformer's message.
     */
    suspend fun render(
        scenes: List<Scene>,
        aspectRatio: String,
        output: File,
        bgmEnabled: Boolean = true,
    ): Uri = withContext(Dispatchers.Main) {
        // Transformer must be built and driven on one Looper thread; Main is the application's.
        val (width, height) = frameSize(aspectRatio)
        val images = scenes.mapIndexed { index, scene ->
            val item = MediaItem.Builder()
                .setUri(Uri.fromFile(scene.imageFile))
                .setImageDurationMs(scene.audioDurationMs)
                .build()
            val caption = CaptionOverlay(
                context,
                scene.narrationText,
                scene.audioDurationMs,
                scene.wordTimings.orEmpty(),
                scene.language,
                landscape = width > height
            )
            // A sequence hands effects the whole video's clock; both per-scene effects read the
            // time since this scene's start.
            val startUs = scenes.take(index).sumOf { it.audioDurationMs } * 1_000L
            val kenBurns = KenBurnsEffect(index, scene.audioDurationMs * 1_000L)
            // Presentation crops every image to the frame first, so the Ken Burns move and the
            // caption strip are laid out on the output size.
            val effects = listOf(
                Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP),
                MatrixTransformation { kenBurns.getMatrix(it - startUs) },
                OverlayEffect(listOf(SceneCaption(caption, startUs)))
            )
            EditedMediaItem.Builder(item)
                .setFrameRate(FRAME_RATE)
                .setEffects(Effects(emptyList(), effects))
                .build()
        }
        val narration = scenes.map {
            EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(it.audioFile))).build()
        }
        val sequences = mutableListOf(
            EditedMediaItemSequence.withVideoFrom(images),
            EditedMediaItemSequence.withAudioFrom(narration)
        )
        if (bgmEnabled) sequences += backgroundMusic()

        val transformer = Transformer.Builder(context)
            .setAssetLoaderFactory(DefaultAssetLoaderFactory(context, SampledBitmapLoader(width, height)))
            .build()
        _progress.value = 0
        output.parentFile?.mkdirs()
        val poll = launch {
            val holder = ProgressHolder()
            while (true) {
                if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                    _progress.value = holder.progress
                }
                delay(POLL_MS)
            }
        }
        try {
            suspendCancellableCoroutine<Unit> { continuation ->
                transformer.addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        continuation.resume(Unit)
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException
                    ) {
                        continuation.resumeWithException(
                            IllegalStateException(exportException.message, exportException)
                        )
                    }
                })
                transformer.start(Composition.Builder(sequences).build(), output.absolutePath)
            }
        } catch (error: CancellationException) {
            // Runs back on Main, the Transformer's thread.
            transformer.cancel()
            throw error
        } finally {
            poll.cancel()
        }
        _progress.value = 100
        Uri.fromFile(output)
    }

    /** R.raw.bgm_ambient, looped until the narration ends, at BGM_VOLUME. */
    private fun backgroundMusic(): EditedMediaItemSequence {
        val quieter = ChannelMixingAudioProcessor()
        // One matrix per channel count the track may have, each keeping its channels.
        for (channels in 1..2) {
            quieter.putChannelMixingMatrix(
                ChannelMixingMatrix.createForConstantGain(channels, channels).scaleBy(BGM_VOLUME)
            )
        }
        val uri = "android.resource://${context.packageName}/${R.raw.bgm_ambient}"
        val music = EditedMediaItem.Builder(MediaItem.fromUri(uri))
            .setEffects(Effects(listOf(quieter), emptyList()))
            .build()
        return EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_AUDIO))
            .addItem(music)
            .setIsLooping(true)
            .build()
    }

    /** Hands [caption] the frame time less its scene's start, [startUs]. */
    private class SceneCaption(private val caption: CaptionOverlay, private val startUs: Long) : BitmapOverlay() {
        override fun getBitmap(presentationTimeUs: Long): Bitmap = caption.getBitmap(presentationTimeUs - startUs)

        override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings =
            caption.getOverlaySettings(presentationTimeUs - startUs)

        override fun release() {
            super.release()
            caption.release()
        }
    }

    /**
     * Decodes scene image files with the [inSampleSize] that keeps both sides at least the
     * frame's, so large images are not decoded at full size.
     */
    private class SampledBitmapLoader(private val width: Int, private val height: Int) : BitmapLoader {
        override fun supportsMimeType(mimeType: String) = MimeTypes.isImage(mimeType)

        override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> =
            Futures.immediateFailedFuture(UnsupportedOperationException("Scene images load from files"))

        override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> {
            val path = uri.path
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            val options = BitmapFactory.Options().apply {
                inSampleSize = inSampleSize(bounds.outWidth, bounds.outHeight, width, height)
            }
            val bitmap = BitmapFactory.decodeFile(path, options)
                ?: return Futures.immediateFailedFuture(IOException("Cannot decode $path"))
            return Futures.immediateFuture(bitmap)
        }
    }

    private companion object {
        const val FRAME_RATE = 30
        const val POLL_MS = 250L
        const val BGM_VOLUME = 0.15f
    }
}

/**
 * Any ratio other than "16:9" gets a portrait frame.
 */
fun frameSize(aspectRatio: String): Pair<Int, Int> = if (aspectRatio == AspectRatio.LANDSCAPE) 1920 to 1080 else 1080 to 1920

/**
 * Largest power of two keeping both sides at least the target. 4000x3000 to 1920x1080 gives 2.
 */
fun inSampleSize(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int): Int {
    var sample = 1
    if (srcWidth <= 0 || srcHeight <= 0) return sample
    while (srcWidth / (sample * 2) >= dstWidth && srcHeight / (sample * 2) >= dstHeight) sample *= 2
    return sample
}
