/*
 * Forwards a voice request, slot entity and key to the provider's synthesize and returns its
 * VoiceOutcome.
 */
package com.zendario.studio.core.network

import com.zendario.studio.core.network.voice.VoiceOutcome
import com.zendario.studio.core.network.voice.VoiceProvider
import com.zendario.studio.core.network.voice.VoiceRequest
import com.zendario.studio.data.local.ApiSlotEntity

/**
 * Any exception thrown by the provider reaches the caller.
 */
internal suspend fun synthesize(provider: VoiceProvider, request: VoiceRequest, entity: ApiSlotEntity, key: String): VoiceOutcome = provider.synthesize(request, entity, key)
