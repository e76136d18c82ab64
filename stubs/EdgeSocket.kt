// Stand-in for the AI provider services, for tests and local runs: the Edge read-aloud speech
// websocket. Text frames are "Header:value" lines, a blank line, then a body; audio goes out in
// binary frames (2-byte big-endian header length, the headers with Path:audio, then audio bytes).
package stubs

import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

internal const val EDGE_PATH = "/consumer/speech/synthesize/readaloud/edge/v1"

/**
 * The handshake's credentials: a non-blank TrustedClientToken and the Sec-MS-GEC derived from it,
 * SHA-256 (upper-case hex) of the Windows file-time ticks rounded down to 5 minutes followed by the
 * token. The current window and its neighbours are accepted, for clock skew.
 */
internal fun edgeTokenValid(token: String?, gec: String?, nowMs: Long = System.currentTimeMillis()): Boolean {
    if (token.isNullOrBlank() || gec.isNullOrBlank()) return false
    val seconds = nowMs / 1000 + 11_644_473_600L
    val window = seconds - seconds % 300
    return listOf(window - 300, window, window + 300).any { start ->
        MessageDigest.getInstance("SHA-256").digest("${start * 10_000_000L}$token".toByteArray())
            .joinToString("") { "%02X".format(it) } == gec.uppercase()
    }
}

/**
 * One synthesis connection: answers each ssml frame with MP3, the format the app's speech.config
 * asks for (the real service sends nothing back for the config).
 */
internal class EdgeSocket : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        val head = text.substringBefore("\r\n\r\n").lines()
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':', "").trim() }
        val body = text.substringAfter("\r\n\r\n", "")
        if (head["path"] == "ssml") {
            answer(webSocket, head["x-requestid"] ?: UUID.randomUUID().toString().replace("-", ""), body)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    /** The boundary metadata, the audio frames, then turn.end. */
    private fun answer(socket: WebSocket, requestId: String, ssml: String) {
        val text = unescape(ssml.replace(Regex("<[^>]*>"), " ")).replace(Regex("\\s+"), " ").trim()
        // A trigger word in the text (see StandInServer) ends the turn without any audio.
        if (text.isNotEmpty() && TRIGGERS.none { text.contains(it, ignoreCase = true) }) {
            val speech = speech(text, mp3 = true)
            socket.send(frame(requestId, "audio.metadata", metadata(text, speech.durationMs)))
            val header = "X-RequestId:$requestId\r\nContent-Type:${speech.mediaType}\r\n" +
                "X-StreamId:${UUID.randomUUID().toString().replace("-", "")}\r\nPath:audio\r\n"
            val head = header.toByteArray(Charsets.US_ASCII)
            for (start in speech.bytes.indices step 4096) {
                val chunk = speech.bytes.copyOfRange(start, minOf(start + 4096, speech.bytes.size))
                val out = byteArrayOf((head.size shr 8).toByte(), head.size.toByte()) + head + chunk
                socket.send(out.toByteString())
            }
        }
        socket.send(frame(requestId, "turn.end", "{}"))
    }

    private fun frame(requestId: String, path: String, body: String) =
        "X-RequestId:$requestId\r\nContent-Type:application/json; charset=utf-8\r\nPath:$path\r\n\r\n$body"

    /**
     * A SentenceBoundary for the whole text and one WordBoundary per word; offsets and durations
     * are 100-ns ticks, each word getting a share of the audio length by its number of characters.
     */
    private fun metadata(text: String, durationMs: Long): String {
        val words = text.split(' ').map { it.trim { c -> !c.isLetterOrDigit() } }.filter { it.isNotEmpty() }
        val ticks = durationMs * 10_000L
        val total = words.sumOf { it.length + 1 }.coerceAtLeast(1)
        var at = 0L
        return buildJsonObject {
            putJsonArray("Metadata") {
                addJsonObject { boundary("SentenceBoundary", 0, ticks, text) }
                for (word in words) {
                    val share = ticks * (word.length + 1) / total
                    addJsonObject { boundary("WordBoundary", at, share * 9 / 10, word) }
                    at += share
                }
            }
        }.toString()
    }

    private fun JsonObjectBuilder.boundary(type: String, offset: Long, duration: Long, text: String) {
        put("Type", type)
        putJsonObject("Data") {
            put("Offset", offset)
            put("Duration", duration)
            putJsonObject("text") { put("Text", text) }
        }
    }

    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}
