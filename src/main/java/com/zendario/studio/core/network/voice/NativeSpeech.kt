package com.zendario.studio.core.network.voice

/**
 * Bridge to an on-device speech engine that synthesizes a [VoiceRequest]
 * without a network provider.
 */
interface NativeSpeech {
    /**
     * Takes no slot or API key, and reports results through the same VoiceOutcome types.
     */
    suspend fun speak(request: VoiceRequest): VoiceOutcome
}
