/*
 * Composes a thumbnail by copying the background into a new ARGB_8888 bitmap, darkening it with
 * two gradient scrims and then drawing the headline. The headline size is lowered in 2-pixel steps
 * until its layout fits the padded width and 42% of the height. The same text is then laid out
 * three more times with stroke paints, which are drawn before the fill. The urdu flag switches the
 * font, alignment, direction and line spacing together. The caller keeps ownership of both the
 * background and the returned bitmap.
 */
package com.zendario.studio.domain.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import com.zendario.studio.core.model.AspectRatio
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Draws the headline onto a background: a darkening scrim, three progressively
 * thinner outline strokes, then the filled text.
 */
@Singleton
class ThumbnailCanvasRenderer @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun render(background: Bitmap, edit: ThumbnailEdit): Bitmap {
        val out = Bitmap.createBitmap(background.width, background.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawBitmap(background, 0f, 0f, null)
        canvas.drawScrim()
        canvas.drawHeadline(edit)
        return out
    }

    /**
     * Darkens the lower part of the frame and a band across the middle so the
     * headline stays legible.
     */
    private fun Canvas.drawScrim() {
        val paint = Paint()

        // Fade from transparent at 35% height to dark at the bottom.
        val bandTop = height * 0.35f
        // CLAMP keeps the transparent start colour above bandTop, so on a 720-high frame the fade
        // runs from y 252 to the bottom edge.
        paint.shader = LinearGradient(
            0f, bandTop, 0f, height.toFloat(),
            0x00000000, 0xD0000000.toInt(), Shader.TileMode.CLAMP,
        )
        drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        // Mid-frame band, darkest at the centre.
        paint.shader = LinearGradient(
            0f, height * 0.20f, 0f, height * 0.80f,
            intArrayOf(0x00000000, 0x99000000.toInt(), 0x00000000),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
        )
        // The second gradient is drawn over the first, so the two darkenings add together where
        // they overlap.
        drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    private fun Canvas.drawHeadline(edit: ThumbnailEdit) {
        // A blank headline becomes a single space so that layout and fitting still have text to
        // measure.
        val text = edit.headline.ifBlank { " " }
        // With PADDING 48 on each side, a 1280-wide frame leaves 1184 pixels for text.
        val maxWidth = (width - PADDING * 2).toInt().coerceAtLeast(1)
        // On a 720-high frame the headline may take up to 302 pixels.
        val maxHeight = (height * 0.42f).toInt()

        var size = edit.textSize
        var layout = layout(text, fillPaint(edit, size), maxWidth, edit.urdu)
        // The layout's own width is always maxWidth, so widest() measures the actual lines. The
        // loop ends once size drops to MIN_TEXT or below, even if the text still overflows.
        while (size > MIN_TEXT && (layout.widest() > maxWidth || layout.height > maxHeight)) {
            size -= 2f
            layout = layout(text, fillPaint(edit, size), maxWidth, edit.urdu)
        }

        // Landscape: the band starts at 58% of the height; portrait: centred
        // vertically. The edit's offsets then move it, kept inside the frame.
        val band = if (width > height) height * 0.58f else (height - layout.height) / 2f
        // If the layout is taller than the frame, the upper bound becomes 0 and the headline is
        // pinned to the top.
        val top = (band + edit.offsetY).coerceIn(0f, maxOf(0f, height - layout.height.toFloat()))
        val left = PADDING + edit.offsetX

        // save and restore keep the translation from affecting later drawing on this canvas.
        save()
        translate(left, top)
        // The widest stroke is drawn first, so each thinner outline and finally the fill sit on
        // top. At size 80 the strokes are 17.6, 11.2 and 6.4 pixels wide.
        for (fraction in floatArrayOf(0.22f, 0.14f, 0.08f)) {
            // Each stroke layout uses the final fitted size and the same width as the fill layout.
            strokeLayout(text, edit, size, size * fraction, maxWidth).draw(this)
        }
        layout.draw(this)
        restore()
    }

    private fun strokeLayout(
        text: String,
        edit: ThumbnailEdit,
        size: Float,
        stroke: Float,
        width: Int,
    ): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = typeface(edit.urdu)
            textSize = size
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            color = edit.outlineColor
            strokeWidth = stroke
            setShadowLayer(size * 0.18f, 0f, size * 0.06f, 0xCC000000.toInt())
        }
        return layout(text, paint, width, edit.urdu)
    }

    private fun fillPaint(edit: ThumbnailEdit, size: Float) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = typeface(edit.urdu)
            textSize = size
            color = edit.textColor
            setShadowLayer(size * 0.12f, 0f, size * 0.05f, 0xAA000000.toInt())
        }

    /**
     * Urdu uses ALIGN_NORMAL, which under the RTL direction aligns lines to the right edge, while
     * other text is centred.
     */
    private fun layout(
        text: String,
        paint: TextPaint,
        width: Int,
        urdu: Boolean,
    ): StaticLayout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
        .setAlignment(if (urdu) Layout.Alignment.ALIGN_NORMAL else Layout.Alignment.ALIGN_CENTER)
        // Urdu is laid out right-to-left, everything else left-to-right.
        .setTextDirection(if (urdu) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR)
        // Extra gap between lines for Urdu.
        .setLineSpacing(if (urdu) 24f else 0f, 1f)
        .setIncludePad(false)
        .build()

    /**
     * Returns the width in pixels of the longest line, which is compared against maxWidth during
     * fitting.
     */
    private fun StaticLayout.widest(): Float {
        var widest = 0f
        for (line in 0 until lineCount) widest = maxOf(widest, getLineWidth(line))
        return widest
    }

    private fun typeface(urdu: Boolean): Typeface {
        val name = if (urdu) "notonastaliqurdu_bold" else "montserrat_extrabold"
        // Fonts are looked up by resource name at runtime. A missing resource gives id 0 and a
        // failed load gives null, and both fall back to DEFAULT_BOLD.
        val id = context.resources.getIdentifier(name, "font", context.packageName)
        return if (id == 0) Typeface.DEFAULT_BOLD
        else runCatching { context.resources.getFont(id) }.getOrNull() ?: Typeface.DEFAULT_BOLD
    }

    private companion object {
        private const val PADDING = 48f
        private const val MIN_TEXT = 28f
    }
}

/**
 * Output size per aspect ratio: 1080×1920 for 9:16, otherwise 1280×720.
 */
fun thumbnailSize(aspectRatio: String): Pair<Int, Int> =
    if (aspectRatio == AspectRatio.PORTRAIT) 1080 to 1920 else 1280 to 720
