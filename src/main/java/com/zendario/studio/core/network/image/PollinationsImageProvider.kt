/*
 * Builds one GET URL from the prompt, a ratio-based size and the slot's model, then downloads the
 * image and saves it as a PNG; the apiKey argument is never used.
 */
package com.zendario.studio.core.network.image

import com.zendario.studio.core.network.ProviderHttp
import com.zendario.studio.data.local.ApiSlotEntity
import java.io.File
import java.net.URLEncoder
import okhttp3.Request

/** Generates an image through the Pollinations GET endpoint (no key). */
class PollinationsImageProvider(
    private val http: ProviderHttp,
    private val files: MediaFiles,
) : ImageProvider {

    override val providerName = "Pollinations"

    override suspend fun generate(request: ImageRequest, slot: ApiSlotEntity, apiKey: String?): File {
        val (w, h) = imageSize(request.aspectRatio)
        val encoded = URLEncoder.encode(request.prompt, Charsets.UTF_8.name())
        // A blank model falls back to "flux"; the host is fixed, so the slot's endpoint URL is
        // ignored here.
        val url = "https://image.pollinations.ai/prompt/$encoded?width=$w&height=$h&model=${slot.modelId.ifBlank { "flux" }}&nologo=true"

        val call = Request.Builder().url(url).get().build()
        val bytes = http.requireSuccess(http.execute(call))
        return write(files, "png", bytes)
    }
}
