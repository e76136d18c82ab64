/*
 * Turns text into speech over a WebSocket. synthesize bounds each attempt with a timeout and
 * retries once on EdgeTtsUnavailable. speak opens the socket, sends a config frame and then an
 * SSML frame, and gathers binary audio plus word and sentence boundaries until "turn.end" or the
 * close. The audio is written to a new mp3 through MediaFiles and returned with word timings and a
 * duration. A shared AtomicBoolean lets success, failure and cancellation resume the coroutine at
 * most once between them.
 */
package com.zendario.studio.core.network.voice

import com.zendario.studio.core.network.image.MediaFiles
import com.zendario.studio.data.local.ApiSlotEntity
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

@Singleton
class EdgeTtsProvider @Inject constructor(
    client: OkHttpClient,
    private val files: MediaFiles,
) : VoiceProvider {

    override val providerName = "Edge-TTS"

    // The socket stays open for the whole utterance, so the call timeout is
    // disabled; synthesize bounds each attempt and cancellation tears the socket down.
    private val sockets = client.newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    override suspend fun synthesize(
        request: VoiceRequest,
        slot: ApiSlotEntity,
        apiKey: String?,
    ): VoiceOutcome {
        // A timeout on the first attempt arrives as TimeoutCancellationException, not
        // EdgeTtsUnavailable, so it is not retried but rethrown as EdgeTtsUnavailable.
        val audio = try {
            withTimeout(REQUEST_TIMEOUT_MS) { speak(request, slot) }
        } catch (e: EdgeTtsUnavailable) {
            // One retry; a second failure propagates as is.
            withTimeout(REQUEST_TIMEOUT_MS) { speak(request, slot) }
        } catch (e: TimeoutCancellationException) {
            throw EdgeTtsUnavailable("Edge-TTS timed out", e)
        }
        return VoiceOutcome.Ready(audio.file, audio.wordTimings, audio.durationMs)
    }

    private suspend fun speak(request: VoiceRequest, slot: ApiSlotEntity): AudioResult {
        // A blank modelId falls back to a fixed default voice.
        val voice = slot.modelId.ifBlank { "ur-PK-UzmaNeural" }
        val (rate, pitch) = prosody(slot.extraConfigJson)
        val now = System.currentTimeMillis()
        // The connection id is a random UUID with its dashes stripped, giving 32 hex characters.
        // The same timestamp is used for the URL, the headers and both frames.
        val url = EdgeTtsProtocol.webSocketUrl(UUID.randomUUID().toString().replace("-", ""), now)
        val handshake = Request.Builder()
            .url(url)
            .apply {
                EdgeTtsProtocol.handshakeHeaders(now).forEach { (name, value) ->
                    header(name, value)
                }
            }
            .build()
        val configFrame = EdgeTtsProtocol.speechConfigMessage(now)
        val ssmlFrame = EdgeTtsProtocol.ssmlMessage(request.text, voice, rate, pitch, now)

        return suspendCancellableCoroutine { continuation ->
            val finished = AtomicBoolean(false)
            val audio = ByteArrayOutputStream()
            val words = mutableListOf<WordTiming>()
            var sentenceEndMs: Long? = null
            lateinit var socket: WebSocket

            // An empty buffer is reported as a failure rather than saved as an empty file.
            // Duration is the last word's start plus its length, so a word at 1200 ms lasting 300
            // ms gives 1500. Without word timings it uses the sentence end, and without either it
            // is 0.
            fun succeed(media: ByteArrayOutputStream) {
                if (!finished.compareAndSet(false, true) || !continuation.isActive) return
                val bytes = media.toByteArray()
                if (bytes.isEmpty()) {
                    continuation.resumeWithException(EdgeTtsUnavailable("Edge-TTS returned no audio"))
                    return
                }
                // An empty word list is passed on as null, not as an empty list.
                val timings = words.ifEmpty { null }
                val file = files.newFile("edge-${UUID.randomUUID()}.mp3").apply {
                    writeBytes(bytes)
                }
                val endMs = timings?.last()?.let { it.startMs + it.durationMs }
                    ?: sentenceEndMs ?: 0L
                continuation.resume(AudioResult(file, timings, endMs))
            }

            fun fail(message: String, cause: Throwable? = null) {
                if (!finished.compareAndSet(false, true) || !continuation.isActive) return
                continuation.resumeWithException(EdgeTtsUnavailable(message, cause))
            }

            // The socket is assigned here, before invokeOnCancellation below can read the lateinit
            // value.
            socket = sockets.newWebSocket(handshake, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // send returns false when a frame cannot be queued, and that ends the attempt
                    // at once.
                    if (!webSocket.send(configFrame) || !webSocket.send(ssmlFrame)) {
                        fail("Edge-TTS handshake was rejected")
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames with any other path are ignored.
                    when (EdgeTtsProtocol.pathOf(text)) {
                        "audio.metadata" -> EdgeTtsProtocol.boundaries(EdgeTtsProtocol.bodyOf(text)).let {
                            words += it.words
                            // Only a non-null sentence end replaces the stored one, so the last
                            // one reported wins.
                            it.sentenceEndMs?.let { end -> sentenceEndMs = end }
                        }
                        "turn.end" -> {
                            // onClosed fires later and calls succeed again, but the flag turns
                            // that second call into a no-op.
                            webSocket.close(1000, "done")
                            succeed(audio)
                        }
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // Binary frames are appended in the order they arrive, after audioBytes has
                    // extracted the audio payload.
                    audio.write(EdgeTtsProtocol.audioBytes(bytes.toByteArray()))
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // The HTTP status is included when the failed handshake produced a response.
                    fail(response?.code?.let { "Edge-TTS HTTP $it" } ?: "Edge-TTS connection failed", t)
                }

                // Answering the server's close is what lets onClosed below run.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // A close without "turn.end" still counts as success if any audio arrived.
                    if (audio.size() > 0) succeed(audio) else fail("Edge-TTS closed before audio")
                }
            })
            // Cancellation covers the withTimeout expiry too. Setting the flag stops late
            // callbacks from resuming, and the socket is torn down.
            continuation.invokeOnCancellation {
                finished.set(true)
                socket.cancel()
            }
        }
    }

    /**
     * Blank or unparsable JSON falls back to "+0%" and "+0Hz". For example, {"rate":"-10%"} yields
     * ("-10%", "+0Hz").
     */
    private fun prosody(extra: String): Pair<String, String> {
        val root = runCatching {
            Json.parseToJsonElement(extra.ifBlank { "{}" }).jsonObject
        }.getOrNull()
        return (root?.get("rate")?.jsonPrimitive?.contentOrNull ?: "+0%") to
            (root?.get("pitch")?.jsonPrimitive?.contentOrNull ?: "+0Hz")
    }

    private companion object {
        /**
         * The limit applies to each attempt, so with the retry a call can last up to 90 seconds.
         */
        const val REQUEST_TIMEOUT_MS = 45_000L
    }
}
