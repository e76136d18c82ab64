/*
 * Generates a thumbnail for a rendering job from a script produced by the router, then checks both
 * the MediaStore writes and the picture itself. One pending PNG row must be inserted and later
 * updated to is_pending=0. The PNG must be 1280x720. The background kept at thumb_bg/<jobId>.jpg
 * in the cache is decoded so the untouched top band can be compared and the yellow headline pixels
 * counted.
 */
package com.zendario.studio.domain.thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import com.zendario.studio.app
import com.zendario.studio.awaitSeededSlots
import com.zendario.studio.core.network.SmartApiRouter
import com.zendario.studio.data.local.VideoJobEntity
import com.zendario.studio.graph
import com.zendario.studio.resetStores
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiThumbnailGeneratorTest {
    @Test fun thumbnailFramesTheStandInImageDrawsTheHeadlineAndSavesAPng() {
        stubs.StandInServer.ensureStarted()
        resetStores()
        awaitSeededSlots()
        // Job id j1 gives both the display name thumb-j1.png and the cached background j1.jpg
        // checked below.
        val job = VideoJobEntity("j1", "volcanoes of iceland", "16:9", "ENGLISH", "RENDERING_VIDEO", 92, "", "", "", null, null, null, 1L)
        val uri = runBlocking {
            val script = graph<SmartApiRouter>("smartApiRouter").generateScript(job.topicPrompt, "ENGLISH", job.visualStyle, "16:9")
            graph<AiThumbnailGenerator>("aiThumbnailGenerator").generate(job, script)
        }
        val resolver = shadowOf(app.contentResolver)
        // single() fails unless exactly one insert was made.
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals(
            "_display_name=thumb-j1.png mime_type=image/png is_pending=1 relative_path=Pictures/ZendaRioStudio",
            insert.contentValues.toString(),
        )
        assertEquals("is_pending=0", resolver.updateStatements.single().contentValues.toString())

        val png = app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
        // A PNG file starts with one signature byte followed by the ASCII letters PNG, so bytes 1
        // to 3 are read.
        assertEquals("PNG", String(png, 1, 3))
        val saved = BitmapFactory.decodeByteArray(png, 0, png.size)
        val background = BitmapFactory.decodeFile(File(app.cacheDir, "thumb_bg/j1.jpg").path)
        assertEquals(1280 to 720, saved.width to saved.height)
        // The top of the frame is left as the picture was; the yellow headline is drawn over it.
        assertTrue(topDifference(background, saved) < 8)
        // The background holds no yellow at all, so every yellow pixel in the saved image comes
        // from the drawn headline.
        assertEquals(0, yellow(background))
        assertTrue(yellow(saved) > 2_000)
    }

    /**
     * Copies the first rows rows as packed ARGB ints, row after row, with the stride equal to the
     * width.
     */
    private fun pixels(bitmap: Bitmap, rows: Int = bitmap.height) =
        IntArray(bitmap.width * rows).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, rows) }

    /** Mean per-channel difference over the top tenth of the two frames. */
    private fun topDifference(a: Bitmap, b: Bitmap): Double {
        // 72 rows are a tenth of the 720-pixel height; pb must be at least as long as pa, since
        // pa's indices are used for both.
        val (pa, pb) = pixels(a, 72) to pixels(b, 72)
        // Shifts 0, 8 and 16 pick blue, green and red, so the sum is divided by three times the
        // pixel count. For example, one pixel that differs by 3 in red only gives a mean of 1.
        return pa.indices.sumOf { i -> (0..16 step 8).sumOf { s -> abs((pa[i] shr s and 0xFF) - (pb[i] shr s and 0xFF)) } } / (pa.size * 3.0)
    }

    /** Pixels of the headline's yellow, which the stand-in's pictures never hold. */
    private fun yellow(bitmap: Bitmap): Int {
        // Red and green above 220 with blue below 60; alpha is ignored.
        return pixels(bitmap).count { (it shr 16 and 0xFF) > 220 && (it shr 8 and 0xFF) > 220 && (it and 0xFF) < 60 }
    }
}
