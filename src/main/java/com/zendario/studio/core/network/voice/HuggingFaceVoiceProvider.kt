package com.zendario.studio.core.network.voice

import com.zendario.studio.core.network.MissingApiKeyException
import com.zendario.studio.core.network.ProviderHttp
import com.zendario.studio.core.network.image.MediaFiles
import com.zendario.studio.data.local.ApiSlotEntity
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Hugging Face voice provider. POSTs text to the Inference API for the Urdu TTS
 * model (default `facebook/mms-tts-urd-script_arabic`) with
 * `Authorization: Bearer {token}`. The response content type drives the file
 * extension written via [MediaFiles.writeAudio]: `wav` when it mentions WAV,
 * otherwise `mp3`.
 */
class HuggingFaceVoiceProvider(
    private val http: ProviderHttp,
    private val files: MediaFiles,
) : VoiceProvider {

    override val providerName: String = "HF MMS-TTS Urdu"

    override suspend fun synthesize(
        request: VoiceRequest,
        slot: ApiSlotEntity,
        apiKey: String?,
    ): VoiceOutcome {
        // Checked before anything else, so a missing or blank token never reaches the network.
        val token = apiKey?.takeIf { it.isNotBlank() } ?: throw MissingApiKeyException()
        val modelId = slot.modelId.takeIf { it.isNotBlank() } ?: DEFAULT_MODEL
        // A stored endpoint replaces the whole URL, and modelId is then not sent anywhere.
        // Otherwise modelId is appended to BASE_URL, which ends in "/" for that reason.
        val url = slot.endpointUrl.takeIf { it.isNotBlank() } ?: "$BASE_URL$modelId"
        val body = buildJsonObject {
            put("inputs", request.text)
        }.toString().toRequestBody(jsonMedia)
        val call = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        val response = http.execute(call)
        val bytes = http.requireSuccess(response)
        // The substring test below is case-sensitive, so "audio/wav" and "audio/x-wav" give wav,
        // while "audio/WAV", null or any other type gives mp3.
        val contentType = response.contentType
        // WAV when the response says so, otherwise MP3.
        val extension = if (contentType != null && "wav" in contentType) "wav" else "mp3"
        val file = files.writeAudio(extension, bytes)
        return VoiceOutcome.Ready(file = file, wordTimings = null, durationMs = 0L)
    }

    private companion object {
        const val BASE_URL = "https://api-inference.huggingface.co/models/"
        const val DEFAULT_MODEL = "facebook/mms-tts-urd-script_arabic"
    }
}
