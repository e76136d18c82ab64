/*
 * Sends a script request to an OpenAI-style chat completion endpoint and returns the model's
 * content text. complete checks the key, builds the JSON payload with chatPayload for the slot's
 * model id, picks the URL, posts it with a bearer header, then runs the response through
 * requireSuccess before openAiContent reads the decoded body.
 */
package com.zendario.studio.core.network.script

import com.zendario.studio.core.network.MissingApiKeyException
import com.zendario.studio.core.network.ProviderHttp
import com.zendario.studio.data.local.ApiSlotEntity
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Handles OpenAI-compatible chat completion APIs. Only the endpoint and model
 * id differ; a non-blank slot.endpointUrl overrides the default URL.
 */
class OpenAiCompatibleScriptProvider(
    override val providerName: String,
    private val http: ProviderHttp,
    private val defaultUrl: String,
) : ScriptProvider {

    override suspend fun complete(
        request: ScriptRequest,
        slot: ApiSlotEntity,
        apiKey: String?,
    ): String {
        // A null, empty or whitespace-only key throws MissingApiKeyException before any request is
        // built.
        val key = apiKey?.takeIf { it.isNotBlank() } ?: throw MissingApiKeyException()
        val body = chatPayload(slot.modelId, request).toRequestBody(jsonMedia)
        val httpRequest = Request.Builder()
            .url(slot.endpointUrl.ifBlank { defaultUrl })
            .header("Authorization", "Bearer $key")
            .post(body)
            .build()
        // The bytes are decoded as text only after requireSuccess has handled the executed
        // response.
        val response = http.requireSuccess(http.execute(httpRequest))
        return openAiContent(response.decodeToString())
    }
}
