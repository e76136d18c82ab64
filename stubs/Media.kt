// Stand-in for the AI provider services, for tests and local runs: the pictures and the speech it
// answers with. Pictures are real PNG/JPEG files of the asked size, drawn from a hash of the
// prompt with the prompt written on them. Speech is espeak-ng's WAV when /usr/bin/espeak-ng
// exists, else one tone per word; MP3 (through /usr/bin/lame) only where lame exists.
package stubs

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/** Renders [prompt] as a [width] x [height] picture; JPEG when [jpeg], else PNG. */
internal fun picture(prompt: String, width: Int, height: Int, jpeg: Boolean): ByteArray {
    System.setProperty("java.awt.headless", "true")
    val random = Random(prompt.hashCode().toLong())
    val hue = random.nextFloat()
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.paint = GradientPaint(0f, 0f, Color.getHSBColor(hue, 0.55f, 0.85f),
        width.toFloat(), height.toFloat(), Color.getHSBColor((hue + 0.35f) % 1f, 0.7f, 0.3f))
    g.fillRect(0, 0, width, height)
    g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f)
    repeat(5 + random.nextInt(6)) {
        g.color = Color.getHSBColor((hue + random.nextFloat() * 0.5f) % 1f, 0.6f, 0.9f)
        val size = (min(width, height) * (0.1f + random.nextFloat() * 0.4f)).toInt()
        val x = random.nextInt(width) - size / 2
        val y = random.nextInt(height) - size / 2
        if (random.nextBoolean()) g.fillOval(x, y, size, size) else g.fillRect(x, y, size, size)
    }
    g.composite = AlphaComposite.SrcOver
    // Text needs fonts; a machine without them still gets the picture.
    runCatching { caption(g, prompt, width, height) }
    g.dispose()
    val out = ByteArrayOutputStream()
    ImageIO.write(image, if (jpeg) "jpg" else "png", out)
    return out.toByteArray()
}

/** The prompt, word-wrapped on a dark band across the middle. */
private fun caption(g: Graphics2D, prompt: String, width: Int, height: Int) {
    g.font = Font(Font.SANS_SERIF, Font.BOLD, (min(width, height) / 18).coerceAtLeast(8))
    val metrics = g.fontMetrics
    val lines = mutableListOf<String>()
    for (word in prompt.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
        val last = lines.lastOrNull()
        if (last != null && metrics.stringWidth("$last $word") < width * 0.85) {
            lines[lines.size - 1] = "$last $word"
        } else {
            lines += word
        }
    }
    val shown = lines.take(6)
    val lineHeight = metrics.height
    val top = (height - lineHeight * shown.size) / 2
    g.color = Color(0, 0, 0, 150)
    g.fillRect(0, top - lineHeight / 2, width, lineHeight * (shown.size + 1))
    g.color = Color.WHITE
    shown.forEachIndexed { i, line ->
        g.drawString(line, (width - metrics.stringWidth(line)) / 2, top + metrics.ascent + i * lineHeight)
    }
}

/** Audio bytes with their media type and length. */
internal class Speech(val bytes: ByteArray, val mediaType: String, val durationMs: Long)

/** Speaks [text]; MP3 when [mp3] is asked and lame is installed, WAV otherwise. */
internal fun speech(text: String, mp3: Boolean): Speech {
    val wav = espeak(text) ?: tones(text)
    val durationMs = wavDurationMs(wav)
    val encoded = if (mp3) toMp3(wav) else null
    return if (encoded != null) Speech(encoded, "audio/mpeg", durationMs) else Speech(wav, "audio/wav", durationMs)
}

private const val ESPEAK = "/usr/bin/espeak-ng"
private const val LAME = "/usr/bin/lame"

/** espeak-ng's WAV of [text]: Urdu voice for Arabic script, else English. */
private fun espeak(text: String): ByteArray? {
    if (!File(ESPEAK).canExecute()) return null
    val voice = if (text.any { it in '\u0600'..'\u06FF' }) "ur" else "en"
    val out = File.createTempFile("stand-in-", ".wav")
    return try {
        val process = ProcessBuilder(ESPEAK, "-v", voice, "-b", "1", "-w", out.path, "--stdin")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        process.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        val done = process.waitFor(60, TimeUnit.SECONDS)
        if (!done) process.destroyForcibly()
        out.readBytes().takeIf { done && process.exitValue() == 0 && it.size > 44 }
    } catch (e: Exception) {
        null
    } finally {
        out.delete()
    }
}

/** lame's MP3 of [wav], or null without lame. */
private fun toMp3(wav: ByteArray): ByteArray? {
    if (!File(LAME).canExecute()) return null
    val input = File.createTempFile("stand-in-", ".wav")
    val output = File.createTempFile("stand-in-", ".mp3")
    return try {
        input.writeBytes(wav)
        val process = ProcessBuilder(LAME, "--quiet", "-b", "48", input.path, output.path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val done = process.waitFor(60, TimeUnit.SECONDS)
        if (!done) process.destroyForcibly()
        output.readBytes().takeIf { done && process.exitValue() == 0 && it.isNotEmpty() }
    } catch (e: Exception) {
        null
    } finally {
        input.delete()
        output.delete()
    }
}

/** Without espeak-ng: a 16 kHz mono WAV, one tone per word, longer words longer tones. */
private fun tones(text: String): ByteArray {
    val rate = 16_000
    val samples = ByteArrayOutputStream()
    fun sample(v: Double) {
        val s = (v * 8000).toInt()
        samples.write(s and 0xFF)
        samples.write((s shr 8) and 0xFF)
    }
    for (word in text.split(Regex("\\s+")).filter { it.isNotEmpty() }.ifEmpty { listOf("") }) {
        val frequency = 220.0 + (word.hashCode() and 0xFF) * 2
        val count = rate * (120 + 60 * min(word.length, 14)) / 1000
        for (i in 0 until count) {
            val envelope = min(1.0, min(i, count - i) / 160.0)
            sample(sin(2 * PI * frequency * i / rate) * envelope)
        }
        repeat(rate * 90 / 1000) { sample(0.0) }
    }
    val data = samples.toByteArray()
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
        .putShort(2).putShort(16).put("data".toByteArray()).putInt(data.size)
    return header.array() + data
}

/** Length of a PCM WAV: its data chunk size over its byte rate. */
private fun wavDurationMs(wav: ByteArray): Long {
    val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    val byteRate = buffer.getInt(28).coerceAtLeast(1)
    var at = 12
    while (at + 8 <= wav.size) {
        val id = String(wav, at, 4, Charsets.US_ASCII)
        val size = buffer.getInt(at + 4)
        if (id == "data") return min(size.toLong(), (wav.size - at - 8).toLong()) * 1000 / byteRate
        at += 8 + size + (size and 1)
    }
    return 0
}
