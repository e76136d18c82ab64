package com.zendario.studio.core.network.voice

import com.zendario.studio.core.network.MissingApiKeyException
import com.zendario.studio.core.network.ProviderHttp
import com.zendario.studio.core.network.image.MediaFiles
import com.zendario.studio.core.network.parseSlotExtra
import com.zendario.studio.data.local.ApiSlotEntity
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * ElevenLabs voice provider. POSTs text + model to
 * `https://api.elevenlabs.io/v1/text-to-speech/{voice_id}` (`xi-api-key` header)
 * and writes the returned audio bytes to a local `mp3`. The `voice_id` is
 * read from [ApiSlotEntity.extraConfigJson]; defaults to `21m00Tcm4TlvDq8ikWAM`.
 * Synthesized audio carries no word timings.
 */
class ElevenLabsVoiceProvider(
    private val http: ProviderHttp,
    private val files: MediaFiles,
) : VoiceProvider {

    override val providerName: String = "ElevenLabs"

    override suspend fun synthesize(
        request: VoiceRequest,
        slot: ApiSlotEntity,
        apiKey: String?,
    ): VoiceOutcome {
        // A blank key counts as missing, so a whitespace-only key fails here before any request is
        // built or sent.
        val key = apiKey?.takeIf { it.isNotBlank() } ?: throw MissingApiKeyException()
        val voiceId = parseSlotExtra(slot.extraConfigJson).voiceId.takeIf { it.isNotBlank() }
            ?: DEFAULT_VOICE_ID
        val baseUrl = slot.endpointUrl.takeIf { it.isNotBlank() } ?: DEFAULT_TTS_URL
        val body = buildJsonObject {
            put("text", request.text)
            put("model_id", slot.modelId.takeIf { it.isNotBlank() } ?: "eleven_multilingual_v2")
        }.toString().toRequestBody(jsonMedia)
        val call = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/$voiceId")
            .header("xi-api-key", key)
            .post(body)
            .build()
        val response = http.execute(call)
        val bytes = http.requireSuccess(response)
        // Always written as an `mp3` file.
        val file = files.writeAudio("mp3", bytes)
        // Timings stay null and duration 0 because only raw audio bytes come back.
        return VoiceOutcome.Ready(file = file, wordTimings = null, durationMs = 0L)
    }

    private companion object {
        /** Default voice, used when no `voice_id` is stored. */
        const val DEFAULT_VOICE_ID = "21m00Tcm4TlvDq8ikWAM"
        const val DEFAULT_TTS_URL = "https://api.elevenlabs.io/v1/text-to-speech"
    }
}
