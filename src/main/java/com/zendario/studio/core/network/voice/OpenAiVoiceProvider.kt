/*
 * Turns a narration request into a local audio file in one pass: check the key, resolve voice,
 * model and URL from the slot, falling back to constants when blank, send the JSON through
 * ProviderHttp, then save the bytes from requireSuccess via MediaFiles. No state is kept between
 * calls.
 */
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
 * OpenAI voice provider. POSTs text + model + voice to
 * `https://api.openai.com/v1/audio/speech` and writes the returned bytes to a
 * local `mp3`. The built-in voice name is read from [ApiSlotEntity.extraConfigJson]
 * (`voiceName`, defaulting to `"alloy"`). Synthesized audio carries no word timings.
 */
class OpenAiVoiceProvider(
    private val http: ProviderHttp,
    private val files: MediaFiles,
) : VoiceProvider {

    override val providerName: String = "OpenAI TTS"

    override suspend fun synthesize(
        request: VoiceRequest,
        slot: ApiSlotEntity,
        apiKey: String?,
    ): VoiceOutcome {
        // The key check runs first, so a null or blank key throws MissingApiKeyException before
        // any body is built or request sent.
        val key = apiKey?.takeIf { it.isNotBlank() } ?: throw MissingApiKeyException()
        val voiceName = parseSlotExtra(slot.extraConfigJson).voiceName.takeIf { it.isNotBlank() }
            ?: DEFAULT_VOICE
        val body = buildJsonObject {
            // A blank modelId falls back to tts-1-hd instead of sending an empty model.
            put("model", slot.modelId.takeIf { it.isNotBlank() } ?: "tts-1-hd")
            put("input", request.text)
            put("voice", voiceName)
        }.toString().toRequestBody(jsonMedia)
        // A non-blank endpointUrl is used as-is, with no voice path appended.
        val url = slot.endpointUrl.takeIf { it.isNotBlank() } ?: DEFAULT_TTS_URL
        val call = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $key")
            .post(body)
            .build()
        val response = http.execute(call)
        val bytes = http.requireSuccess(response)
        val file = files.writeAudio("mp3", bytes)
        // durationMs stays 0 because no audio length is measured here.
        return VoiceOutcome.Ready(file = file, wordTimings = null, durationMs = 0L)
    }

    private companion object {
        const val DEFAULT_VOICE = "alloy"
        const val DEFAULT_TTS_URL = "https://api.openai.com/v1/audio/speech"
    }
}
