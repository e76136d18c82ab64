package com.zendario.studio.core.network.image

import com.zendario.studio.core.network.MissingApiKeyException
import com.zendario.studio.core.network.ProviderHttp
import com.zendario.studio.data.local.ApiSlotEntity
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Hugging Face Inference API text-to-image. Auth: `Authorization: Bearer {token}`.
 * POSTs `{ inputs, parameters: { width, height } }` to `{BASE_URL}{model}` and receives the raw
 * image bytes.
 */
class HuggingFaceImageProvider(
    private val http: ProviderHttp,
    private val files: MediaFiles,
) : ImageProvider {

    override val providerName: String = "Hugging Face"

    override suspend fun generate(request: ImageRequest, slot: ApiSlotEntity, apiKey: String?): File {
        val token = apiKey?.takeIf { it.isNotBlank() } ?: throw MissingApiKeyException()
        val (width, height) = imageSize(request.aspectRatio)
        val model = slot.modelId.ifBlank { DEFAULT_MODEL }
        // A stored endpoint replaces the whole URL, so the model ID then reaches only the default.
        val url = slot.endpointUrl.ifBlank { "$BASE_URL$model" }

        val payload = buildJsonObject {
            put("inputs", request.prompt)
            putJsonObject("parameters") {
                put("width", width)
                put("height", height)
            }
        }.toString()

        val call = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .post(payload.toRequestBody(jsonMedia))
            .build()

        val response = http.execute(call)
        val bytes = http.requireSuccess(response)
        // JPEG when the response says so, otherwise PNG.
        val extension = if (response.contentType?.contains("jpeg") == true) "jpg" else "png"
        return write(files, extension, bytes)
    }

    private companion object {
        const val BASE_URL = "https://api-inference.huggingface.co/models/"
        const val DEFAULT_MODEL = "black-forest-labs/FLUX.1-schnell"
    }
}
