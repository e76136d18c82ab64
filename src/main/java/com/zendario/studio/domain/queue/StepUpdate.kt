package com.zendario.studio.domain.queue

/** Progress reporter passed into the pipeline. `onStep(status, percent, step text)`. */
interface StepUpdate {
    /**
     * Suspending, so the pipeline waits for each report to finish before continuing.
     */
    suspend fun onStep(status: String, progressPercent: Int, currentStepText: String)
}
