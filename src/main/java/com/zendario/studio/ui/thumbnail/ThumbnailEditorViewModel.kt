/*
 * Holds the state of a thumbnail editing screen (the edit settings, a rendered preview, a busy
 * flag and a status message) as Compose state that only this class can set. open loads a
 * background bitmap for a job on the IO dispatcher and then requests the first render. Every
 * setter and nudge passes through update into schedule, which renders off the main thread and
 * keeps only the frame from the newest request, by comparing a serial counter. regenerate replaces
 * the background with a generated image and caches it per job so that loadBackground prefers it
 * later, and save writes a copy of the latest render as a PNG. Until open has run, regenerate and
 * save return without doing anything, and schedule has no background to render on.
 */
package com.zendario.studio.ui.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zendario.studio.core.config.AppConfig
import com.zendario.studio.core.model.ScriptLanguage
import com.zendario.studio.core.network.SmartApiRouter
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.domain.thumbnail.ThumbnailCanvasRenderer
import com.zendario.studio.domain.thumbnail.ThumbnailEdit
import com.zendario.studio.domain.thumbnail.frameBitmap
import com.zendario.studio.domain.thumbnail.frameFile
import com.zendario.studio.domain.thumbnail.saveThumbnailPng
import com.zendario.studio.domain.thumbnail.thumbnailSize
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class ThumbnailEditorViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val router: SmartApiRouter,
    private val canvas: ThumbnailCanvasRenderer,
) : ViewModel() {

    /**
     * Placeholder settings until open supplies the job's headline and language.
     */
    var edit by mutableStateOf(ThumbnailEdit("", false))
        private set
    var preview by mutableStateOf<ImageBitmap?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set

    private var job: VideoJobEntity? = null
    private var background: Bitmap? = null
    /**
     * latest backs the current preview and older holds the frame before it; a frame is recycled
     * only when a third render arrives, so the one shown just before the current preview is still
     * unrecycled.
     */
    private var latest: Bitmap? = null
    private var older: Bitmap? = null
    private var ticket = 0

    fun open(source: VideoJobEntity) {
        job = source
        edit = ThumbnailEdit(
            headline = source.thumbnailHeadline.ifBlank { source.title },
            urdu = source.language == ScriptLanguage.URDU,
        )
        message = ""
        viewModelScope.launch(Dispatchers.IO) {
            background = loadBackground(source)
            // Renders are scheduled on the main thread only, like the edits, so serials never race.
            withContext(Dispatchers.Main) { schedule() }
        }
    }

    fun setHeadline(value: String) = update(edit.copy(headline = value))
    fun setUrdu(urdu: Boolean) = update(edit.copy(urdu = urdu))
    fun setTextSize(size: Float) = update(edit.copy(textSize = size))
    fun setTextColor(color: Int) = update(edit.copy(textColor = color))
    fun setOutlineColor(color: Int) = update(edit.copy(outlineColor = color))

    /**
     * The deltas are multiplied by scale before being added, so dx = 10 with scale = 0.5 moves
     * offsetX by 5.
     */
    fun nudge(dx: Float, dy: Float, scale: Float) {
        update(
            edit.copy(
                offsetX = edit.offsetX + dx * scale,
                offsetY = edit.offsetY + dy * scale,
            ),
        )
    }

    fun regenerate() {
        val source = job ?: return
        busy = true
        message = "Regenerating background"
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val (width, height) = thumbnailSize(source.aspectRatio)
                // Uses the job title, or the headline when the title is blank, followed by the
                // first visual style; if visualStyles is empty, first() throws and the catch below
                // reports it.
                val prompt = (source.title.ifBlank { edit.headline } + ". " + AppConfig.visualStyles.first())
                val generated = frameFile(
                    router.generateImage(prompt, source.aspectRatio),
                    width,
                    height,
                )
                background = generated
                // The folder must exist before FileOutputStream can create the file, and the
                // per-job name is the path loadBackground checks first.
                File(context.cacheDir, "thumb_bg").mkdirs()
                FileOutputStream(File(context.cacheDir, "thumb_bg/${source.jobId}.jpg")).use {
                    generated.compress(Bitmap.CompressFormat.JPEG, 92, it)
                }
                withContext(Dispatchers.Main) {
                    message = "Background updated"
                    schedule()
                }
            } catch (throwable: Exception) {
                withContext(Dispatchers.Main) { message = throwable.message ?: "Background failed" }
            } finally {
                // Runs on success and on failure, so the busy flag is always cleared.
                withContext(Dispatchers.Main) { busy = false }
            }
        }
    }

    fun save() {
        val source = job ?: return
        val bitmap = latest ?: return
        // Saves an ARGB_8888 copy rather than latest itself, because schedule may recycle latest
        // while the write is running; if the copy fails, nothing happens and busy stays false.
        val safe = bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: return
        busy = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val uri = saveThumbnailPng(context, safe, "thumb-${source.jobId}.png")
                withContext(Dispatchers.Main) { message = uri.toString() }
            } catch (throwable: Exception) {
                withContext(Dispatchers.Main) { message = throwable.message ?: "Save failed" }
            } finally {
                // The copy belongs to this coroutine alone, so it is freed whether or not the save
                // worked.
                safe.recycle()
                withContext(Dispatchers.Main) { busy = false }
            }
        }
    }

    private fun update(next: ThumbnailEdit) {
        edit = next
        schedule()
    }

    private fun schedule() {
        // Edits made before the background has loaded only update edit; open's own call to
        // schedule then renders whatever edit holds at that moment.
        val base = background ?: return
        // A snapshot, so edits made during the render leave this frame unchanged.
        val settings = edit
        val serial = ++ticket
        viewModelScope.launch(Dispatchers.Default) {
            val rendered = canvas.render(base, settings)
            withContext(Dispatchers.Main) {
                // A newer render was requested meanwhile; discard this frame.
                if (serial != ticket) {
                    rendered.recycle()
                    return@withContext
                }
                // For renders A, B and C arriving in turn, C's arrival recycles A, moves B into
                // older and makes C the preview.
                older?.recycle()
                older = latest
                latest = rendered
                preview = rendered.asImageBitmap()
            }
        }
    }

    /**
     * Always returns a bitmap at the size thumbnailSize gives for the job's aspect ratio, trying
     * the cached file, then the job's thumbnail URI, then a plain fill.
     */
    private fun loadBackground(source: VideoJobEntity): Bitmap {
        val (width, height) = thumbnailSize(source.aspectRatio)
        val stable = File(context.cacheDir, "thumb_bg/${source.jobId}.jpg")
        // A background saved by regenerate takes precedence over the job's own thumbnail.
        // A corrupt cached file or a stale or revoked thumbnail link counts as missing.
        if (stable.exists()) {
            runCatching { frameFile(stable, width, height) }.getOrNull()?.let { return it }
        }
        source.outputThumbnailUri?.takeIf { it.isNotBlank() }?.let { uri ->
            runCatching { context.contentResolver.openInputStream(Uri.parse(uri)) }.getOrNull()?.use {
                // A stream that cannot be decoded yields null and falls through to the fill; the
                // decoded bitmap is recycled only when frameBitmap returned a different object.
                BitmapFactory.decodeStream(it)?.let { bitmap ->
                    return frameBitmap(bitmap, width, height).also { frame ->
                        if (frame !== bitmap) bitmap.recycle()
                    }
                }
            }
        }
        // Falls back to a solid dark grey canvas when there is no readable cached file or thumbnail.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).drawColor(0xFF444444.toInt())
        }
    }
}
