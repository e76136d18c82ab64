/*
 * Posts a script chat request with the fixed model id "openai" and no Authorization header,
 * returning the content that openAiContent extracts. Unlike the slot-based providers it does not
 * implement ScriptProvider and takes no slot or key.
 */
package com.zendario.studio.core.network.script

import com.zendario.studio.core.network.ProviderHttp
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Pollinations.AI text generation.
 * Model id "openai", no API key sent. Marked experimental.
 */
class PollinationsTextProvider(
    private val http: ProviderHttp,
    private val endpoint: String = ENDPOINT,
) {
    suspend fun complete(request: ScriptRequest): String {
        val body = chatPayload("openai", request).toRequestBody(jsonMedia)
        // The URL comes from the constructor, which defaults to ENDPOINT.
        val httpRequest = Request.Builder().url(endpoint).post(body).build()
        val response = http.requireSuccess(http.execute(httpRequest))
        return openAiContent(response.decodeToString())
    }

    companion object {
        const val ENDPOINT = "https://gen.pollinations.ai/v1/chat/completions"
        const val EXPERIMENTAL = true
    }
}
