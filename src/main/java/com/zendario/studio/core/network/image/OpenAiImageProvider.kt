package com.zendario.studio.core.network.image

import android.util.Base64
import com.zendario.studio.core.model.AspectRatio
import com.zendario.studio.core.network.MissingApiKeyException
import com.zendario.studio.core.network.ProviderHttp
import com.zendario.studio.core.network.ProviderHttpException
import com.zendario.studio.data.local.ApiSlotEntity
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OpenAI image generations. Auth: `Authorization: Bearer {key}`.
 * POSTs `{ model, prompt, size, n }` and reads `data[0].b64_json`, or downloads `data[0].url`
 * when no base64 image is returned.
 */
class OpenAiImageProvider(
    private val http: ProviderHttp,
    private val files: MediaFiles,
) : ImageProvider {

    override val providerName: String = "OpenAI Image"

    override suspend fun generate(request: ImageRequest, slot: ApiSlotEntity, apiKey: String?): File {
        val key = apiKey?.takeIf { it.isNotBlank() } ?: throw MissingApiKeyException()
        // Only "9:16" selects portrait; every other ratio is generated landscape.
        val size = if (request.aspectRatio == AspectRatio.PORTRAIT) "1024x1536" else "1536x1024"

        val payload = buildJsonObject {
            put("model", slot.modelId.ifBlank { "gpt-image-1" })
            put("prompt", request.prompt)
            put("size", size)
            put("n", 1)
        }.toString()

        val call = Request.Builder()
            .url(slot.endpointUrl.ifBlank { "https://api.openai.com/v1/images/generations" })
            .header("Authorization", "Bearer $key")
            .post(payload.toRequestBody(jsonMedia))
            .build()

        val body = String(http.requireSuccess(http.execute(call)), Charsets.UTF_8)
        // A successful HTTP status without data[0] is reported as a 502.
        val image = json.parseToJsonElement(body).jsonObject["data"]?.jsonArray
            ?.firstOrNull()?.jsonObject
            ?: throw ProviderHttpException(502)
        val b64 = image["b64_json"]?.jsonPrimitive?.contentOrNull
        if (b64 != null) return write(files, "png", Base64.decode(b64, Base64.DEFAULT))

        val imageUrl = image["url"]?.jsonPrimitive?.contentOrNull ?: throw ProviderHttpException(502)
        // The download is a plain GET without the Authorization header.
        val download = Request.Builder().url(imageUrl).get().build()
        return write(files, "png", http.requireSuccess(http.execute(download)))
    }
}
