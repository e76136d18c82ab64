package com.zendario.studio.core.network

import com.zendario.studio.data.local.ApiSlotEntity
import javax.inject.Inject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Minimal connectivity probe for the configured slots. A transport failure throws;
 * otherwise the HTTP status code is returned as-is. No "missing key" check is made:
 * a wrong or absent key surfaces as the HTTP rejection.
 */
class SlotProbe @Inject constructor(private val http: ProviderHttp) {
    /**
     * An unknown provider name throws ProviderHttpException(404) before any request is made, so
     * callers get an exception, not a returned 404.
     */
    suspend fun ping(slot: ApiSlotEntity, apiKey: String?): Int {
        // A null key becomes an empty credential that is still sent, so the provider's rejection
        // status reports it.
        val key = apiKey.orEmpty()
        val request = when (slot.providerName) {
            "OpenAI" -> bearerGet("https://api.openai.com/v1/models", key)
            "OpenAI Image" -> bearerGet("https://api.openai.com/v1/models", key)
            "OpenAI TTS" -> bearerGet("https://api.openai.com/v1/models", key)
            "Groq" -> bearerGet("https://api.groq.com/openai/v1/models", key)
            "Hugging Face", "HF MMS-TTS Urdu" -> bearerGet("https://huggingface.co/api/whoami-v2", key)
            "ElevenLabs" -> Request.Builder().url("https://api.elevenlabs.io/v1/user")
                .header("xi-api-key", key).get().build()
            "Fal.ai" -> Request.Builder().url("https://rest.fal.ai/billing/user_balance")
                .header("Authorization", "Key $key").get().build()
            "Pexels" -> Request.Builder()
                .url("https://api.pexels.com/v1/search?query=nature&per_page=1")
                .header("Authorization", key).get().build()
            "Google Gemini" -> Request.Builder()
                .url("https://generativelanguage.googleapis.com/v1beta/models?key=$key").get().build()
            "Anthropic" -> anthropicPing(slot, key)
            "Cloudflare Workers AI" -> {
                // Verify the token; the account id comes from the slot's extra config.
                val account = parseSlotExtra(slot.extraConfigJson).accountId
                // The account id goes into the path exactly as stored in the slot's extra config.
                bearerGet("https://api.cloudflare.com/client/v4/accounts/$account/tokens/verify", key)
            }
            "Pollinations" -> Request.Builder()
                .url("https://image.pollinations.ai/prompt/ping?width=64&height=64&model=flux&nologo=true")
                .get().build()
            else -> throw ProviderHttpException(404) // unknown provider
        }
        // Any status, including 401 or 500, is returned rather than thrown, and the caller decides
        // what counts as success.
        return http.execute(request).code // transport failure throws; any status returned
    }

    /**
     * The Bearer scheme is shared by the OpenAI, Groq, Hugging Face and Cloudflare checks.
     */
    private fun bearerGet(url: String, key: String): Request =
        Request.Builder().url(url).header("Authorization", "Bearer $key").get().build()

    /**
     * Unlike the other providers, this check sends a POST that generates text; a blank modelId or
     * endpointUrl on the slot falls back to the defaults.
     */
    private fun anthropicPing(slot: ApiSlotEntity, key: String): Request {
        val model = slot.modelId.ifBlank { "claude-haiku-5-5" } // slot-stored model, with a default fallback
        val body = buildJsonObject {
            put("model", model)
            put("max_tokens", 1) // a single output token
            putJsonArray("messages") { addJsonObject { put("role", "user"); put("content", "ping") } }
        }.toString()
        val url = slot.endpointUrl.ifBlank { "https://api.anthropic.com/v1/messages" }
        return Request.Builder().url(url)
            .header("x-api-key", key)
            .header("anthropic-version", "2023-06-01")
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
    }
}
