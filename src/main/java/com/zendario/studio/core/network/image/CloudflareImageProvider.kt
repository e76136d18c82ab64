/*
 * Turns a text prompt into a PNG file with one authenticated POST to Cloudflare's Workers AI run
 * endpoint. The slot supplies the model, the base URL and an account ID taken from its extra JSON
 * config, and the API key arrives as a separate argument. The output size comes from the request's
 * aspect ratio. The JSON reply carries the image as base64 under result.image, which is decoded
 * and handed to write.
 */
package com.zendario.studio.core.network.image

import android.util.Base64
import com.zendario.studio.core.network.MissingApiKeyException
import com.zendario.studio.core.network.ProviderHttp
import com.zendario.studio.core.network.ProviderHttpException
import com.zendario.studio.core.network.parseSlotExtra
import com.zendario.studio.data.local.ApiSlotEntity
import java.io.File
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cloudflare Workers AI text-to-image. Auth: `Authorization: Bearer {key}`.
 * Endpoint shape: `{base}/{accountId}/ai/run/{model}` with a JSON body `{ prompt, width, height }`.
 * The Account ID is supplied per-slot through [parseSlotExtra]`.accountId`.
 */
class CloudflareImageProvider(
    private val http: ProviderHttp,
    private val files: MediaFiles,
) : ImageProvider {

    override val providerName: String = "Cloudflare Workers AI"

    override suspend fun generate(request: ImageRequest, slot: ApiSlotEntity, apiKey: String?): File {
        // A null or blank key fails here, before any network call is made.
        val key = apiKey?.takeIf { it.isNotBlank() } ?: throw MissingApiKeyException()
        val extra = parseSlotExtra(slot.extraConfigJson)
        val accountId = extra.accountId
        // A blank account ID raises the same MissingApiKeyException, so callers cannot tell it
        // apart from a missing key.
        if (accountId.isBlank()) throw MissingApiKeyException()

        val (width, height) = imageSize(request.aspectRatio)
        val model = slot.modelId.ifBlank { "@cf/black-forest-labs/flux-1-schnell" }
        val base = slot.endpointUrl.ifBlank { "https://api.cloudflare.com/client/v4/accounts" }
        val url = base.trimEnd('/') + "/$accountId/ai/run/$model"

        val payload = buildJsonObject {
            put("prompt", request.prompt)
            put("width", width)
            put("height", height)
        }.toString()

        val httpRequest = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $key")
            .post(payload.toRequestBody(jsonMedia))
            .build()

        val body = String(http.requireSuccess(http.execute(httpRequest)), Charsets.UTF_8)
        val root = json.parseToJsonElement(body).jsonObject
        // A successful reply that lacks result or result.image is reported as HTTP 502.
        val b64 = root["result"]?.jsonObject
            ?.get("image")?.jsonPrimitive?.contentOrNull
            ?: throw ProviderHttpException(502)

        // The file is always written as png, whatever format the decoded bytes are in.
        return write(files, "png", Base64.decode(b64, Base64.DEFAULT))
    }
}
