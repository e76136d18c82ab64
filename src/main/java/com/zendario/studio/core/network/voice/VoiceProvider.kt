package com.zendario.studio.core.network.voice

import com.zendario.studio.data.local.ApiSlotEntity

/**
 * One provider adapter for text-to-speech narration.
 *
 * Each implementation wraps a single TTS vendor API (Hugging Face, ElevenLabs,
 * OpenAI TTS) over its REST API. Each TTS call returns raw audio bytes, written
 * to a local file.
 */
interface VoiceProvider {

    /** Display name, e.g. `"HF MMS-TTS Urdu"`. */
    val providerName: String

    /**
     * Synthesizes [request]'s narration text.
     *
     * @param slot the slot to resolve endpoint and model from; its
     *   [ApiSlotEntity.extraConfigJson] carries the TTS settings and `modelId` the TTS model.
     * @param apiKey the vendor key, or `null` when absent. Vendor providers throw
     *   `MissingApiKeyException` when it is null or blank.
     * @return [VoiceOutcome.Ready] with the synthesized audio + optional word timings,
     *   or [VoiceOutcome.MissingVoicePack] when the voice pack is absent.
     * @throws MissingApiKeyException (vendor providers) when no key is available.
     */
    suspend fun synthesize(
        request: VoiceRequest,
        slot: ApiSlotEntity,
        apiKey: String?,
    ): VoiceOutcome
}
