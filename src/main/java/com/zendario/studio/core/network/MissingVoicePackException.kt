/*
 * Exception with a fixed message for an absent Urdu or selected voice pack.
 */
package com.zendario.studio.core.network

class MissingVoicePackException : Exception("Urdu or selected voice pack is not installed")
