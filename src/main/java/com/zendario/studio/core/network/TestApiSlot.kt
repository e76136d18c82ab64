package com.zendario.studio.core.network

import com.zendario.studio.core.network.voice.VoiceOutcome
import com.zendario.studio.core.network.voice.VoiceProvider
import com.zendario.studio.core.network.voice.VoiceRequest
import com.zendario.studio.data.local.ApiSlotEntity

// Probes the slot with a short Urdu sample and no key override.
internal suspend fun testApiSlot(provider: VoiceProvider, entity: ApiSlotEntity): VoiceOutcome =
    provider.synthesize(VoiceRequest("ہاں", "ur"), entity, null)
