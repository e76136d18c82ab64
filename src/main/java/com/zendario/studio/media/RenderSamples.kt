/*
 * Writes sample render inputs. One function draws a 720×1280 JPEG: a diagonal gradient with the
 * scene number in large bold text. The other writes a 16-bit mono PCM WAV sine tone at 22050 Hz,
 * made of a 44-byte header followed by little-endian samples.
 */
package com.zendario.studio.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import java.io.File
import kotlin.math.sin

fun writeRenderSampleImage(file: File, sceneNumber: Int) {
    val width = 720
    val height = 1280
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val colors = intArrayOf(0xFF0D47A1.toInt(), 0xFF1B5E20.toInt(), 0xFFB71C1C.toInt())
    // The gradient starts from one of three colours, picked by `sceneNumber` modulo three, and
    // fades to black in the opposite corner.
    paint.shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), colors[sceneNumber % colors.size], Color.BLACK, Shader.TileMode.CLAMP)
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    paint.shader = null
    paint.color = Color.WHITE
    paint.textAlign = Paint.Align.CENTER
    paint.textSize = 180f
    paint.typeface = Typeface.DEFAULT_BOLD
    // The drawn number is one-based, so scene 0 shows "1".
    canvas.drawText((sceneNumber + 1).toString(), width / 2f, height / 2f, paint)
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    bitmap.recycle()
}

fun writeSineWav(file: File, durationMs: Long, frequencyHz: Double) {
    val sampleRate = 22050
    // For example, 2000 ms gives 22050 × 2000 / 1000 = 44100 samples, or 88200 data bytes.
    val samples = (sampleRate * durationMs / 1000L).toInt()
    val dataBytes = samples * 2  // 16-bit mono
    file.parentFile?.mkdirs()
    file.outputStream().use { out ->
        out.write(wavHeader(dataBytes, sampleRate))
        val buffer = ByteArray(2)
        for (index in 0 until samples) {
            val angle = 2.0 * Math.PI * frequencyHz * index / sampleRate
            // A peak of 8000 keeps the tone well below the 16-bit limit.
            val value = (sin(angle) * 8000).toInt().coerceIn(-32767, 32767)
            // Samples are stored low byte first, as WAV requires.
            buffer[0] = (value and 0xFF).toByte()
            buffer[1] = (value shr 8 and 0xFF).toByte()
            out.write(buffer)
        }
    }
}

private fun wavHeader(dataBytes: Int, sampleRate: Int): ByteArray {
    val header = ByteArray(44)
    fun ascii(offset: Int, text: String) = text.forEachIndexed { i, c -> header[offset + i] = c.code.toByte() }
    fun le32(offset: Int, value: Int) {
        header[offset] = (value and 0xFF).toByte(); header[offset + 1] = (value shr 8 and 0xFF).toByte()
        header[offset + 2] = (value shr 16 and 0xFF).toByte(); header[offset + 3] = (value shr 24 and 0xFF).toByte()
    }
    fun le16(offset: Int, value: Int) {
        header[offset] = (value and 0xFF).toByte(); header[offset + 1] = (value shr 8 and 0xFF).toByte()
    }
    // The RIFF size counts everything after its own eight bytes: the remaining 36 header bytes
    // plus the data.
    ascii(0, "RIFF"); le32(4, 36 + dataBytes); ascii(8, "WAVE"); ascii(12, "fmt ")
    // The fmt chunk is 16 bytes long. It declares PCM format 1, one channel, a byte rate of
    // `sampleRate` × 2, a block align of 2 and 16 bits per sample.
    le32(16, 16); le16(20, 1); le16(22, 1); le32(24, sampleRate); le32(28, sampleRate * 2); le16(32, 2); le16(34, 16)
    ascii(36, "data"); le32(40, dataBytes)
    return header
}
