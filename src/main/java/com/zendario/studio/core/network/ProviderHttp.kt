/*
 * Runs an OkHttp request on the IO dispatcher and copies the status, body bytes and Content-Type
 * into an HttpPayload. requireSuccess then checks the status, so transport failures and HTTP
 * failures raise different exceptions.
 */
package com.zendario.studio.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Executes a built OkHttp [Request] off the main thread, mapping IO failures to typed exceptions. */
class ProviderHttp(private val client: OkHttpClient) {

    suspend fun execute(request: Request): HttpPayload = withContext(Dispatchers.IO) {
        try {
            // use closes the response after the body has been read fully.
            client.newCall(request).execute().use { resp ->
                HttpPayload(
                    code = resp.code,
                    bytes = resp.body.bytes(),
                    contentType = resp.header("Content-Type")
                )
            }
        } catch (e: IOException) {
            throw ProviderTimeoutException(e.message ?: "network")
        }
    }

    fun requireSuccess(payload: HttpPayload): ByteArray {
        // Only 2xx codes pass; a 304, for example, throws.
        if (payload.code !in 200..299) throw ProviderHttpException(payload.code)
        return payload.bytes
    }
}
