/*
 * Turns a script request into one Anthropic Messages call and returns the model's text. It sends
 * the shared system prompt and a single user message, then joins the text of every content block.
 * A blank model or endpoint in the slot falls back to a fixed default. A missing key fails before
 * any network call.
 */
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
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Anthropic Messages API. Auth: `x-api-key` plus `anthropic-version: 2023-06-01`.
 * The text blocks of `content` are joined into the returned string.
 */
class AnthropicScriptProvider(
    private val http: ProviderHttp,
) : ScriptProvider {

    override val providerName: String = "Anthropic"

    override suspend fun complete(
        request: ScriptRequest,
        slot: ApiSlotEntity,
        apiKey: String?,
    ): String {
        // An empty or whitespace key counts as absent, the same as null.
        val key = apiKey?.takeIf { it.isNotBlank() } ?: throw MissingApiKeyException()
        val body = buildJsonObject {
            put("model", slot.modelId.ifBlank { "claude-haiku-5-5" })
            // The Messages API requires max_tokens, and it caps the length of the reply.
            put("max_tokens", MAX_TOKENS)
            put("system", scriptSystemPrompt())
            putJsonArray("messages") {
                addJsonObject { put("role", "user"); put("content", scriptUserPrompt(request)) }
            }
        }.toString().toRequestBody(jsonMedia)
        val httpRequest = Request.Builder()
            .url(slot.endpointUrl.ifBlank { "https://api.anthropic.com/v1/messages" })
            .header("x-api-key", key)
            .header("anthropic-version", "2023-06-01")
            .post(body)
            .build()
        val response = http.requireSuccess(http.execute(httpRequest)).decodeToString()
        // A successful HTTP status without a content array is reported as a 502.
        val content = Json.parseToJsonElement(response).jsonObject["content"]?.jsonArray
            ?: throw ProviderHttpException(502)
        // Blocks without a text field add an empty string. For example,
        // [{text:"A"},{type:"tool_use"},{text:"B"}] gives "AB", and an empty array gives "".
        return content.joinToString("") {
            it.jsonObject["text"]?.jsonPrimitive?.contentOrNull.orEmpty()
        }
    }

    private companion object {
        /** Room for 8 scenes of narration plus image prompts. */
        const val MAX_TOKENS = 4096
    }
}
