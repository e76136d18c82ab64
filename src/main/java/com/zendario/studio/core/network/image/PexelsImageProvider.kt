/*
 * Searches for one photo matching the prompt, then downloads that photo and saves it as a JPEG.
 * Two requests run in order through ProviderHttp: a search authorized with the key, whose JSON
 * reply yields the photo URL, then a plain GET for the image bytes.
 */
package com.zendario.studio.core.network.image

import com.zendario.studio.core.model.AspectRatio
import com.zendario.studio.core.network.MissingApiKeyException
import com.zendario.studio.core.network.ProviderHttp
import com.zendario.studio.core.network.ProviderHttpException
import com.zendario.studio.data.local.ApiSlotEntity
import java.io.File
import java.net.URLEncoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** Fetches a stock photo from Pexels; needs an API key. */
class PexelsImageProvider(
    private val http: ProviderHttp,
    private val files: MediaFiles,
) : ImageProvider {

    override val providerName = "Pexels"

    override suspend fun generate(request: ImageRequest, slot: ApiSlotEntity, apiKey: String?): File {
        // A null or blank key fails here, before any request is sent.
        val key = apiKey.orEmpty().ifBlank { throw MissingApiKeyException() }
        // Only the first 80 prompt characters become the query, URL-encoded so spaces and symbols
        // can't break the query string.
        val query = URLEncoder.encode(request.prompt.take(80), Charsets.UTF_8.name())
        // Every ratio other than PORTRAIT asks for landscape photos.
        val orientation = if (request.aspectRatio == AspectRatio.PORTRAIT) "portrait" else "landscape"

        val endpoint = slot.endpointUrl.ifBlank { "https://api.pexels.com/v1/search" }
        val call = Request.Builder()
            .url("$endpoint?query=$query&per_page=1&orientation=$orientation")
            .header("Authorization", key).get().build()

        val body = String(http.requireSuccess(http.execute(call)), Charsets.UTF_8)
        val src = json.parseToJsonElement(body).jsonObject["photos"]?.jsonArray
            ?.firstOrNull()?.jsonObject?.get("src")?.jsonObject
        // An empty photos list, a missing src, or neither large2x nor large present all end in a
        // 404 error, even though the search itself succeeded.
        val photoUrl = src?.get("large2x")?.jsonPrimitive?.contentOrNull
            ?: src?.get("large")?.jsonPrimitive?.contentOrNull
            ?: throw ProviderHttpException(404)

        val imgCall = Request.Builder().url(photoUrl).get().build()
        val bytes = http.requireSuccess(http.execute(imgCall))
        return write(files, "jpg", bytes)
    }
}
