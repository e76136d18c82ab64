package com.zendario.studio.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.style.ForegroundColorSpan

import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.StaticOverlaySettings

import com.zendario.studio.core.model.ScriptLanguage
import com.zendario.studio.core.network.voice.WordTiming

class CaptionOverlay(
    context: Context,
    narration: String,
    durationMs: Long,
    wordTimings: List<WordTiming>,
    language: String,
    landscape: Boolean
) : BitmapOverlay() {

    private val urdu = language == ScriptLanguage.URDU

    // Resolved once at construction; getBitmap then only ever reads.
    private val phrases = CaptionTimingCalculator.phrases(narration, durationMs, wordTimings)
    private val typeface = captionTypeface(context, urdu)
    private val strip = captionStripSize(landscape)

    /**
     * Scales the strip to its share of the frame and anchors its top-left corner at
     * the vertical position given by [captionAnchorY].
     */
    private val settings = StaticOverlaySettings.Builder()
        .setOverlayFrameAnchor(0f, 0f)
        .setBackgroundFrameAnchor(0f, captionAnchorY(landscape))
        .setScale(
            strip.first.toFloat() / (if (landscape) 1920f else 1080f),
            strip.second.toFloat() / (if (landscape) 1080f else 1920f)
        )
        .build()

    /** Access-ordered LRU of rendered phrase bitmaps; evicted bitmaps are recycled. */
    private val cache = object : LinkedHashMap<Long, Bitmap>(16, 0.75f, true) {
        // Runs after each insert, so at most CACHE_LIMIT bitmaps stay cached; the thirteenth
        // insert recycles the least recently read one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Bitmap>): Boolean {
            if (size <= CACHE_LIMIT) return false
            eldest.value.recycle()
            return true
        }
    }

    /**
     * Shared 1x1 bitmap for frames with no active phrase; it is kept out of the cache and freed
     * only in release.
     */
    private val blank = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /**
     * Shares the lock with release so a bitmap is never recycled while it is being looked up or
     * inserted.
     */
    override fun getBitmap(presentationTimeUs: Long): Bitmap = synchronized(cache) {
        // Phrase timings are in milliseconds, so the microsecond frame time is divided by 1000.
        val active = CaptionTimingCalculator.active(phrases, presentationTimeUs / 1_000L)
            ?: return blank
        // Packs phrase index above word index, so word indexes must stay below 256 for keys to
        // stay distinct: phrase 3, word 5 gives 3 * 256 + 5 = 773.
        val key = (active.first.toLong() shl 8) or active.second.toLong()
        cache[key]?.let { return it }
        draw(phrases[active.first], active.second).also { cache[key] = it }
    }

    override fun getOverlaySettings(presentationTimeUs: Long): StaticOverlaySettings = settings

    @Throws(VideoFrameProcessingException::class)
    override fun release() {
        super.release()
        synchronized(cache) {
            cache.values.forEach { if (!it.isRecycled) it.recycle() }
            cache.clear()
            if (!blank.isRecycled) blank.recycle()
        }
    }

    private fun draw(phrase: CaptionPhrase, activeWord: Int): Bitmap {
        val width = strip.first
        val height = strip.second
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // One SpannableString so spaces between words are part of the line metrics,
        // and so RTL placement is judged on the whole run rather than per word.
        val text = SpannableStringBuilder().apply {
            phrase.words.forEachIndexed { index, word ->
                if (index > 0) append(' ')
                val start = length
                append(word.text)
                val colour = if (index == activeWord) Color.YELLOW else Color.WHITE
                setSpan(ForegroundColorSpan(colour), start, length, 0)
            }
        }

        // Portrait: 1080 - 2 * 48 = 984 pixels of line width.
        val contentWidth = width - PADDING * 2
        val stroke = textPaint(stroke = true)
        val fill = textPaint(stroke = false)
        val fillLayout = layout(text, fill, contentWidth)
        // Plain text for the outline, so the colour spans don't tint the stroke.
        val strokeLayout = layout(text.toString(), stroke, contentWidth)

        // Text taller than the strip starts at the top and is cut off at the bottom.
        val top = ((height - fillLayout.height) / 2f).coerceAtLeast(0f)
        canvas.save()
        canvas.translate(PADDING.toFloat(), top)
        // Stroke under fill.
        strokeLayout.draw(canvas)
        fillLayout.draw(canvas)
        canvas.restore()
        return bitmap
    }

    private fun textPaint(stroke: Boolean) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (stroke) Color.BLACK else Color.WHITE
        textSize = if (urdu) 78f else 64f
        typeface = this@CaptionOverlay.typeface
        if (stroke) {
            style = Paint.Style.STROKE
            strokeWidth = 10f
            strokeJoin = Paint.Join.ROUND
        }
        setShadowLayer(12f, 0f, 3f, 0x88000000.toInt())
    }

    /**
     * Urdu keeps normal alignment under RTL direction, so its lines start at the right edge and
     * get 28 extra pixels between lines.
     */
    private fun layout(text: CharSequence, paint: TextPaint, width: Int) =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(if (urdu) Layout.Alignment.ALIGN_NORMAL else Layout.Alignment.ALIGN_CENTER)
            .setTextDirection(if (urdu) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR)
            .setLineSpacing(if (urdu) 28f else 0f, 1f)
            .setIncludePad(false)
            .build()

    private companion object {
        const val PADDING = 48
        const val CACHE_LIMIT = 12

        /**
         * The bundled caption font for the language, falling back to the default bold
         * face when the resource is missing or cannot be loaded.
         */
        fun captionTypeface(context: Context, urdu: Boolean): Typeface {
            val name = if (urdu) "notonastaliqurdu_bold" else "montserrat_extrabold"
            val resource = context.resources.getIdentifier(name, "font", context.packageName)
            // getIdentifier returns 0 when no font resource has that name.
            if (resource == 0) return Typeface.DEFAULT_BOLD
            return runCatching { context.resources.getFont(resource) }
                .getOrNull() ?: Typeface.DEFAULT_BOLD
        }
    }
}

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
