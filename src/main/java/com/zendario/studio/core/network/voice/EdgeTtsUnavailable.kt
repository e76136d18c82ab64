package com.zendario.studio.core.network.voice

/**
 * Edge-TTS could not produce audio: the socket failed, closed early, returned nothing or timed
 * out.
 */
class EdgeTtsUnavailable(message: String, cause: Throwable? = null) : Exception(message, cause)
