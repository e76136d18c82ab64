package com.zendario.studio.domain.thumbnail

import com.zendario.studio.core.network.script.ScriptDocument
import com.zendario.studio.data.local.VideoJobEntity

/**
 * Produces the video thumbnail.
 */
interface ThumbnailGenerator {

    /**
     * Generates a thumbnail for [job] from its [script] and returns the result as a string.
     */
    suspend fun generate(job: VideoJobEntity, script: ScriptDocument): String
}
