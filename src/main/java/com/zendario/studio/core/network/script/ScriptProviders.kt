package com.zendario.studio.core.network.script

import com.zendario.studio.core.network.ProviderHttpException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType

internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

/** OpenAI-style chat-completions body: the system prompt, then the user prompt for [request]. */
internal fun chatPayload(model: String, request: ScriptRequest): String =
    buildJsonObject {
        put("model", model)
        putJsonArray("messages") {
            addJsonObject { put("role", "system"); put("content", scriptSystemPrompt()) }
            addJsonObject { put("role", "user"); put("content", scriptUserPrompt(request)) }
        }
    }.toString()

/**
 * Reads `choices[0].message.content` from a chat-completions answer; a successful HTTP status
 * without it is reported as a 502.
 */
internal fun openAiContent(body: String): String =
    Json.parseToJsonElement(body).jsonObject["choices"]?.jsonArray
        ?.firstOrNull()?.jsonObject
        ?.get("message")?.jsonObject
        ?.get("content")?.jsonPrimitive?.contentOrNull
        ?: throw ProviderHttpException(502)
