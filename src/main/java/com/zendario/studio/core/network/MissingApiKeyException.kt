/*
 * Exception with a fixed message signalling that an API key is missing.
 */
package com.zendario.studio.core.network

class MissingApiKeyException : Exception("API key missing")
