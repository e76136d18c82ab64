package com.zendario.studio.core.network.image

import com.zendario.studio.core.model.AspectRatio
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

internal val json = Json { ignoreUnknownKeys = true }

internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

/**
 * Width and height in pixels. Only "9:16" gives portrait; every other ratio gives landscape.
 */
internal fun imageSize(aspectRatio: String): Pair<Int, Int> =
    if (aspectRatio == AspectRatio.PORTRAIT) 768 to 1344 else 1344 to 768

/** Saves [bytes] under a random name, so images never overwrite each other. */
internal fun write(files: MediaFiles, extension: String, bytes: ByteArray): File =
    files.newFile("image-${UUID.randomUUID()}.$extension").apply { writeBytes(bytes) }
