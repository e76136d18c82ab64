package com.zendario.studio.core.network.voice

import com.zendario.studio.core.network.image.MediaFiles
import java.io.File
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType

private val jsonMedia = "application/json; charset=utf-8".toMediaType()

private fun writeAudio(files: MediaFiles, extension: String, bytes: ByteArray): File =
    files.newFile("voice-${UUID.randomUUID()}.$extension").apply {
        // writeBytes fails if the parent directory is missing; the random UUID name keeps clips
        // from overwriting each other.
        parentFile?.mkdirs()
        writeBytes(bytes)
    }
