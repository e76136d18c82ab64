package com.zendario.studio.core.network.voice

import java.io.File

/** The terminal result of a [VoiceProvider.synthesize] call. */
sealed class VoiceOutcome {

    /**
     * A narration audio file was produced locally ([file]) with optional
     * word-level [wordTimings] and a [durationMs].
     */
    data class Ready(
        val file: File,
        val wordTimings: List<WordTiming>? = null,
        val durationMs: Long = 0L,
    ) : VoiceOutcome()

    /**
     * The requested language voice pack is not installed on this device, so
     * synthesis cannot run.
     */
    data object MissingVoicePack : VoiceOutcome()
}
