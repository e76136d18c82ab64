package com.zendario.studio.core.network.script

import com.zendario.studio.core.network.MissingApiKeyException
import com.zendario.studio.core.network.ProviderHttp
import com.zendario.studio.core.network.ProviderHttpException
import com.zendario.studio.data.local.ApiSlotEntity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Google Gemini generateContent. The key travels as the `key` query parameter. The system prompt
 * goes in `systemInstruction`, and the text parts of the first candidate are joined.
 */
class GeminiScriptProvider(
    private val http: ProviderHttp,
) : ScriptProvider {

    override val providerName: String = "Google Gemini"

    override suspend fun complete(
        request: ScriptRequest,
        slot: ApiSlotEntity,
        apiKey: String?,
    ): String {
        val key = apiKey?.takeIf { it.isNotBlank() } ?: throw MissingApiKeyException()
        val model = slot.modelId.ifBlank { "gemini-2.5-flash" }
        // A custom endpoint replaces the whole URL, so the model ID then reaches only the default.
        val endpoint = slot.endpointUrl.ifBlank {
            "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent"
        }
        val body = buildJsonObject {
            putJsonObject("systemInstruction") {
                putJsonArray("parts") { addJsonObject { put("text", scriptSystemPrompt()) } }
            }
            putJsonArray("contents") {
                addJsonObject {
                    put("role", "user")
                    putJsonArray("parts") { addJsonObject { put("text", scriptUserPrompt(request)) } }
                }
            }
        }.toString().toRequestBody(jsonMedia)
        val httpRequest = Request.Builder()
            .url("$endpoint?key=$key")
            .post(body)
            .build()
        val response = http.requireSuccess(http.execute(httpRequest)).decodeToString()
        // A successful HTTP status without candidates[0].content.parts is reported as a 502.
        val parts = Json.parseToJsonElement(response).jsonObject["candidates"]?.jsonArray
            ?.firstOrNull()?.jsonObject
            ?.get("content")?.jsonObject
            ?.get("parts")?.jsonArray
            ?: throw ProviderHttpException(502)
        return parts.joinToString("") {
            it.jsonObject["text"]?.jsonPrimitive?.contentOrNull.orEmpty()
        }
    }
}
