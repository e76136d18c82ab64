/*
 * Produces an image file from a Fal.ai model in two HTTP calls. An authenticated POST submits the
 * prompt and a size preset, and the reply's first images[].url is then fetched with a plain GET.
 * The downloaded bytes are written unchanged as a PNG through write. Both calls pass through
 * requireSuccess, so a failure at either step stops generation.
 */
package com.zendario.studio.core.network.image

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
 * Fal.ai — a two-step flow. The submit call returns JSON like
 * `{"images":[{"url":"https://..."}]}`; we then download the finished asset from that URL.
 * Auth: `Authorization: Key {key}`.
 */
class FalImageProvider(
    private val http: ProviderHttp,
    private val files: MediaFiles,
) : ImageProvider {

    override val providerName: String = "Fal.ai"

    override suspend fun generate(request: ImageRequest, slot: ApiSlotEntity, apiKey: String?): File {
        val key = apiKey?.takeIf { it.isNotBlank() } ?: throw MissingApiKeyException()
        val model = slot.modelId.ifBlank { "fal-ai/flux-pro/v1.1" }
        // The model only appears in the default URL. A custom endpointUrl replaces the whole URL,
        // so it must already name the model.
        val url = slot.endpointUrl.ifBlank { "https://fal.run/$model" }
        // Only PORTRAIT maps to "portrait_16_9". Every other ratio, square included, is sent as
        // "landscape_16_9".
        val imageSize = if (request.aspectRatio == AspectRatio.PORTRAIT) "portrait_16_9" else "landscape_16_9"

        val payload = buildJsonObject {
            put("prompt", request.prompt)
            put("image_size", imageSize)
        }.toString()

        val submit = Request.Builder()
            .url(url)
            .header("Authorization", "Key $key")
            .post(payload.toRequestBody(jsonMedia))
            .build()

        val submitBody = String(http.requireSuccess(http.execute(submit)), Charsets.UTF_8)
        val root = json.parseToJsonElement(submitBody).jsonObject
        // Only the first image is used. A missing or empty images array, or a first entry without
        // url, is reported as HTTP 502.
        val assetUrl = root["images"]?.jsonArray
            ?.firstOrNull()?.jsonObject
            ?.get("url")?.jsonPrimitive?.contentOrNull
            ?: throw ProviderHttpException(502)

        // The download request carries no Authorization header, so the key goes only to the submit
        // URL.
        val download = Request.Builder().url(assetUrl).get().build()
        return write(files, "png", http.requireSuccess(http.execute(download)))
    }
}
