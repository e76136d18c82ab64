/*
 * Each constant's value equals its own name, so status checks are plain string equality across six
 * states.
 */
package com.zendario.studio.core.model

// Job status values
object JobStatus {
    const val QUEUED = "QUEUED"
    const val GENERATING_SCRIPT = "GENERATING_SCRIPT"
    const val GENERATING_MEDIA = "GENERATING_MEDIA"
    const val RENDERING_VIDEO = "RENDERING_VIDEO"
    const val COMPLETED = "COMPLETED"
    const val FAILED = "FAILED"
}
