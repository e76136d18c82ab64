package com.zendario.studio.domain.queue

import com.zendario.studio.data.local.VideoJobEntity

/** Processes one job, reporting each step through [StepUpdate]. */
interface VideoPipeline {
    /**
     * Progress goes through steps while running; the return value carries the final outputs.
     */
    suspend fun process(job: VideoJobEntity, steps: StepUpdate): PipelineResult
}
