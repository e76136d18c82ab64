/*
 * Pairs a piece of text with a language as the input of a voice request.
 */
package com.zendario.studio.core.network.voice

data class VoiceRequest(val text: String, val language: String)
