/*
 * Holds shared voice helpers: a UTF-8 JSON media type and a writer that saves audio bytes to a new
 * file.
 */
package com.zendario.studio.core.network.voice

import com.zendario.studio.core.network.image.MediaFiles
import java.io.File
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType

internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

internal fun MediaFiles.writeAudio(extension: String, bytes: ByteArray): File =
    newFile("voice-${UUID.randomUUID()}.$extension").apply {
        // Creates any missing parent folders first, because writeBytes cannot create them itself.
        parentFile?.mkdirs()
        writeBytes(bytes)
    }
